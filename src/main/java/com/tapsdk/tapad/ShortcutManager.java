/*
 * Pins a shortcut through the platform ShortcutManager on API 26 and later and reports at most one
 * PinStatus per request to the callback. requestPin first rules out launchers that cannot pin and
 * shortcuts that are already pinned. Otherwise it registers a receiver for a per-shortcut
 * broadcast action and hands the launcher a PendingIntent for that action: the broadcast means
 * success, and a false return from requestPinShortcut means rejected. The returned PinTask carries
 * a cancelled flag that finish, and callers such as TimeoutTask, set with compareAndSet, so
 * whoever sets it first decides the outcome and unregisters the receiver through the task's
 * canceller.
 */
package com.tapsdk.tapad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.os.Build;

import java.util.Collections;

/**
 * Asks the launcher to pin a shortcut (the platform's pinned-shortcut request) and reports how it
 * ended: pinned (the launcher's confirmation), already pinned, unsupported or rejected.
 */
public final class ShortcutManager {
    private ShortcutManager() {
    }

    public static boolean supportsPin(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    /**
     * Only an enabled shortcut with the same id counts, so a disabled pinned copy lets a new
     * request go ahead.
     */
    static boolean isPinned(Context context, String id) {
        if (Build.VERSION.SDK_INT < 26 || context == null) {
            return false;
        }
        android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            if (info.getId().equals(id) && info.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public static PinTask requestPin(Context context, final ShortcutInfoRequest request, final PinCallback callback,
                                     ShortcutOptions options) {
        // The receiver lives on the application context so it can outlast the activity that asked.
        final Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // A one-element array lets the canceller lambda, created before the receiver exists, reach
        // the receiver and clear it; once cleared, a later cancel does not unregister it again.
        final BroadcastReceiver[] receiver = new BroadcastReceiver[1];
        final PinTask task = new PinTask(request, r -> {
            if (receiver[0] != null) {
                app.unregisterReceiver(receiver[0]);
                receiver[0] = null;
            }
        });
        if (!supportsPin(app)) {
            finish(task, callback, PinStatus.UNSUPPORTED);
            return task;
        }
        android.content.pm.ShortcutManager manager = app.getSystemService(android.content.pm.ShortcutManager.class);
        // The info is built before the pinned check because updateShortcuts needs it too.
        ShortcutInfo info = request.toShortcutInfo(app);
        if (isPinned(app, request.id)) {
            // With null options, or any config other than update_if_pinned, the pinned shortcut is
            // left unchanged.
            if (options != null && options.updateIfPinned) {
                manager.updateShortcuts(Collections.singletonList(info));
            }
            finish(task, callback, PinStatus.ALREADY_PINNED);
            return task;
        }
        // The launcher sends this broadcast once the user has confirmed the shortcut.
        String action = app.getPackageName() + ".SHORTCUT_PINNED." + request.id;
        // The action ends in the shortcut id, so for package a.b and id x it is
        // a.b.SHORTCUT_PINNED.x, and confirmations for different shortcuts never reach each
        // other's receivers.
        receiver[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finish(task, callback, PinStatus.SUCCESS);
            }
        };
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; only
        // the package-restricted PendingIntent below sends it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver[0], new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver[0], new IntentFilter(action));
        }
        // The intent is restricted to this package and made immutable. FLAG_UPDATE_CURRENT reuses
        // the existing PendingIntent when the same id is requested again.
        PendingIntent confirmed = PendingIntent.getBroadcast(app, 0, new Intent(action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A false return means the launcher refused at once. Otherwise the outcome waits for the
        // broadcast or for a cancel through the task.
        if (!manager.requestPinShortcut(info, confirmed.getIntentSender())) {
            finish(task, callback, PinStatus.REJECTED);
        }
        return task;
    }

    /**
     * Only the first of success, rejection, unsupported, already pinned or a cancel gets past
     * compareAndSet. The receiver is unregistered before the callback runs, so a late broadcast
     * reports nothing.
     */
    private static void finish(PinTask task, PinCallback callback, PinStatus status) {
        if (task.cancelled.compareAndSet(false, true)) {
            task.canceller.cancel(task.request);
            callback.onResult(new PinResult(status));
        }
    }
}
