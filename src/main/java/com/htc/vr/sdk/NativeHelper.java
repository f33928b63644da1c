/*
 * currentABI chooses the 64-bit or 32-bit list by the process's own bitness and returns its first
 * entry, which is the device's preferred ABI. runtimeReady only logs the result.
 */
package com.htc.vr.sdk;

import android.os.Build;
import android.os.Process;

/**
 * What the bootstrap needs to know of the native side: the ABI of this process, and whether the
 * module's native runtime is loaded.
 */
final class NativeHelper {
    private NativeHelper() {}

    /**
     * The ABI this process runs, spelt as the apk's lib/&lt;abi&gt;/ folders are: a 32-bit process
     * on a 64-bit device takes the first 32-bit ABI.
     */
    static String currentABI() {
        // Example: a 32-bit process on a device listing arm64-v8a and armeabi-v7a gets
        // armeabi-v7a.
        String[] abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis[0];
    }

    static void runtimeReady(boolean loaded) {
        Logger.i("native runtime ready = " + loaded);
    }
}
