// Stands in for the byte-array pool of a bundled third-party image library (not available under
// this name): hands out and takes back scratch buffers.
package pool;

import java.util.ArrayList;

public final class ByteArrayPool {
    private static final int MAX_KEPT = 8;
    private final ArrayList<byte[]> free = new ArrayList<>();

    /** Returns a pooled array of at least size bytes, or a new one. */
    public synchronized byte[] get(int size) {
        for (int i = 0; i < free.size(); i++) {
            if (free.get(i).length >= size) {
                return free.remove(i);
            }
        }
        return new byte[size];
    }

    public synchronized void put(byte[] array) {
        if (array != null && array.length > 0 && free.size() < MAX_KEPT) {
            free.add(array);
        }
    }
}
