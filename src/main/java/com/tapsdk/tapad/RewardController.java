/*
 * Fires tracking GETs for a list of URLs. report rewrites each URL by replacing every macro as a
 * plain substring and may append extra query parameters. It then queues one task per URL on a
 * single daemon thread, so the requests go out one at a time, in list order. get reads only the
 * status code, logs any code of 400 or above and any failure, and disconnects in every case;
 * nothing is retried or returned to the caller.
 */
package com.tapsdk.tapad;

import android.net.Uri;

import com.tapsdk.tapad.log.TapADLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports URLs to the ad server with plain GETs off the main thread. Macros in a URL are replaced
 * by their values; extra parameters are appended to its query.
 */
public final class RewardController {
    /**
     * One shared worker thread, marked daemon so it does not keep the JVM from exiting.
     */
    private static final ExecutorService REPORTER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reward-report");
        thread.setDaemon(true);
        return thread;
    });

    private RewardController() {
    }

    public static void report(List<String> urls, Map<String, String> macros) {
        report(urls, macros, null);
    }

    public static void report(List<String> urls, Map<String, String> macros, Map<String, String> extraParams) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (macros != null) {
                for (Map.Entry<String, String> macro : macros.entrySet()) {
                    // Replacements run in the map's iteration order, and a value that contains
                    // another macro's key can be replaced again. With "__TS__" mapped to "123",
                    // "a?t=__TS__" becomes "a?t=123".
                    url = url.replace(macro.getKey(), macro.getValue());
                }
            }
            if (extraParams != null) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Map.Entry<String, String> param : extraParams.entrySet()) {
                    // appendQueryParameter encodes the key and value and adds them after any query
                    // the URL already has.
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                url = builder.build().toString();
            }
            // A final copy, because the lambda cannot capture url, which is reassigned in the
            // loop.
            final String target = url;
            REPORTER.execute(() -> get(target));
        }
    }

    private static void get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Sends the request and waits for the status line; the response body is never read.
            int code = connection.getResponseCode();
            if (code >= 400) {
                TapADLogger.e("report " + url + " answered " + code);
            }
        } catch (Exception e) {
            TapADLogger.e("report " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
