/*
 * Declares every call a VR activity passes on to the client module. These are the input and key
 * callbacks, which return a boolean like Activity's methods of the same names, the lifecycle,
 * window and memory callbacks, and a set of VR-specific requests. Each activity gets its own
 * implementation from ClientModule.createActivityDelegate, loaded from the module's apk and used
 * by the host only through this interface.
 */
package com.htc.vr.client.abi;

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

import java.util.concurrent.CompletableFuture;

/**
 * The client module's side of a VR activity: every activity call that the bootstrap forwards.
 */
public interface ActivityDelegate {
    boolean dispatchGenericMotionEvent(MotionEvent event);
    boolean dispatchKeyEvent(KeyEvent event);
    boolean dispatchKeyShortcutEvent(KeyEvent event);
    boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event);
    boolean dispatchTouchEvent(MotionEvent event);
    boolean dispatchTrackballEvent(MotionEvent event);
    void onAttachedToWindow();
    void onBackPressed();
    void onConfigurationChanged(Configuration newConfig);
    /**
     * Both the PersistableBundle forms and the plain forms of onCreate, onPostCreate,
     * onRestoreInstanceState and onSaveInstanceState are declared, matching Activity's overloads.
     * A forwarder passes on whichever form it received.
     */
    void onCreate(Bundle savedInstanceState, PersistableBundle outPersistentState);
    void onDetachedFromWindow();
    boolean onGenericMotionEvent(MotionEvent event);
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean onKeyLongPress(int keyCode, KeyEvent event);
    boolean onKeyUp(int keyCode, KeyEvent event);
    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);
    boolean onKeyShortcut(int keyCode, KeyEvent event);
    void onLowMemory();
    void onPostCreate(Bundle savedInstanceState, PersistableBundle outPersistentState);
    void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState);
    void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState);
    boolean onTouchEvent(MotionEvent event);
    boolean onTrackballEvent(MotionEvent event);
    void onTrimMemory(int level);
    void onUserInteraction();
    void onWindowAttributesChanged(WindowManager.LayoutParams params);
    void onWindowFocusChanged(boolean hasFocus);
    void onCreate(Bundle savedInstanceState);
    void onDestroy();
    void onNewIntent(Intent intent);
    void onPause();
    void onPostCreate(Bundle savedInstanceState);
    void onPostResume();
    void onRestart();
    void onRestoreInstanceState(Bundle savedInstanceState);
    void onResume();
    void onSaveInstanceState(Bundle outState);
    void onStart();
    void onStop();
    void onUserLeaveHint();
    boolean hookRequestedOrientation(int orientation);
    void informStop();
    void resyncWindow();
    void hookSurface(SurfaceView surfaceView);
    String getConfigData(String strDataKey);
    Bundle getConfigBundle(String strDataKey);
    /**
     * Answers through a CompletableFuture rather than a plain boolean, so a caller can wait with
     * FutureHelper.joinWhenComplete or chain further work.
     */
    CompletableFuture<Boolean> supportExternalDisplay();
    void postPause();
    void setVRPresentView(View view);
    void setCustomContextSurfaceType(int type);
    /**
     * Hands over a Runnable. The implementation decides whether and when it runs.
     */
    void doVRStartActivity(Runnable runnable);
    void closeVrActivity();
}
