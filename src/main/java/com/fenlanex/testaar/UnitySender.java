/*
 * Forwards string commands to a named Unity object through UnityPlayer.UnitySendMessage, but only
 * while some display is on. isScreenOn decides this with DisplayManager on API 20 and later, and
 * with PowerManager on older releases.
 */
package com.fenlanex.testaar;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

public class UnitySender {

    /**
     * 呼叫Unity
     *
     * @param objName  Unity物件名稱
     * @param funName  命令送達後 呼叫的Unity function name
     * @param command  傳入的command
     * @param activity 目前的Context
     */

    public static void SendMessageToUnity(String objName, String funName, String command, Context activity) {
        Log.d(Consts.TAG,"UnitySender SendMessageToUnity funName: " + funName
                +  " command: " + command);
        // When every display is off, the command is dropped rather than queued, so Unity never
        // receives it.
        if (isScreenOn(activity)){

            UnityPlayer.UnitySendMessage(objName, funName, command);
        }else {
            Log.w(Consts.TAG, "Screen off, skip");
        }
    }

    public static boolean isScreenOn(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(context.DISPLAY_SERVICE);
            boolean screenOn = false;
            // The screen counts as on if any display's state is not STATE_OFF, so dozing or
            // unknown states also count as on.
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        }
        else
        {
            // Below API 20, per-display state is unavailable, so PowerManager's single flag
            // decides.
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }


}
