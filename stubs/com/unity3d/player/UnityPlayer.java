// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): it holds
// the activity that Unity runs in and logs each message sent to a Unity object, under the tag
// "Unity", so that a run or a test can see what reached Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        // Only logs. Unity's own method passes the message to the named object's method.
        Log.i("Unity", objectName + "." + methodName + "(" + message + ")");
    }
}
