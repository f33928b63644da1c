/*
 * Loads a client module shipped as an APK at runtime and starts it. getInstance hands out one
 * shared loader. load() builds the module once, through a builder class found in a class loader
 * that ModuleFolder prepares under the code cache dir. It then starts the module asynchronously
 * and, if the module reports ready, passes its native runtime to NativeHelper. Preparing the
 * folder tries a pending update first, then reuses an intact extracted folder, and otherwise
 * copies in the bundled asset.
 */
package com.htc.vr.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class ClientModuleLoader {
    private static final String MODULE_PATH = "wavevr/client";
    private static final String ASSET_APK_PATH = "wavevr/client-module.apk";
    private static final String BUILDER_CLASSNAME = "com.htc.vr.client.MainClientModuleBuilder";
    @SuppressLint("StaticFieldLeak")
    private static ClientModuleLoader sInstance;
    private ClientModule mClientModule;
    private Context mApplicationContext;
    private ModuleFolder mModuleFolder;
    private File mModuleDir;
    private ClassLoader mClassLoader;

    /**
     * The context passed on the first call fixes the loader; later contexts are ignored until
     * onModuleReady clears sInstance.
     */
    static ClientModuleLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientModuleLoader(context);
        }
        return sInstance;
    }

    private ClientModuleLoader(Context context) {
        // Keeping the application context rather than the caller's keeps the static instance from
        // holding on to a shorter-lived context.
        mApplicationContext = context.getApplicationContext();
        mModuleDir = new File(context.getCodeCacheDir(), MODULE_PATH);
        mModuleFolder = new ModuleFolder(mModuleDir);
    }

    /**
     * The empty branches mean a processed update or an intact folder both leave usable files. Only
     * when neither holds is the asset copied in, and that copy throws if it fails.
     */
    private ClassLoader prepareClassLoader() {
        if (mModuleFolder.processUpdate()) {
        } else if (mModuleFolder.checkIntegrity()) {
        } else {
            populateDefaultModule();
        }
        return mModuleFolder.createClassLoader(getClass().getClassLoader());
    }

    private void populateDefaultModule() {
        Logger.i("(ClientModuleLoader) populate default client module from assets");
        try (InputStream inputStream = mApplicationContext.getAssets().open(ASSET_APK_PATH)) {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            mModuleFolder.populate(bis);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Build and start run only on the first call. mClientModule stays set even when the module
     * later reports it is not ready.
     */
    ClientModule load() {
        if (mClientModule == null) {
            mClientModule = loadClientModule();
            startClientModule();
        }
        return mClientModule;
    }

    private void startClientModule() {
        // thenAcceptAsync runs onModuleReady on another thread after startAsync completes, passing
        // its Boolean result.
        CompletableFuture<Void> future = mClientModule.startAsync().thenAcceptAsync(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isReady) {
                onModuleReady(isReady);
            }
        });
        FutureHelper.joinWhenComplete(future);
    }

    private ClientModule loadClientModule() {
        try {
            // The builder class comes from the module APK and is created by reflection. The host
            // version it receives comes from the bootstrap BuildConfig, not the permission client
            // one.
            ClientModuleBuilder builder = (ClientModuleBuilder) loadClass(BUILDER_CLASSNAME).newInstance();
            builder.setHostVersionCode(BuildConfig.VERSION_CODE);
            builder.setHostVersionName(BuildConfig.VERSION_NAME);
            builder.setModuleDir(mModuleDir);
            builder.setApplicationContext(mApplicationContext);
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The class loader is prepared lazily on the first lookup and reused after that.
     */
    private Class loadClass(String className) {
        if (mClassLoader == null) {
            mClassLoader = prepareClassLoader();
        }

        try {
            return mClassLoader.loadClass(className);
        } catch (Exception e) {
            Logger.w("(ClientModuleLoader) failed to load class: " + className + ", " + e);
            // Deleting the record makes the next integrity check fail, so prepareClassLoader
            // repopulates from the asset unless an update is waiting. One retry is made, then the
            // error is thrown.
            mModuleFolder.invalidate();
            mClassLoader = prepareClassLoader();
            try {
                return mClassLoader.loadClass(className);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void onModuleReady(boolean isReady) {
        Logger.d("(ClientModuleLoader) module ready = " + isReady);
        // Clearing sInstance makes the next getInstance create a fresh loader that will load the
        // module again.
        if (isReady == false) {
            sInstance = null;
        } else {
            NativeHelper.runtimeReady(mClientModule.loadNativeRuntime());
        }
    }
}
