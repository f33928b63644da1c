// Stand-in for the Wave VR runtime's client module (a device runtime, not part of this project):
// its module starts at once, has no native runtime to load, and gives each activity a delegate
// that logs every call it gets, under the tag "WVR_ClientModule", and answers with plain defaults.
package com.htc.vr.client;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.htc.vr.client.abi.ActivityDelegate;
import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public class MainClientModuleBuilder implements ClientModuleBuilder {
    static final String TAG = "WVR_ClientModule";

    @Override public void setHostVersionCode(int versionCode) {}
    @Override public void setHostVersionName(String versionName) {}
    @Override public void setModuleDir(File moduleDir) {}
    @Override public void setApplicationContext(Context context) {}

    @Override
    public ClientModule build() {
        return new ClientModule() {
            @Override
            public CompletableFuture<Boolean> startAsync() {
                return CompletableFuture.completedFuture(true);
            }

            @Override
            public boolean loadNativeRuntime() {
                return false;
            }

            @Override
            public String getVersionName() {
                return "1.0-stand-in";
            }

            @Override
            public ActivityDelegate createActivityDelegate(Activity activity) {
                return (ActivityDelegate) Proxy.newProxyInstance(ActivityDelegate.class.getClassLoader(),
                        new Class<?>[]{ActivityDelegate.class}, (proxy, method, args) -> {
                            Log.i(TAG, method.getName() + (args == null ? "()" : Arrays.toString(args)));
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return false;
                            if (type == int.class) return 0;
                            if (type == CompletableFuture.class) return CompletableFuture.completedFuture(false);
                            return null;
                        });
            }
        };
    }
}
