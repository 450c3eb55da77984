/*
 * Downloads one ad's APK and installs it. forAd hands out one shared controller per track id.
 * download starts a worker thread that streams into a ".part" file. The worker posts progress,
 * completion or failure to the main thread, where the status changes and both callback kinds fire.
 * A generation counter ties each worker to the call that started it, so pause and release silence
 * older workers. After the rename the installer is launched, or deferred while the host is paused,
 * and a package-added receiver or a host resume moves the status to installed.
 */
package com.tapsdk.tapad;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads an ad's app (its first APK URL) off the main thread and hands the file to the platform
 * installer. Status: 0 idle, 1 paused, 2 downloading, 3 installing (file ready, installer asked),
 * 4 installed, 5 error. Progress is a percentage. Callbacks and events run on the main thread.
 */
public final class AdController {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_INSTALLING = 3;
    public static final int STATUS_INSTALLED = 4;
    public static final int STATUS_ERROR = 5;
    public static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Keyed by track id and guarded by the class lock: forAd is static synchronized, and release
     * locks AdController.class before removing an entry.
     */
    private static final HashMap<String, AdController> CONTROLLERS = new HashMap<>();

    public interface AdLifecycleCallback {
        void onDownloadStart();

        void onDownloadProgress(int progress);

        void onDownloadPaused();

        void onDownloadResume();

        void onDownloadComplete();

        void onInstalled();

        void onDownloadError();

        void onDownloadIdle();
    }

    public interface DownloadCallback {
        void onDownloadStart();

        void onDownloadComplete();

        void onDownloadPause();

        void onDownloadCanceled();

        void onDownloadError();

        void onInstalled();

        void onDownloadProgress(int progress);
    }

    /** The ad's download has finished: reported once per finished download. */
    public static final class AdEvent {
        public final AdInfo adInfo;

        public AdEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public final Context context;
    public final AdInfo adInfo;
    /**
     * A copy-on-write list, so a callback may add or remove callbacks while it is being notified
     * without breaking the loop.
     */
    public final List<AdLifecycleCallback> lifecycleCallbacks = new CopyOnWriteArrayList<>();
    public DownloadCallback downloadCallback;
    /**
     * Worker results reach the main looper through this handler, so status and callbacks change on
     * one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held for a worker's whole transfer. A new worker therefore waits for an older, stopping one
     * to let go of the ".part" file before it reads the file's length and writes to it.
     */
    private final Object fileLock = new Object();
    // Raised by pause and release: a worker of an older generation stops and its posts are dropped.
    private volatile int generation;
    private int status = STATUS_IDLE;
    private int progress;
    /**
     * Set and cleared by the host pause and resume events; while it is set, install only marks
     * installPending.
     */
    private boolean hostPaused;
    private boolean installPending;
    /**
     * Cleared by each download call, so the completion tracking event fires once per download run
     * and not once per AdEvent.
     */
    private boolean completionReported;
    private BroadcastReceiver packageReceiver;

    public AdController(Context context, AdInfo adInfo) {
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
    }

