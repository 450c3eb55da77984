package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One pin request in flight. Whoever first sets cancelled (the result or a cancel) ends it.
 */
public final class PinTask {
    public final ShortcutInfoRequest request;
    public final Canceller canceller;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    PinTask(ShortcutInfoRequest request, Canceller canceller) {
        this.request = request;
        this.canceller = canceller;
    }

    public interface Canceller {
        void cancel(ShortcutInfoRequest request);
    }
}
