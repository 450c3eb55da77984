/*
 * Releases a resource by testing its type against a fixed list in order and calling that type's
 * own release step. AutoCloseable objects are closed and executors go through ExecutorShutdown.
 * TypedArray is recycled, and the media, DRM and content provider types are released. Anything
 * else, including null, ends in IllegalArgumentException.
 */
package com.tapsdk.tapad;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public abstract class ResourceClosers {
    public static void closeResource(Object resource) throws Exception {
        // AutoCloseable is tested first, so an object that is also one of the later types is
        // closed rather than released or recycled.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ExecutorShutdown.shutdownAndAwait((ExecutorService) resource);
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
            return;
        }
        if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
            return;
        }
        if (resource instanceof DrmManagerClient) {
            ((DrmManagerClient) resource).release();
            return;
        }
        if (resource instanceof ContentProviderClient) {
            ((ContentProviderClient) resource).release();
            return;
        }
        IllegalArgumentThrower.reject(resource);
    }
}
