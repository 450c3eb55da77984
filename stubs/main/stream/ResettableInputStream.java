// Stands in for the mark-supporting stream wrapper of a bundled third-party image library (not
// available under this name): keeps the bytes read since mark() in a pooled buffer so reset()
// can replay them.
package stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import pool.ByteArrayPool;

public final class ResettableInputStream extends FilterInputStream {
    private final ByteArrayPool pool;
    private byte[] buf = new byte[0];
    private int count;
    private int pos;
    private boolean marked;
    private int markLimit;

    public ResettableInputStream(InputStream in, ByteArrayPool pool) {
        super(in);
        this.pool = pool;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        System.arraycopy(buf, pos, buf, 0, count - pos);
        count -= pos;
        pos = 0;
        marked = true;
        markLimit = readLimit;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (!marked) {
            throw new IOException("Mark not set or past its limit");
        }
        pos = 0;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos < count) {
            int n = Math.min(len, count - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
        if (marked && count >= markLimit) {
            marked = false;
        }
        if (!marked) {
            count = 0;
            pos = 0;
            return in.read(b, off, len);
        }
        int n = in.read(b, off, Math.min(len, markLimit - count));
        if (n > 0) {
            if (count + n > buf.length) {
                byte[] bigger = pool.get(Math.max(count + n, Math.min(markLimit, buf.length * 2 + 8192)));
                System.arraycopy(buf, 0, bigger, 0, count);
                pool.put(buf);
                buf = bigger;
            }
            System.arraycopy(b, off, buf, count, n);
            count += n;
            pos = count;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] scratch = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(scratch, 0, (int) Math.min(scratch.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public synchronized int available() throws IOException {
        return count - pos + in.available();
    }

    @Override
    public synchronized void close() throws IOException {
        pool.put(buf);
        buf = new byte[0];
        count = 0;
        pos = 0;
        marked = false;
        super.close();
    }
}
