/*
 * Wraps an Android Activity and forwards its lifecycle, input and window callbacks, plus several
 * VR-specific calls, to an ActivityDelegate supplied by a separately loaded client module. The
 * delegate is built on demand by createDelegate. Only the two onCreate overloads,
 * onWindowAttributesChanged and setCustomContextSurfaceType call createDelegate, and every other
 * method uses mDelegate directly. So one of those four must run first, or a forwarded call throws
 * NullPointerException. Each method returns exactly what the delegate returns, with no added
 * logic.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.htc.vr.client.abi.ActivityDelegate;
import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.util.concurrent.CompletableFuture;

public final class VRActivityDelegate {

    /**
     * The host Activity, used for its package name, to get the module loader, and as the argument
     * when the delegate is created.
     */
    private Activity mActivity;
    /**
     * Null until createDelegate succeeds, and never reassigned afterwards, so every forwarded call
     * reaches the same delegate instance.
     */
    private ActivityDelegate mDelegate;

    /**
     * Stores the Activity only and loads no module, so any loading failure is deferred to the
     * first createDelegate call.
     */
    public VRActivityDelegate(Activity activity) {
        mActivity = activity;
    }

    // Loads the client module lazily and creates the real delegate once.
    private void createDelegate() {
        // Makes later calls no-ops, because four different entry points may each reach this
        // method, in any order.
        if (mDelegate != null) return;
        String packageName = mActivity.getPackageName();
        // Logs the host-side version before loading, so it is recorded even if loading the module
        // below throws.
        Logger.version("(client host)   " + packageName + ": " + BuildConfig.VERSION_NAME);

        // If load throws, mDelegate stays null and the next createDelegate call tries again from
        // the start.
        ClientModule clientModule = ClientModuleLoader.getInstance(mActivity).load();
        Logger.version("(client module) " + packageName + ": " + clientModule.getVersionName());

        // Set last, only after the module has loaded and its version has been logged; this is the
        // single place mDelegate is assigned.
        mDelegate = clientModule.createActivityDelegate(mActivity);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mDelegate.dispatchGenericMotionEvent(event);
    }
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDelegate.dispatchKeyEvent(event);
    }
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mDelegate.dispatchKeyShortcutEvent(event);
    }
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mDelegate.dispatchPopulateAccessibilityEvent(event);
    }
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mDelegate.dispatchTouchEvent(event);
    }
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mDelegate.dispatchTrackballEvent(event);
    }
    public void onAttachedToWindow() {
        mDelegate.onAttachedToWindow();
    }
    public void onBackPressed() {
        mDelegate.onBackPressed();
    }
    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }
    /**
     * Both onCreate overloads create the delegate before forwarding, so a normal lifecycle that
     * starts with onCreate has a delegate for every later callback.
     */
    public void onCreate(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        createDelegate();
        mDelegate.onCreate(savedInstanceState, outPersistentState);
    }
    public void onDetachedFromWindow() {
        mDelegate.onDetachedFromWindow();
    }
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mDelegate.onGenericMotionEvent(event);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mDelegate.onKeyDown(keyCode, event);
    }
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mDelegate.onKeyLongPress(keyCode, event);
    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDelegate.onKeyUp(keyCode, event);
    }
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mDelegate.onKeyMultiple(keyCode, repeatCount, event);
    }
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return mDelegate.onKeyShortcut(keyCode, event);
    }
    public void onLowMemory() {
        mDelegate.onLowMemory();
    }
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        mDelegate.onPostCreate(savedInstanceState, outPersistentState);
    }
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        mDelegate.onRestoreInstanceState(savedInstanceState, outPersistentState);
    }
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mDelegate.onSaveInstanceState(outState, outPersistentState);
    }
    public boolean onTouchEvent(MotionEvent event) {
        return mDelegate.onTouchEvent(event);
    }
    public boolean onTrackballEvent(MotionEvent event) {
        return mDelegate.onTrackballEvent(event);
    }
    public void onTrimMemory(int level) {
        mDelegate.onTrimMemory(level);
    }
    public void onUserInteraction() {
        mDelegate.onUserInteraction();
    }
    /**
     * Also creates the delegate, so this call works even when window attributes change before
     * onCreate has run.
     */
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        createDelegate();
        mDelegate.onWindowAttributesChanged(params);
    }
    public void onWindowFocusChanged(boolean hasFocus) {
        mDelegate.onWindowFocusChanged(hasFocus);
    }
    /**
     * Same as the PersistableBundle overload: ensure the delegate exists, then forward the saved
     * state unchanged.
     */
    public void onCreate(Bundle savedInstanceState) {
        createDelegate();
        mDelegate.onCreate(savedInstanceState);
    }
    public void onDestroy() {
        mDelegate.onDestroy();
    }
    public void onNewIntent(Intent intent) {
        mDelegate.onNewIntent(intent);
    }
    public void onPause() {
        mDelegate.onPause();
    }
    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }
    public void onPostResume() {
        mDelegate.onPostResume();
    }
    public void onRestart() {
        mDelegate.onRestart();
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mDelegate.onRestoreInstanceState(savedInstanceState);
    }
    public void onResume() {
        mDelegate.onResume();
    }
    public void onSaveInstanceState(Bundle outState) {
        mDelegate.onSaveInstanceState(outState);
    }

    public void onStart() {
        mDelegate.onStart();
    }
    public void onStop() {
        mDelegate.onStop();
    }
    public void onUserLeaveHint() {
        mDelegate.onUserLeaveHint();
    }
    /**
     * Passes the requested orientation through and returns the delegate's boolean unchanged; what
     * true or false means is decided by the delegate.
     */
    public boolean hookRequestedOrientation(int orientation) {
        return mDelegate.hookRequestedOrientation(orientation);
    }
    public void informStop() {
        mDelegate.informStop();
    }
    public void resyncWindow() {
        mDelegate.resyncWindow();
    }
    public void hookSurface(SurfaceView surfaceView) {
        mDelegate.hookSurface(surfaceView);
    }
    public String getConfigData(String strDataKey) {
        return mDelegate.getConfigData(strDataKey);
    }
    public Bundle getConfigBundle(String strDataKey) {
        return mDelegate.getConfigBundle(strDataKey);
    }
    /**
     * Returns the delegate's future as is, without waiting on it, so callers must block on it or
     * chain onto it themselves.
     */
    public CompletableFuture<Boolean> supportExternalDisplay() {
        return mDelegate.supportExternalDisplay();
    }
    public void postPause() {
        mDelegate.postPause();
    }
    public void setVRPresentView(View view) {
        mDelegate.setVRPresentView(view);
    }
    /**
     * Creates the delegate as well, which allows the surface type to be set before onCreate.
     */
    public void setCustomContextSurfaceType(int type) {
        createDelegate();
        mDelegate.setCustomContextSurfaceType(type);
    }
    /**
     * The runnable is handed over without being run here; whether and when it runs is up to the
     * delegate.
     */
    public void doVRStartActivity(Runnable runnable){
        mDelegate.doVRStartActivity(runnable);
    }
    /**
     * Forwarded directly like the lifecycle calls, so it relies on the delegate having already
     * been created.
     */
    public void closeVrActivity(){
        mDelegate.closeVrActivity();
    }
}
