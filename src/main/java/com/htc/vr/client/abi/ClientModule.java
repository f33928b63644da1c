/*
 * Readiness is reported two ways: by the future from startAsync and by the boolean from
 * loadNativeRuntime. createActivityDelegate maps a host Activity to its ActivityDelegate.
 */
package com.htc.vr.client.abi;

import android.app.Activity;

import java.util.concurrent.CompletableFuture;

/**
 * The client module that the bootstrap loads from its own apk: started once, then asked for the
 * delegate of each VR activity.
 */
public interface ClientModule {
    /** Completes with true when the module is ready to be used. */
    CompletableFuture<Boolean> startAsync();

    /** Loads the module's native runtime and tells whether it is loaded. */
    boolean loadNativeRuntime();

    String getVersionName();

    ActivityDelegate createActivityDelegate(Activity activity);
}
