// Stands in for the header parser type of a bundled third-party image library (not available
// under this name): the interface that the parsers implement, which read an image's type and
// orientation from its first bytes.
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pool.ByteArrayPool;

public interface ImageHeaderParser {
    enum ImageType {
        GIF, JPEG, PNG, WEBP, UNKNOWN
    }

    /** Returns the orientation, or -1 when this parser cannot tell. */
    int getOrientation(InputStream is, ByteArrayPool byteArrayPool) throws IOException;

    ImageType getType(InputStream is) throws IOException;

    ImageType getType(ByteBuffer buffer) throws IOException;
}
