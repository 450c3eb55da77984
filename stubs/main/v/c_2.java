package v;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Stands in for the entry point and request manager of a bundled third-party image loader
 * (obfuscated name): starts loads from a view, context or fragment and clears targets.
 */
public class c_2 {
    final Context context;

    c_2(Context context) {
        this.context = context;
    }

    public static c_2 x(View view) {
        return new c_2(view.getContext());
    }

    public static c_2 u(Context context) {
        return new c_2(context);
    }

    public static c_2 v(Fragment fragment) {
        return new c_2(fragment.getContext());
    }

    public i_2 j(String url) {
        return new i_2(context).y0(url);
    }

    /** Loads as a bitmap (for custom targets). */
    public i_2 b() {
        return new i_2(context);
    }

    /** Drops the target's pending load and tells it so. */
    public void e(T.c_2 target) {
        target.request = null;
        target.onLoadCleared(null);
    }
}
