/*
 * Receives system and custom broadcasts, keeps the latest values in static fields, and mirrors
 * most of them into the "DS_prefs" SharedPreferences. Changes are forwarded to Unity objects
 * through SendMessageToUnity. The static getters are called from the Unity side through
 * UnityPlayer.currentActivity; most of them read the stored preference first and fall back to the
 * static field. File, uninstall and app-list commands start WTCDownloader or AppListController as
 * services and steer them through their shared shouldContinue and isRunning flags. Course status
 * and app-list JSON are merged entry by entry, keyed on "packagename", and cached in memory as
 * well as in preferences.
 */
package com.fenlanex.testaar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 處理廣播監聽接收與Intent接收後的邏輯
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Connection state. getStateExtra returns the stored "STATE" preference and uses this field
     * only when that key is absent.
     */
    static String stateExtra = "notConnect";
    static String numberExtra = "-1";
    /**
     * One-shot flag. ACTION_USER_PRESENT sets it, and the first getIsUserPresent call that sees it
     * true clears it again.
     */
    static boolean IS_USER_PRESENT = false;
    /**
     * Last action_number string. It is also sent as the payload of the WTC.START and mode_change
     * messages, so those messages carry whatever the last action was.
     */
    static String ActionNumber = "0";
    /**
     * Set either from the second ':' part of a wtc_changeScene action or from the "wtcscene" extra
     * of WTC.START.
     */
    static String slideId = "";
    static String contentId = "";
    static String contentVersion = "";
    /**
     * Either "generic" or "bear". The stored value decides whether course-status updates are
     * forwarded to Unity.
     */
    static String DSId = "generic";
    /**
     * Milliseconds since the epoch, taken when WTC.START arrives. It is 0 until the first such
     * broadcast.
     */
    static long timeStamp = 0;
    static String mode = "control";
    /**
     * Cached status object holding an "apps" array. It is loaded lazily from the "status"
     * preference and shared by UpdateCourseStatus, DeleteUselessStatus and getAppListStatusJson.
     */
    static JSONObject appListStatusJson = null;
    /**
     * Cached app-list object holding an "apps" array, mirrored in the "app_list_json" preference.
     */
    static JSONObject currentAppListJson = null;
    /**
     * Counter kept only in memory, so it starts again at 0 whenever the process restarts.
     */
    static Long appListJsonCount = 0L;
    static String appListDisplayJsonString = "";
    /**
     * Cached kiosk pass. An empty value makes getKioskPass reload it from preferences.
     */
    static String kioskPass = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Consts.TAG, "Java  onReceive");
        // Each action string is matched exactly. Actions with no case here do nothing beyond the
        // log line above.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED: {
                    Log.d(Consts.TAG, " ACTION_BOOT_COMPLETED: change state : notConnect");
                    // 一開機就重設連線狀態為notConnect
                    stateExtra = "notConnect";
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so a getStateExtra call triggered by the message below already sees
                    // "notConnect".
                    SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("STATE", stateExtra).apply();
                    SendMessageToUnity("IntentControl", "getStateIntent", stateExtra,context);
                    Log.d(Consts.TAG, " ACTION_BOOT_COMPLETED: to run ML ");
                }
                break;
            case Intent.ACTION_USER_PRESENT: {
                    Log.d(Consts.TAG, "ACTION_USER_PRESENT");
                    IS_USER_PRESENT = true;
                }
                break;
            case "com.vivemedialab.CONNECT.STATE": {
                    // The extra is stored as received, without any check on its value.
                    stateExtra = intent.getStringExtra("STATE");
                    SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("STATE", stateExtra).apply();
                    SendMessageToUnity("IntentControl", "getStateIntent", stateExtra,context);
                }
                break;

            case "com.vivemedialab.DEVICE.NUMBER": {
                    numberExtra = intent.getStringExtra("NUMBER");
                    SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("NUMBER", numberExtra).apply();
                    SendMessageToUnity("IntentControl", "getNumberIntent", numberExtra,context);
                }
                break;

            case "com.vivemedialab.customizeteach.ACTION": {
                    Log.d(Consts.TAG, "send action");
                    // Reset first, so an intent without action_number forwards "0" to
                    // getActionIntent.
                    ActionNumber = "0";
                    if (intent.hasExtra("action_number")) {
                        ActionNumber = intent.getStringExtra("action_number");

                        if (ActionNumber == null) {
                            // A null extra leaves ActionNumber null and sends nothing to Unity.
                            return;
                        } else if (ActionNumber.contains("SceneGeneric")) {
                            Log.d(Consts.TAG, "GET SceneGeneric");
                            DSId = "generic";
                            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("DSId", DSId).apply();
                            SendMessageToUnity("AllObjectControl", "getChangeWTCIntent", ActionNumber,context);
                            return;
                        } else if (ActionNumber.contains("SceneBear") ) {
                            Log.d(Consts.TAG, "GET SceneBear");
                            DSId = "bear";
                            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("DSId", DSId).apply();
                            SendMessageToUnity("AllObjectControl", "getChangeWTCIntent", ActionNumber,context);
                            return;
                        } else if (ActionNumber.contains("wtc_changeScene")) {
                            try {
                                JSONObject responseObj = new JSONObject(ActionNumber);
                                String[] splitAction = responseObj.getString("action").split(":");
                                slideId = splitAction[1];
                            } catch (JSONException | ArrayIndexOutOfBoundsException je){
                                Log.e(Consts.TAG, "onReceive 1" + je.toString());
                            }
                        }
                    }
                    Log.d(Consts.TAG, "UnitySendMessage getActionItent");
                    // Reached for a missing extra ("0"), for wtc_changeScene, and for any other
                    // action text; the full string is sent.
                    try {
                        SendMessageToUnity("AllObjectControl", "getActionIntent", ActionNumber,context);
                    }
                    catch (Exception e){
                        Log.e(Consts.TAG, "onReceive 2" + e.toString());
                    }

                }
                break;
            case "com.vivemedialab.WTC.START":{
                Log.d(Consts.TAG, "WTCSTART_MESSAGE");
                // Each missing extra resets its field to "", so values from an earlier start are
                // not carried over.
                if(intent.hasExtra("package")){
                    contentId = intent.getStringExtra("package");
                }else{
                    contentId = "";
                }

                if(intent.hasExtra("wtcscene")){
                    slideId = intent.getStringExtra("wtcscene");
                }else{
                    slideId = "";
                }

                if(intent.hasExtra("lastmodifieddate")){
                    contentVersion = intent.getStringExtra("lastmodifieddate");
                }else{
                    contentVersion = "";
                }

                timeStamp = new Date().getTime();

                // Only a change notice. Unity reads contentId, slideId, contentVersion and
                // timeStamp back through the static getters.
                SendMessageToUnity("AllObjectControl", "getChangeWTCIntent", ActionNumber,context);
            } break;
            case "com.vivemedialab.WTC.FILE":{
                Log.d(Consts.TAG, "get intent : WTC_FILE");
                if(intent.hasExtra("command")){
                    String command = intent.getStringExtra("command");
                    Log.d(Consts.TAG, "WTC_FILE intent command: " + command);
                    // For download, shouldContinue is set to true even when a downloader is
                    // already running. In that case no new service is started and only the flag
                    // changes.
                    if(command.equals("download")){
                        WTCDownloader.shouldContinue = true;
                        if(!WTCDownloader.isRunning) {
                            Intent downloaderIntent = new Intent(context,WTCDownloader.class);
                            // Copies every extra, including "command", so the service can tell
                            // download from uninstall.
                            downloaderIntent.putExtras(intent);//將Intent參數帶給WTCDownloader
                            // From API 26 a background app must start a service with
                            // startForegroundService, and that service must then call
                            // startForeground.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                context.startForegroundService(downloaderIntent);
                            }
                            else {
                                context.startService(downloaderIntent);
                            }
                        }
                    }
                    else if(command.equals("uninstall")){
                        // Uninstall leaves shouldContinue unchanged and starts the service only
                        // when it is not running.
                        if(!WTCDownloader.isRunning) {
                            Intent downloaderIntent = new Intent(context,WTCDownloader.class);
                            downloaderIntent.putExtras(intent);//將Intent參數帶給WTCDownloader
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                context.startForegroundService(downloaderIntent);
                            }
                            else {
                                context.startService(downloaderIntent);
                            }
                        }
                    }
                    else if(command.equals("cancel")){
                        // Cancel only clears the flag. Nothing is started or stopped here.
                        WTCDownloader.shouldContinue = false;
                    }
                }
            }break;
            case "com.vivemedialab.APPLIST":{

                Log.d(Consts.TAG, "get intent : APP_LIST_COMMAND");
                if(intent.hasExtra("command")) {
                    String command = intent.getStringExtra("command");
                    Log.w(Consts.TAG, "APP_LIST_COMMAND intent command: " + command);
                    switch (command) {
                        // update_list and update_icon take the same path. AppListController
                        // receives the command through the copied extras.
                        case "update_list":
                        case "update_icon": {
                            Log.w(Consts.TAG, "APP_LIST_COMMAND go download");
                            AppListController.shouldContinue = true;
                            if (!AppListController.isRunning) {
                                Intent downloaderIntent = new Intent(context, AppListController.class);
                                downloaderIntent.putExtras(intent);//將Intent參數帶給AppListController
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(downloaderIntent);
                                } else {
                                    context.startService(downloaderIntent);
                                }
                            }
                        }
                        break;
                        case "cancel": {
                            AppListController.shouldContinue = false;
                        }
                        break;
                        case "update_status": {//強制更新教案狀態
                            // The "json" extra is merged into the stored status, as described at
                            // UpdateCourseStatus.
                            String statusJson = intent.getStringExtra("json");
                            UpdateCourseStatus(statusJson, context);
                        }
                        break;
                        case "mode_change": {
                            mode = intent.getStringExtra("mode");
                            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("mode", mode).apply();
                            // The new mode travels only through preferences and is read back by
                            // getDSmode. The payload here is ActionNumber.
                            SendMessageToUnity("AllObjectControl", "UpdateMode", ActionNumber,context);
                            Log.d(Consts.TAG, "get intent : COMMAND_MODE_CHANGE END");
                        }break;
                        case "update_display": {
                            // Stored unparsed. getAppListDisplayJson returns this string as is.
                            appListDisplayJsonString = intent.getStringExtra("json");
                            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("display_json", appListDisplayJsonString).apply();

                            SendMessageToUnity("AllObjectControl", "UpdateDisplay", appListDisplayJsonString,context);
                        }break;
                        case "update_kiosk_pass":{
                            kioskPass = intent.getStringExtra("pass");
                            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putString("kiosk_pass", kioskPass).apply();
                        }break;
                    }

                }
            }break;
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_PACKAGE_ADDED:
            {
                Log.w(Consts.TAG, "ACTION_PACKAGE_REMOVED || ACTION_PACKAGE_ADDED");
                // Reads DSId from preferences, falling back to the field. Unity is asked to
                // refresh, with an empty payload, only for "generic".
                if(context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE).getString("DSId", DSId).equals("generic")){
                    SendMessageToUnity("AllObjectControl", "UpdateCourseStatus", "",context);
                }
            }break;

        }
    }
    /**
     * Merges a partial status into the cached status. Each incoming "apps" entry replaces the old
     * entry with the same packagename in place, and entries without a match are appended. For
     * example, old [a:ready, b:ready] plus new [b:done, c:new] gives [a:ready, b:done, c:new].
     * When nothing is stored yet, the incoming JSON becomes the whole status. The result is saved
     * to the "status" preference, and only when DSId is "generic" is Unity sent the incoming JSON,
     * not the merged one.
     */
    void UpdateCourseStatus(String statusJson, Context context) {
        Log.d(Consts.TAG, "MyBroadcastReceiver UpdateCourseStatus");
        try {
            if (appListStatusJson == null || appListStatusJson.toString().equals("")) {
                try {
                    Log.w(Consts.TAG, "UpdateCourseStatus get old data LocalJsonString");
                    SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                    Log.w(Consts.TAG, "UpdateCourseStatus get old data LocalJsonString Consts.STATUS");
                    String LocalJsonString = prefs.getString("status", null);
                    Log.w(Consts.TAG, "UpdateCourseStatus get old data LocalJsonString:" + LocalJsonString);
                    // There is no earlier status, so the incoming JSON is saved whole and no merge
                    // takes place.
                    if (LocalJsonString == null || LocalJsonString.equals("")) {
                        //如果以前就沒有後直接存進去
                        appListStatusJson = new JSONObject(statusJson);
                        prefs.edit().putString("status", appListStatusJson.toString()).apply();

                        if(prefs.getString("DSId", DSId).equals("generic")){
                            SendMessageToUnity("AllObjectControl", "UpdateCourseStatus", statusJson,context);
                        }
                        return;
                    }
                    // If the stored text is not valid JSON, the inner catch logs and returns, and
                    // the update is dropped.
                    appListStatusJson = new JSONObject(LocalJsonString);
                } catch (Exception e) {
                    Log.e(Consts.TAG, "UpdateCourseStatus error1: " + e.toString());
                    return;
                }
            }
            Log.w(Consts.TAG, "UpdateCourseStatus new status replace old ");
            Log.w(Consts.TAG, "UpdateCourseStatus new:" + statusJson);
            // A missing "apps" array or "packagename" throws into the outer catch, before anything
            // is saved.
            JSONArray oldStatusJsonArray = appListStatusJson.getJSONArray("apps");
            JSONObject newStatusJson = new JSONObject(statusJson);
            JSONArray newStatusJsonArray = newStatusJson.getJSONArray("apps");
            for (int i = 0; i < newStatusJsonArray.length(); i++) {
                JSONObject newStatusJsonObject = newStatusJsonArray.getJSONObject(i);
                String newPkgName = newStatusJsonObject.getString("packagename");
                boolean isUpdate = false;
                // The search stops at the first match. If the new list names the same package
                // twice, the second entry finds the first one's replacement and overwrites it, so
                // the last entry wins.
                for (int j = 0; j < oldStatusJsonArray.length();  j++){
                    JSONObject oldStatusJsonObject = oldStatusJsonArray.getJSONObject(j);
                    String oldPkgName = oldStatusJsonObject.getString("packagename");
                    if (newPkgName.equals(oldPkgName)) {
                        //如果pkgName符合就代表是同一個教案
                        oldStatusJsonArray.put(j,newStatusJsonObject);
                        Log.w(Consts.TAG, "UpdateCourseStatus pkg:" + oldPkgName + " new status: " + newStatusJsonObject.getString("status")+" replace old ");
                        isUpdate = true;
                        break;
                    }
                }
                if (!isUpdate) { //如果都沒有符合的代表是新加進來的
                    oldStatusJsonArray.put(newStatusJsonObject);
                }
            }

            // The array was changed in place; putting it back keeps the "apps" key pointing at it.
            appListStatusJson.put("apps", oldStatusJsonArray);
            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
            prefs.edit().putString("status", appListStatusJson.toString()).apply();
            // Unity receives only the partial incoming status. The merged status is available
            // through getAppListStatusJson.
            if(prefs.getString("DSId", DSId).equals("generic")){
                SendMessageToUnity("AllObjectControl", "UpdateCourseStatus", statusJson,context);
            }
        }
        catch (Exception e){
            Log.e(Consts.TAG, "UpdateCourseStatus error2: " + e.toString());
        }
    }

    /**
     * Keeps only the status entries whose packagename is a key of courseHashMap; the map's values
     * are not read. For example, keys {a, c} reduce [a, b, c] to [a, c], and an empty map clears
     * every entry. With no cached status and no stored status there is nothing to prune.
     */
    public static void DeleteUselessStatus(HashMap<String, JSONObject> courseHashMap,Context context){//用來清除這次沒有更新到，不用留的status資料
        Log.d(Consts.TAG, "MyBroadcastReceiver DeleteUselessStatus");
        if(appListStatusJson == null ) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                String returnJson = prefs.getString("status", "");
                if(returnJson.equals("")) {
                    return;
                }
                appListStatusJson = new JSONObject(returnJson);
            } catch (Exception e) {
                Log.e(Consts.TAG, "DeleteUselessStatus error 1: " + e.toString());
                return;
            }
        }
        try {
            JSONArray jsonArray = appListStatusJson.getJSONArray("apps");
            JSONArray newJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String pkgName = jsonObject.getString("packagename");
                if(courseHashMap.containsKey(pkgName)) {//如果這次更新的courseMap有存在這個教案才加回去
                    newJsonArray.put(jsonObject);
                }
            }
            // The filtered array replaces "apps" in the cached object, and the result is then
            // written to preferences.
            appListStatusJson.put("apps",newJsonArray);
            SharedPreferences prefs = context.getSharedPreferences("DS_prefs",Context.MODE_PRIVATE);
            prefs.edit().putString("status",appListStatusJson.toString()).apply();
        } catch (Exception e) {
            Log.e(Consts.TAG, "DeleteUselessStatus error 2: " + e.toString());
        }
    }

    /**
     * Merges icon paths into the app list. For each incoming entry whose packagename matches, only
     * "assetsquare" is replaced and the other fields are kept. Unmatched entries are appended
     * whole. When no list is cached or stored, iconJson itself becomes the list. The result
     * becomes currentAppListJson and is saved to "app_list_json".
     */
    public static void UpdateApplistIconPath(JSONObject iconJson, Context context){
        Log.d(Consts.TAG, "MyBroadcastReceiver UpdateApplistIconPath");
        try {
            JSONArray iconArray = iconJson.getJSONArray("apps");
            JSONObject oldApplistJson;

            if(currentAppListJson != null) {
                oldApplistJson = currentAppListJson;
            } else {
                try {
                    Log.w(Consts.TAG, "UpdateApplistIconPath get old data LocalJsonString");
                    SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                    Log.w(Consts.TAG, "UpdateApplistIconPath get old data LocalJsonString Consts.Consts.APP_LIST_JSON");
                    String LocalJsonString = prefs.getString("app_list_json", null);
                    Log.w(Consts.TAG, "UpdateApplistIconPath get old data LocalJsonString:" + LocalJsonString);
                    if (LocalJsonString == null || LocalJsonString.equals("")) {
                        //如果以前就沒有後直接存進去
                        currentAppListJson = iconJson;
                        prefs.edit().putString("app_list_json", iconJson.toString()).apply();
                        return;
                    }
                    oldApplistJson = new JSONObject(LocalJsonString);
                } catch (Exception e) {
                    Log.e(Consts.TAG, "UpdateApplistIconPath error1: " + e.toString());
                    return;
                }
            }
            Log.w(Consts.TAG, "UpdateApplistIconPath new: " + iconArray );
            JSONArray applistJsonArray = oldApplistJson.getJSONArray("apps");
            for(int i=0;i<iconArray.length();i++){
                JSONObject newIconJsonObject = iconArray.getJSONObject(i);
                String newPkgName = newIconJsonObject.getString("packagename");
                boolean isUpdate = false;
                for(int j=0;j<applistJsonArray.length();j++) {
                    JSONObject applistJsonObjectTemp = applistJsonArray.getJSONObject(j);
                    String oldPkgName = applistJsonObjectTemp.getString("packagename");

                    if (newPkgName.equals(oldPkgName)) {
                        //如果pkgName符合就代表是同一個教案
                        String newIconPath = newIconJsonObject.getString("assetsquare");
                       applistJsonObjectTemp.put("assetsquare", newIconPath);//更換圖片
                       // Writes back the object just changed by the put above; the entry at j
                       // stays the same object.
                       applistJsonArray.put(j,applistJsonObjectTemp);
                        Log.w(Consts.TAG, "UpdateApplistIconPath pkg:" + oldPkgName + " new icon: " + newIconPath+" replace old ");
                        isUpdate = true;
                        break;
                    }
                }
                if(!isUpdate){
                    applistJsonArray.put(newIconJsonObject);
                }
            }

            oldApplistJson.put("apps",applistJsonArray);
            Log.d(Consts.TAG, "UpdateApplistIconPath: " + currentAppListJson );
            // From here the getters return the merged object without reading preferences.
            currentAppListJson = oldApplistJson;
            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);

            prefs.edit().putString("app_list_json",oldApplistJson.toString()).apply();


        } catch (Exception e) {
            Log.e(Consts.TAG, "UpdateApplistIconPath error2: " + e.toString());
        }
    }

    /**
     * Every Unity message in this class goes through this wrapper to UnitySender.
     */
    void SendMessageToUnity(String objName,String funName,String command,Context context){
        UnitySender.SendMessageToUnity(objName,funName,command,context);
    }

    public void registerScreenActionReceiver(){
        Log.d(Consts.TAG, "MyBroadcastReceiver registerScreenActionReceiver");
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // Needs the Unity activity to exist. The receiver stays registered on that activity until
        // it is unregistered.
        Context context = UnityPlayer.currentActivity;
        context.registerReceiver(this,filter);
    }

    /**
     * A stored preference wins. The field is used only when "STATE" was never written, for example
     * before the first state broadcast.
     */
    public static String getStateExtra() {
        Activity context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
        return prefs.getString("STATE", stateExtra);
    }

    public static String getNumberExtra() {
        Activity context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
        return prefs.getString("NUMBER", numberExtra);
    }

    /**
     * Read-and-clear: returns true once for each ACTION_USER_PRESENT, then false until the next
     * one.
     */
    public static boolean getIsUserPresent() {
        if(IS_USER_PRESENT){
            IS_USER_PRESENT = false;
            return true;
        }
        else
        {
            return IS_USER_PRESENT;
        }
    }

    public static void setIsUserPresentFalse() {
        IS_USER_PRESENT = false;
    }

    public static String getActionExtra() {
        return ActionNumber;
    }

    public static String getSlideId() {
        return slideId;
    }

    public static String getContentId(){
        return contentId;
    }

    public static String getContentVersion(){
        return contentVersion;
    }

    public static long getTimeStamp(){
        return timeStamp;
    }

    public static String getDSId(){
        Activity context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
        return prefs.getString("DSId",DSId);
    }

    public static String getSdPath(){
        // The "wtc" folder under the external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wtc";
    }

    public static String getDSmode(){
        Activity context = UnityPlayer.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
        return prefs.getString("mode",mode);
    }

    /**
     * Lookup order: the in-memory cache, then the "app_list_json" preference, then
     * getAppListJsonFileName. Only the last step returns a file name or id instead of JSON.
     */
    public static String getAppListJson(){
        if(currentAppListJson != null)
        {
            return currentAppListJson.toString();
        }
        else {
            Activity context = UnityPlayer.currentActivity;
            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
            String returnJson = prefs.getString("app_list_json", "");
            if(returnJson == ""){
                return getAppListJsonFileName();
            }
            else {
                try {
                    // If the stored text cannot be parsed, the cache stays null but the raw string
                    // is still returned.
                    currentAppListJson = new JSONObject(returnJson);
                } catch (Exception e) {
                    Log.e(Consts.TAG, "getAppListJson: " + e);
                }
                return returnJson;
            }
        }
    }

    /**
     * Lookup order: the cache, then the "status" preference, which also fills the cache. A parse
     * failure returns "".
     */
    public static String getAppListStatusJson(){

        if(appListStatusJson != null)
        {
            return appListStatusJson.toString();
        }
        else {
            try {
                Activity context = UnityPlayer.currentActivity;
                SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
                String returnJson = prefs.getString("status", "");
                if(!returnJson.equals("")) {
                    appListStatusJson = new JSONObject(returnJson);
                }
                return returnJson;
            }
            catch (Exception e) {
                Log.e(Consts.TAG, "getAppListStatusJson:" + e.toString());
                return "";
            }
        }
    }

    /**
     * Lookup order: AppListController.currentDownloadId, then the "app_list_json_filename"
     * preference, then a scan of the AppListFile folder.
     */
    public static String getAppListJsonFileName(){
        if(AppListController.currentDownloadId != ""){
            return AppListController.currentDownloadId;
        }
        else{

            Activity context = UnityPlayer.currentActivity;
            SharedPreferences prefs = context.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
            String returnName = prefs.getString("app_list_json_filename", "");
            if(returnName == ""){
                return findAppListJsonFileFromStored();
            }
            else{
                return returnName;
            }

        }
    }

    /**
     * Returns the full path of the first name in filesDir/AppListFile that contains ".json"
     * anywhere, so "x.json.tmp" also matches. Which match comes first follows File.list order.
     * Returns "" when the folder or a match is missing.
     */
    public static String findAppListJsonFileFromStored(){
        Log.d(Consts.TAG, "MyBroadcastReceiver findAppListJsonFileFromStored");
        String applistFilePath = UnityPlayer.currentActivity.getFilesDir().getPath()+ File.separator + "AppListFile";
        File f = new File(applistFilePath);
        if(!f.exists()){
            return "";
        }
        String[] pathnames = f.list();
        for(int i=0;i<pathnames.length;i++){
            int index = pathnames[i].indexOf(".json");
            if(index >= 0){
                return applistFilePath +File.separator + pathnames[i];
            }
        }
        return "";
    }

    public static void updateApplistJsonCount(){
        // Each call adds one. getAppListJsonCount returns the number as a decimal string, for
        // example "3" after three calls.
        appListJsonCount  += 1;
    }

    public static String getAppListJsonCount(){
        return appListJsonCount.toString();
    }

    public static String getAppListDisplayJson(){
        // A null or empty field is reloaded from "display_json" on every call until a non-empty
        // value is stored.
        if(appListDisplayJsonString == null || appListDisplayJsonString.equals("")) {
            SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
            appListDisplayJsonString = prefs.getString("display_json", "");
        }
        return appListDisplayJsonString;
    }

    public static String getKioskPass(){
        // Same lazy reload as above, from "kiosk_pass". An empty stored value keeps returning "".
        if(kioskPass == null || kioskPass.equals("")){
            SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("DS_prefs", Context.MODE_PRIVATE);
            kioskPass = prefs.getString("kiosk_pass","");
        }
        return kioskPass;
    }



}
