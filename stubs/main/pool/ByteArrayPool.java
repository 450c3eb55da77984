// Stands in for the byte-array pool of a bundled third-party image library (not available under
// this name): handed along to the header parsers; nothing here takes buffers from it.
package pool;

public final class ByteArrayPool {
}
