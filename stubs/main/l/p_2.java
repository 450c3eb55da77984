package l;

import android.util.SparseArray;

/** Stands in for the bundled sparse array (int keys to objects); hands on to SparseArray. */
public class p_2 {
    private final SparseArray<Object> array = new SparseArray<>();

    public Object g(int key) {
        return array.get(key);
    }

    public void k(int key, Object value) {
        array.put(key, value);
    }
}