    /** The one controller of an ad (by track id) until it is released. */
    public static synchronized AdController forAd(Context context, AdInfo adInfo) {
        // A released controller is removed from the map, so the next call for that track id builds
        // a fresh one in the idle state.
        AdController controller = CONTROLLERS.get(adInfo.trackId);
        if (controller == null) {
            controller = new AdController(context, adInfo);
            CONTROLLERS.put(adInfo.trackId, controller);
        }
        return controller;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public void removeLifecycleCallback(AdLifecycleCallback callback) {
        lifecycleCallbacks.remove(callback);
    }

    /** Starts or resumes the download; a finished file is handed to the installer again. */
    public void download() {
        // A second call during a transfer, or after the app is installed, does nothing.
        if (status == STATUS_DOWNLOADING || status == STATUS_INSTALLED) return;
        // A finished APK is offered to the installer again without refetching; if the file is
        // gone, the download starts over.
        if (status == STATUS_INSTALLING && apkFile().exists()) {
            install();
            return;
        }
        List<ApkUrlInfo> urls = adInfo.appInfo == null ? null : adInfo.appInfo.apkUrls;
        // Without a URL the error status is set at once on the calling thread, and no worker or
        // tracking call is started.
        if (urls == null || urls.isEmpty()) {
            onFailed();
            return;
        }
        final String url = urls.get(0).url;
        // Read before status is overwritten: only a paused download counts as a resume. Error and
        // idle count as fresh starts.
        boolean resumed = status == STATUS_PAUSED;
        status = STATUS_DOWNLOADING;
        completionReported = false;
        // The new worker's generation; any older worker that is still running sees a mismatch at
        // its next chunk and returns.
        final int gen = ++generation;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            if (resumed) {
                callback.onDownloadResume();
            } else {
                callback.onDownloadStart();
            }
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadStart();
        }
        if (!resumed) {
            // The initiation event is tracked on fresh starts only, so a restart after an error
            // (status 5) is counted again but a resume is not.
            new DownloadTracker(AdRepository.getInstance()).trackDownloadInitiated(adInfo.trackId);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, gen);
            }
        }, "tapad-download").start();
    }

    public void pause() {
        if (status != STATUS_DOWNLOADING) return;
        // Raising the generation stops the worker after its current read and drops results it has
        // already posted. The ".part" file stays, so the next download resumes it with a Range
        // request.
        generation++;
        status = STATUS_PAUSED;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onDownloadPaused();
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadPause();
        }
    }

    /** Handles AdEvent, ReleaseEvent and HostEvents.Paused / Resumed; other events are ignored. */
    public void dispatch(Object event) {
        if (event instanceof AdEvent) {
            // Repeated AdEvents for the same run are ignored until download resets the flag.
            if (completionReported) return;
            completionReported = true;
            AdInfo info = ((AdEvent) event).adInfo;
            EventTracker.getInstance().trackEvent("download_complete", new EventParamsBuilder()
                    .trackBackData(info.trackBackData == null ? null : info.trackBackData.payload)
                    .trackId(info.trackId)
                    .put(DownloadInfoUtil.getPackageName(info), "package_name")
                    .build());
        } else if (event instanceof HostEvents.Paused) {
            hostPaused = true;
        } else if (event instanceof HostEvents.Resumed) {
            hostPaused = false;
            // A deferred install runs first. Otherwise, a package that appeared while the host was
            // away is picked up here, for example when the broadcast was missed.
            if (installPending) {
                install();
            } else if (status == STATUS_INSTALLING && DownloadInfoUtil.isInstalled(context, adInfo)) {
                onInstalled();
            }
        } else if (event instanceof ReleaseEvent) {
            release();
        }
    }

    private void release() {
        // The generation bump silences any worker and pending posts before listeners hear idle and
        // canceled. The callbacks are notified before the lists are cleared.
        generation++;
        status = STATUS_IDLE;
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onDownloadIdle();
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadCanceled();
        }
        lifecycleCallbacks.clear();
        downloadCallback = null;
        synchronized (AdController.class) {
            // Removed only if the map still holds this instance, so a newer controller for the
            // same track id is not dropped.
            if (CONTROLLERS.get(adInfo.trackId) == this) {
                CONTROLLERS.remove(adInfo.trackId);
            }
        }
    }

    File apkFile() {
        String name = DownloadInfoUtil.getPackageName(adInfo);
        // The name comes from the package name, with the track id as fallback; for example,
        // package "a.b" gives "a.b.apk" in the provider's directory.
        return new File(ApkFileProvider.directory(context), (name != null ? name : adInfo.trackId) + ".apk");
    }

    // Worker thread. A partial file is continued with a Range request; a plain 200 starts over.
    private void fetch(String url, final int gen) {
        synchronized (fileLock) {
            File part = new File(apkFile().getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                // A missing file has length 0, so no Range header is sent and the transfer starts
                // from the first byte.
                long offset = part.length();
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = connection.getResponseCode();
                // Every other code, redirects included, becomes an IOException and so a posted
                // failure.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // 206 means the server honoured the Range, so bytes are appended; a 200 rewrites
                // the file from byte 0.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                long done = append ? offset : 0;
                long length = connection.getContentLengthLong();
                // With a known length the total is offset plus remainder, for example 3000 on disk
                // plus 7000 sent gives 10000. Without one, the ad's declared app size is used.
                long total = length >= 0 ? done + length : DownloadInfoUtil.getAppSize(adInfo);
                part.getParentFile().mkdirs();
                // Starts at -1, so the first chunk always posts a percentage, even 0.
                int last = -1;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part, append)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked before each write, so a stopped worker adds no bytes. Returning
                        // here closes both streams and disconnects through the finally.
                        if (gen != generation) return;
                        out.write(buffer, 0, n);
                        done += n;
                        // The percentage is capped at 99, so only onFinished reports 100. For
                        // example, 5000 of 10000 gives 50, and an unknown or zero total gives 0.
                        final int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                        // A post is made only when the whole percentage changes, which keeps
                        // main-thread posts to about a hundred per download.
                        if (percent != last) {
                            last = percent;
                            post(gen, new Runnable() {
                                @Override
                                public void run() {
                                    onProgress(percent);
                                }
                            });
                        }
                    }
                }
                File apk = apkFile();
                // The rename needs the current generation. An older APK is deleted first, since
                // the target must not exist for renameTo to succeed on every platform. If any step
                // fails, the worker returns without posting.
                if (gen != generation || (apk.exists() && !apk.delete()) || !part.renameTo(apk)) return;
                post(gen, new Runnable() {
                    @Override
                    public void run() {
                        onFinished();
                    }
                });
            } catch (IOException | RuntimeException e) {
                TapADLogger.e("AdController: download failed", e);
                post(gen, new Runnable() {
                    @Override
                    public void run() {
                        onFailed();
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private void post(final int gen, final Runnable step) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The generation is compared when the step runs, not when it is posted, so a pause
                // between the two still drops it.
                if (gen == generation) {
                    step.run();
                }
            }
        });
    }

    private void onProgress(int percent) {
        progress = percent;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onDownloadProgress(percent);
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadProgress(percent);
        }
    }

    private void onFinished() {
        status = STATUS_INSTALLING;
        // Progress jumps from at most 99 to 100 only here.
        progress = 100;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onDownloadComplete();
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadComplete();
        }
        install();
    }

    private void onFailed() {
        status = STATUS_ERROR;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onDownloadError();
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloadError();
        }
    }

    private void onInstalled() {
        status = STATUS_INSTALLED;
        for (AdLifecycleCallback callback : lifecycleCallbacks) {
            callback.onInstalled();
        }
        if (downloadCallback != null) {
            downloadCallback.onInstalled();
        }
    }

    // A paused host cannot start the installer screen; it is asked when the host resumes.
    private void install() {
        if (hostPaused) {
            installPending = true;
            return;
        }
        // The pending flag is cleared before the receiver is registered and the installer is
        // launched.
        installPending = false;
        // The receiver is registered before the installer starts, so the package-added broadcast
        // of a quick install is not missed.
        watchPackage();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ApkFileProvider.uriFor(context, apkFile()), APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an installer the failure is only logged, and the status stays at installing.
            TapADLogger.e("AdController: no installer", e);
        }
    }

    // Every install of the ad's package is told, including a repeated one.
    private void watchPackage() {
        final String packageName = DownloadInfoUtil.getPackageName(adInfo);
        // At most one receiver exists per controller, and an ad without a package name gets none.
        if (packageReceiver != null || packageName == null) return;
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null && packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    onInstalled();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // From API 33 the export flag can be passed to registerReceiver. A not-exported receiver
        // still gets system broadcasts such as package-added.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(packageReceiver, filter);
        }
    }
}
