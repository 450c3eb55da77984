// Stands in for the mark-supporting stream wrapper of a bundled third-party image library (not
// available under this name): the platform's BufferedInputStream keeps the bytes read since mark()
// so reset() can replay them.
package stream;

import java.io.BufferedInputStream;
import java.io.InputStream;

import pool.ByteArrayPool;

public final class ResettableInputStream extends BufferedInputStream {
    public ResettableInputStream(InputStream in, ByteArrayPool pool) {
        super(in);
    }
}
