/*
 * One static helper with a private constructor, so the class cannot be instantiated.
 * joinWhenComplete blocks the calling thread, and a cancelled future throws CancellationException.
 */
package com.htc.vr.sdk;

import java.util.concurrent.CompletableFuture;

final class FutureHelper {
    private FutureHelper() {}

    /**
     * Blocks until the future completes; a failure is thrown as CompletionException.
     */
    static <T> T joinWhenComplete(CompletableFuture<T> future) {
        return future.join();
    }
}
