/*
 * Shuts an executor down and blocks until it terminates, waiting in one-day slices. On the first
 * interrupt it calls shutdownNow and keeps waiting, and any later interrupts are absorbed. Once
 * the executor has terminated, the thread's interrupt flag is set again.
 */
package com.tapsdk.tapad;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorShutdown {
    public static void shutdownAndAwait(ExecutorService service) {
        // The common pool is never shut down.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && service == ForkJoinPool.commonPool()) {
            return;
        }
        if (service.isTerminated()) {
            return;
        }
        service.shutdown();
        boolean terminated = false;
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = service.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    service.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
