/*
 * The setters hand over the host's version code and name, the module folder and the application
 * context. build then makes the ClientModule from them.
 */
package com.htc.vr.client.abi;

import android.content.Context;

import java.io.File;

/**
 * Made by the bootstrap through the module's class loader, given what the host knows, then built.
 */
public interface ClientModuleBuilder {
    void setHostVersionCode(int versionCode);

    void setHostVersionName(String versionName);

    void setModuleDir(File moduleDir);

    void setApplicationContext(Context context);

    ClientModule build();
}
