/*
 * Runs queued start intents, each naming an FTP server and credentials, and mirrors an app list
 * and its icon files into a private "AppListFile" folder. onHandleIntent resolves the port and
 * calls DownloadList, which drives one FTP session from start to end. The list JSON comes either
 * from a server file named by the "name" extra (fetched through DownloadFile) or from the "json"
 * extra. AddMediaFileList turns its "apps" entries into downloadFileList, and
 * CheckMediaFileDownloadedCount drops icons already on disk before the rest are fetched, with one
 * retry pass. For "update_list" it also prunes local files, merges the list into shared
 * preferences, and then sends a Unity message. The public static shouldContinue flag is polled
 * between files and while waiting for a stream, so a write from another thread cancels the run.
 */
package com.fenlanex.testaar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers each start intent in turn to onHandleIntent on a single worker thread, so
 * the instance fields below belong to whichever intent is running at the moment.
 */
public class AppListController extends IntentService {

    /**
     * The same id is used to create the channel and to build the foreground notification, so on
     * API 26 and above both must refer to one channel.
     */
    public static final String CHANNEL_ID = "AppListForegroundServiceChannel";

    public static Queue<Intent> questQueue = new LinkedList<Intent>();

    /**
     * Set back to false in DownloadList's finally block, on every exit path, and in onDestroy.
     */
    static boolean isHandling = false;

    public static boolean isRunning = false;

    /**
     * Pairs of (icon file name, package name), rebuilt on each run by AddMediaFileList;
     * CheckMediaFileDownloadedCount removes the pairs whose files are already valid on disk.
     */
    ArrayList<Pair<String,String>> downloadFileList;

    /**
     * Holds the list name from the intent, or "" when the list arrived in the "json" extra.
     * DeleteOldJsonAndUselessIcon keeps the "content_" file whose name equals this value and
     * deletes the others.
     */
    public static String currentDownloadId = "";

    /**
     * Holds the list JSON text, taken from the intent's "json" extra or filled by DownloadFile
     * while the list file streams in.
     */
    String currentDownloadJson = "";

    /**
     * Volatile, so a write made on another thread is seen by the worker thread between files and
     * inside DownloadFile's stream-wait loop.
     */
    public static volatile boolean shouldContinue = true;

    /**
     * Running byte count across every file of one DownloadList call; it is reset at the start of
     * the call and only feeds the progress log.
     */
    long totalBytesRead = 0;

    /**
     * When true, DownloadList stops after parsing the list and logging how many icons it names,
     * without downloading any icon.
     */
    boolean isTest = false;

    float progressForOneFile = 0;

    /**
     * Reset before each icon download; if it is still zero after DownloadFile succeeds, the server
     * file was empty and the icon goes to the retry pass.
     */
    long oneFileBytesRead = 0;

    public AppListController() {
        // The name passed here is the name IntentService gives its worker thread.
        super("AppListController");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(Consts.TAG, "AppListController -> onCreate, Thread: " + Thread.currentThread().getName());
    }



    /**
     * On API 26 and above the service goes to the foreground under notification id 2 before super
     * queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Consts.TAG, "AppListController -> onStartCommand, Thread: " + Thread.currentThread().getName() + " , startId: " + startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(Consts.TAG, "AppListController -> onStartCommand, Create notification ");
            createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("AppList Foreground Service")
                    .setContentText("AppList downloadfile")
                    .build();
            startForeground(2, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creating a channel that already exists with the same values does nothing, so calling this on
     * every start command is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy() {
        Log.w(Consts.TAG, "AppListController -> onDestroy, Thread: " + Thread.currentThread().getName());
        // Both static flags are cleared here so that a later start does not see values left from a
        // destroyed instance.
        isRunning = false;
        isHandling = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(Consts.TAG, "AppListController -> onHandleIntent, Thread: " + Thread.currentThread().getName());
        String ver = "";
        String user = intent.getStringExtra("user");
        String pass = intent.getStringExtra("pass");
        String port = intent.getStringExtra("port");
        String remote = "";
        String url = intent.getStringExtra("url");
        String listName  = "";
        // With a "name" extra the list is downloaded from the server under that name; without one,
        // the "json" extra is the list itself and listName stays "", which is what DownloadList
        // checks.
        if (intent.hasExtra("name")){
            listName = intent.getStringExtra("name");
        }
        else {
            currentDownloadJson = intent.getStringExtra("json");
        }

        currentDownloadId = listName;

        Log.d(Consts.TAG,"port: |" + port + "|");
        // Port resolution, traced: a string extra "2121" gives 2121; no string extra falls back to
        // an int extra with default 5000; "abc" throws NumberFormatException, which is logged, and
        // portInt keeps 5000.
        int portInt = 5000;
        try {
            if (port!=null && !port.equals("") && !port.isEmpty())
                portInt =  Integer.parseInt(port);
            else
                portInt = intent.getIntExtra("port", 5000);
        }
        catch (Exception e){
            Log.e(Consts.TAG,"portInt: " + e);
        }

        // Exceptions from DownloadList are logged and go no further, so the worker moves on to the
        // next queued intent.
        try {
            DownloadList(url, portInt, user, pass, remote,listName,ver,intent);
        }catch (IOException e){
            Log.e(Consts.TAG,"onHandleIntent error1: " + e);
        }catch (Exception e){
            Log.e(Consts.TAG,"onHandleIntent error2: " + e);
        }
    }

    /**
     * Runs one whole FTP session: it connects, logs in, gets the list JSON, optionally rewrites
     * the stored list, downloads the missing icons and notifies Unity. Early returns inside the
     * try still pass through the finally block, which disconnects and clears isHandling.
     */
    public void DownloadList(String url, int port, String username, String password, String remotePath,
                                String listName, String ver, Intent intent) throws IOException {
        FTPClient ftp = new FTPClient();
        // Timeouts are in milliseconds: 10 s to connect, 20 s for data reads and for the control
        // socket.
        ftp.setConnectTimeout(10000);
        ftp.setDataTimeout(20000);
        ftp.setDefaultTimeout(20000);
        ftp.setAutodetectUTF8(true);
        ftp.setCharset(StandardCharsets.UTF_8);
        ftp.setControlEncoding(StandardCharsets.UTF_8.name());
        Log.i(Consts.TAG, "AppListController -> DownloadList, Start ");

        try {
            ftp.connect(url, port);
            ftp.login(username, password);
            // Login success is judged from the last reply code; any reply that is not 2xx throws
            // IOException, which the catch below does not handle, so it reaches onHandleIntent
            // after finally disconnects.
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply))
                throw new IOException( "login fail!");

            // Binary mode keeps icon and JSON bytes unchanged; ASCII mode could rewrite line
            // endings.
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            Log.i(Consts.TAG, "AppListController -> DownloadList, Thread: " + Thread.currentThread().getName());
            //APP List
            if (shouldContinue) {
                File listFolder = new File(getFilePath());
                if (!listFolder.exists()) {
                    // The folder must exist before the scans below, because File.list returns null
                    // for a missing directory.
                    listFolder.mkdirs();
                }
                // One 10 KB buffer is reused for every transfer in this run.
                byte[] buffer = new byte[10240];
                totalBytesRead = 0;
                progressForOneFile = 0;
                String mediaName;
                String jsonName = "";
                String jsonKey = "apps";
                // An empty listName means the JSON came from the intent's "json" extra rather than
                // from the server.
                boolean useGivenJson = listName.equals("");
                if (!useGivenJson && !listName.isEmpty()) {
                    jsonName = listName;
                    // This is cleared because DownloadFile sets it only when bytes arrive. The field
                    // lives on the service instance, so text from an earlier intent would otherwise
                    // stand in for an empty download.
                    currentDownloadJson = "";
                    // Download json and Other Image
                    String fileName = getFilePath() + File.separator + jsonName;
                    // The run stops here without touching local files when the transfer fails or
                    // delivers no bytes.
                    if (!DownloadFile(ftp, jsonName, fileName, buffer, intent, true)
                            || currentDownloadJson.equals("") || currentDownloadJson.isEmpty()){
                        Log.e(Consts.TAG,"json download fail");
                        ftp.logout();
                        if (ftp.isConnected()) {
                            ftp.disconnect();
                        }
                        return;
                    }
                }
                else if (currentDownloadJson.equals("") || currentDownloadJson.isEmpty()){
                    Log.e(Consts.TAG,"json fail");
                    ftp.logout();
                    if (ftp.isConnected()) {
                        ftp.disconnect();
                    }
                    return;
                }
                downloadFileList = new ArrayList<>();
                // Malformed list text throws JSONException, which is caught at the end of this
                // method and only logged.
                JSONObject jsonObject =  new JSONObject(currentDownloadJson);
                // Only "apps" entries that carry an "assetsquare" file name become downloads.
                AddMediaFileList(jsonObject,jsonKey, "assetsquare","packagename");

                Log.i(Consts.TAG, "AppListController -> setData");
                // Only the "update_list" command rewrites the local list and prunes files; other
                // commands go straight to the icon downloads.
                if (intent.getStringExtra("command").equals("update_list"))
                {
                    JSONArray array = jsonObject.getJSONArray("apps");
                    // Keyed by package name, so when a package appears twice the later entry wins.
                    // The values are the same objects held in jsonObject's array, so
                    // SetAPPListToLocal's edits also show up in jsonObject.
                    HashMap<String, JSONObject> courseNameHash = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pkgObject = array.getJSONObject(i);
                        String pkgName = pkgObject.getString("packagename");
                        courseNameHash.put(pkgName, pkgObject);
                    }
                    // Old lists and orphaned icons are deleted before the merge, using the new
                    // package set.
                    DeleteOldJsonAndUselessIcon(getFilePath(),courseNameHash);
                    DeleteUselessStatus(courseNameHash);
                    SharedPreferences prefs = getSharedPreferences("DS_prefs", MODE_PRIVATE);
                    // When the list came from the intent, jsonName is "", so "" is stored as the
                    // file name.
                    prefs.edit().putString("app_list_json_filename", jsonName).apply();
                    // The in-memory list in MyBroadcastReceiver is merged first; the copy stored
                    // in preferences is used only when that is null, and with neither the
                    // downloaded list is stored as it is.
                    JSONObject localJsonObject = MyBroadcastReceiver.currentAppListJson;
                    if (localJsonObject == null) { // get data from local prefs
                        String localJsonString = prefs.getString("app_list_json", null);
                        Log.w(Consts.TAG, "AppListController -> setData get old data LocalJsonString:" + localJsonString);
                        if (localJsonString == null || localJsonString.equals("")) { // got nothing
                            MyBroadcastReceiver.currentAppListJson = jsonObject;
                            prefs.edit().putString("app_list_json", currentDownloadJson).apply();
                        }
                        else{
                            SetAPPListToLocal(courseNameHash, prefs, new JSONObject(localJsonString));
                        }
                    } else {
                        SetAPPListToLocal(courseNameHash, prefs, MyBroadcastReceiver.currentAppListJson);
                    }
                    Log.d(Consts.TAG, "AppListController -> setData OVER");
                    MyBroadcastReceiver.updateApplistJsonCount();
                }

                // Download media file
                int CompleteFileCount = 0;
                if (!isTest) {
                    Log.i(Consts.TAG, "AppListController -> downloadList, check downloaded media");
                    // Icons that are already on disk with the expected name and a non-zero size
                    // are removed from downloadFileList, and outdated copies are deleted, so the
                    // loop below fetches only what is missing.
                    CompleteFileCount += CheckMediaFileDownloadedCount(getFilePath(),listName,jsonName);
                    if (downloadFileList.size() > 0){
                        ArrayList<String> installedFilePath = new ArrayList<>();
                        ArrayList<Pair<String,String>> installFailPath = new ArrayList<>();
                        // Collects the list name and the full path of every icon written in this
                        // run; it is handed to OnDownloadFail on cancellation.
                        installedFilePath.add(jsonName);
                        Log.i(Consts.TAG, "AppListController -> downloadList, start downloaded media");
                        for (int i = 0; i < downloadFileList.size(); i++) {
                            // Cancellation is checked before each file; the session is logged out
                            // and disconnected, and finally still runs.
                            if (!shouldContinue) {
                                OnDownloadFail(ftp, listName, installedFilePath);
                                ftp.disconnect();
                                return;
                            }
                            Pair<String,String> file = downloadFileList.get(i);
                            mediaName = file.first;
                            String fileName = getFilePath() + File.separator + mediaName;
                            oneFileBytesRead = 0;
                            Log.i(Consts.TAG, "AppListController -> downloadList, start download file: " + mediaName);
                            // A transfer that succeeds with zero bytes counts as a failure and is
                            // queued for the retry pass.
                            if (DownloadFile(ftp, mediaName, fileName, buffer, intent, false)) {
                                if (oneFileBytesRead > 0) {
                                    Log.i(Consts.TAG, "AppListController -> downloadList, success for download file: " + mediaName);
                                    CompleteFileCount++;
                                    installedFilePath.add(fileName);
                                }
                                else {
                                    Log.w(Consts.TAG, "download file: " + mediaName + " has downloaded zero size");
                                    installFailPath.add(file);
                                }
                                Thread.sleep(100);
                            }
                            else {
                                // A false result while shouldContinue is still true is a per-file
                                // failure and gets retried; a false result caused by cancellation
                                // ends the run.
                                if (shouldContinue)
                                    installFailPath.add(file);
                                else
                                {
                                    OnDownloadFail(ftp, listName, installedFilePath);
                                    ftp.disconnect();
                                    return;
                                }
                            }
                        }
                        // Each failed icon gets exactly one more attempt; files that fail again
                        // are only logged, and the run still completes.
                        if (installFailPath.size() > 0)
                        {
                            for (int i = 0; i < installFailPath.size(); i++) {
                                if (!shouldContinue) {
                                    OnDownloadFail(ftp, listName, installedFilePath);
                                    ftp.disconnect();
                                    return;
                                }
                                Pair<String,String> file = installFailPath.get(i);
                                mediaName = file.first;
                                String fileName = getFilePath() + File.separator + mediaName;
                                oneFileBytesRead = 0;
                                Log.i(Consts.TAG, "AppListController -> downloadList, start download file: " + mediaName);
                                if (DownloadFile(ftp, mediaName, fileName, buffer, intent,false)) {
                                    if (oneFileBytesRead > 0){
                                        Log.i(Consts.TAG, "AppListController -> downloadList, success for download file: " + mediaName);
                                        CompleteFileCount++;
                                        installedFilePath.add(fileName);
                                    }
                                    else
                                        Log.w(Consts.TAG, "download file: " + mediaName + " has downloaded zero size");
                                    Thread.sleep(100);
                                }
                            }
                        }

                        // Unity is notified only when the stored DSId, or MyBroadcastReceiver.DSId
                        // when none is stored, equals "generic". "update_list" sends an empty
                        // UpdateAppList; other commands first pass jsonObject to
                        // UpdateApplistIconPath and then send the JSON.
                        if (getSharedPreferences("DS_prefs", MODE_PRIVATE).getString("DSId", MyBroadcastReceiver.DSId).equals("generic")) {
                            if(intent.getStringExtra("command").equals("update_list")) {
                                UnitySender.SendMessageToUnity("AllObjectControl", "UpdateAppList", "", this);
                            }
                            else {
                                MyBroadcastReceiver.UpdateApplistIconPath(jsonObject,this);
                                UnitySender.SendMessageToUnity("AllObjectControl", "UpdateAppListIcon", jsonObject.toString(), this);
                            }
                        }

                        // Only a logout happens here; the finally block disconnects.
                        ftp.logout();
                        Log.i(Consts.TAG, "AppListController -> downloadList, download compelete");

                    }
                    else {
                        // When no icons are needed, the same Unity notification runs as after
                        // downloads.
                        Log.i(Consts.TAG, "AppListController -> downloadList, no icon need download");
                        if (getSharedPreferences("DS_prefs", MODE_PRIVATE).getString("DSId", MyBroadcastReceiver.DSId).equals("generic")) {
                            if(intent.getStringExtra("command").equals("update_list")) {
                                UnitySender.SendMessageToUnity("AllObjectControl", "UpdateAppList", "", this);
                            }
                            else {
                                MyBroadcastReceiver.UpdateApplistIconPath(jsonObject,this);
                                UnitySender.SendMessageToUnity("AllObjectControl", "UpdateAppListIcon", jsonObject.toString(), this);

                            }
                        }
                        ftp.logout();
                        if (ftp.isConnected()) {
                            ftp.disconnect();
                        }
                        return;
                    }
                }
                else {
                    Log.i(Consts.TAG, "AppListController -> downloadList, test read json: downloadFileList size:" + downloadFileList.size());
                    if (ftp.isConnected()) {
                        ftp.disconnect();
                    }
                    return;
                }
            }
            else
            {
                Log.i(Consts.TAG, "AppListController -> DownloadList, Cancel");
                ftp.logout();
            }
        } catch (JSONException | InterruptedException e) {
            Log.w(Consts.TAG, e);
            e.printStackTrace();
        } finally {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
            isHandling = false;
        }
    }

    /**
     * Merges the new list with an older one. New entries are kept, and an entry that lacks
     * "assetsquare" takes it from the old entry for the same package; packages found only in the
     * old list are dropped. Example: old [a with a1.png], new [a with no icon, b] gives [a with
     * a1.png, b]. The order follows HashMap iteration, not the server's order. On any exception it
     * logs, and the in-memory and stored lists stay as they were.
     */
    private void SetAPPListToLocal(HashMap<String, JSONObject> courseNameHash, SharedPreferences prefs, JSONObject oldJson){

        try {

            Log.d(Consts.TAG, "SetAPPListToLocal ");
            JSONArray oldJsonArray = oldJson.getJSONArray("apps");
            JSONArray newJsonArray = new JSONArray();

            // Step1 : get data from old
            for (int i = 0; i < oldJsonArray.length(); i++) {
                JSONObject tempOldPkgObject = oldJsonArray.getJSONObject(i);
                String tempOldPkgName = tempOldPkgObject.getString("packagename");
                Log.d(Consts.TAG, "SetAPPListToLocal pkg :" + tempOldPkgName);
                if (courseNameHash.containsKey(tempOldPkgName) ) {
                    if (tempOldPkgObject.has("assetsquare")) {
                        JSONObject tempNewPkgObject = courseNameHash.get(tempOldPkgName);
                        if (!tempNewPkgObject.has("assetsquare")){
                            tempNewPkgObject.put("assetsquare",tempOldPkgObject.getString("assetsquare"));
                            Log.d(Consts.TAG, "SetAPPListToLocal pkg :" + tempOldPkgName +"setOld");
                            courseNameHash.put(tempOldPkgName,tempNewPkgObject);
                        }
                    }
                }
            }

            Log.d(Consts.TAG, "SetAPPListToLocal putString");
            for (JSONObject jsonObjectTemp: courseNameHash.values() ) {
                newJsonArray.put(jsonObjectTemp);
            }

            JSONObject newJson = new JSONObject();
            newJson.put("apps", newJsonArray);
            Log.d(Consts.TAG, "SetAPPListToLocal putString: " + newJson.toString());
            // The merged list replaces the in-memory copy and the preferences copy together, so
            // both stay in step.
            MyBroadcastReceiver.currentAppListJson = newJson;
            prefs.edit().putString("app_list_json", newJson.toString()).apply();
        }
        catch (Exception e){
            Log.e(Consts.TAG, "SetAPPListToLocal: " + e.toString());
        }

    }

    /**
     * Any exception from the shared cleanup is caught and logged so the list update goes on.
     */
    private void DeleteUselessStatus(HashMap<String, JSONObject> courseNameHashMap){
        Log.d(Consts.TAG, "AppListController DeleteUselessStatus ");
        try{
            MyBroadcastReceiver.DeleteUselessStatus(courseNameHashMap,this);
        }
        catch (Exception e){
            Log.e(Consts.TAG, "DeleteUselessStatus" + e.toString());
        }
    }

    /**
     * Scans the list folder, which DownloadList has already created. It deletes every "content_"
     * file except currentDownloadId, and every "square" file whose package is not in the new list.
     * Each name is handled inside its own try, so one failure does not stop the scan.
     */
    private void DeleteOldJsonAndUselessIcon(String directoryPath, HashMap<String, JSONObject> courseNameHashMap)
    {
        Log.w(Consts.TAG,"DeleteOldJsonAndUselessIcon ");
        File f = new File(directoryPath);
        String[] pathnames  = f.list();
        for (int i = 0; i < pathnames.length; i++) {
            try {
                int index = pathnames[i].indexOf("content_");
                if (index == 0 && !pathnames[i].equals(currentDownloadId)) {
                    File deleteFile = new File( directoryPath + File.separator + pathnames[i]);
                    deleteFile.delete();
                    Log.w(Consts.TAG,"DeleteOldJsonAndUselessIcon DeleteOldJson: " + pathnames[i]);
                }
                else {
                    index = pathnames[i].indexOf("square");
                    if (index >= 0) {
                        // The package name is rebuilt from the "_" parts between index 2 and the
                        // last part. Example: "a_square_com_app_1.png" splits into [a, square,
                        // com, app, 1.png], which gives "com_app". A name with fewer than four
                        // parts leaves pkgName empty.
                        String[] fileNameSplit = pathnames[i].split("_");
                        String pkgName = "";
                        for (int j = 2; j < fileNameSplit.length - 1; j++) {
                            pkgName += fileNameSplit[j];
                            if (j != fileNameSplit.length - 2) {
                                pkgName += "_";
                            }
                        }
                        Log.w(Consts.TAG,"DeleteOldJsonAndUselessIcon: find pkg:" + pkgName);
                        if (!courseNameHashMap.containsKey(pkgName)) {
                            File deleteFile = new File( directoryPath + File.separator + pathnames[i]);
                            deleteFile.delete();
                            Log.w(Consts.TAG,"DeleteOldJsonAndUselessIcon DeleteUselessIcon:" + pathnames[i]);
                        }
                    }
                }
            }
            catch (Exception e){
                Log.e(Consts.TAG, "DeleteOldJsonAndUselessIcon: " + e.toString());
            }

        }

    }

    /**
     * Copies one server file to fileName and returns true once the stream is fully read. It
     * returns false when the path leaves the list folder, when the file is missing after the
     * checks, when no stream is obtained, on cancellation, or on any exception during the
     * transfer. The local file is opened, and so emptied, before the server is asked.
     */
    boolean DownloadFile(FTPClient ftp, String mediaName, String fileName, byte[] buffer, Intent intent, boolean isJson) throws IOException {
        Log.d(Consts.TAG, "AppListController -> DownloadFile");
        File downloadFile = new File(fileName);
        // Canonical paths resolve "..", so a server name such as "../x" cannot write outside the
        // folder.
        if (!isInsideFileFolder(downloadFile)) {
            Log.w(Consts.TAG, "download file: " + mediaName + " is outside of the list folder");
            return false;
        }
        FileOutputStream fos = null;
        InputStream input = null;
        try {
            Log.i(Consts.TAG, " try download file: " + mediaName);
            fos = new FileOutputStream(downloadFile);
            int try_count = 0;
            // Traced: listings at try_count 0 to 3 each fail and sleep 400 ms; the fifth failed
            // listing, at try_count 4, returns false. That makes five checks and about 1.6 s of
            // waiting.
            while (ftp.listFiles(mediaName).length <= 0)
            {
                Log.e(Consts.TAG, "AppListController -> DownloadFile, mediaName: " + mediaName + "is not exist on server");
                if (try_count > 3)
                {
                    Log.e(Consts.TAG,"try over 3 times, break");
                    return false;
                }
                try_count++;
                Thread.sleep(400);
            }
            input = ftp.retrieveFileStream(mediaName);

            try_count = 0;

            // Up to 16 more stream requests are made, each after a 200 ms sleep; the next pass
            // sleeps once more and returns false at try_count 16, about 3.4 s in all. Cancellation
            // also ends the wait.
            while (input == null)
            {
                Thread.sleep(200);
                if (try_count > 15) {
                    Log.w(Consts.TAG,"try over 15 times, break");
                    return false;
                }
                else if (!shouldContinue)
                    return false;

                Log.w(Consts.TAG,"inputStream is null try again");
                input = ftp.retrieveFileStream(mediaName);
                try_count++;
            }
            String firstHalf = "";
            String secondHalf = "";
            int count = 0;
            int bytesRead;
            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            while ((bytesRead = input.read(buffer)) != -1) {
                if (isJson) {
                    fos.write(buffer, 0, bytesRead);
                    // The bytes read so far are decoded whole, so a character split between two
                    // reads stays intact.
                    jsonBytes.write(buffer, 0, bytesRead);
                    // For a list read in n chunks this decodes n growing prefixes, and the last
                    // one is the whole file, which is what DownloadList parses.
                    currentDownloadJson = new String(jsonBytes.toByteArray(), StandardCharsets.UTF_8);

                    firstHalf = currentDownloadJson.substring(0,currentDownloadJson.length()/2);
                    secondHalf = currentDownloadJson.substring(currentDownloadJson.length()/2);
                    Log.i(Consts.TAG,"get output1: " + firstHalf);
                    Log.i(Consts.TAG,"get output2: " + secondHalf);
                }
                else
                    fos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                oneFileBytesRead += bytesRead;

                count++;
                // The counter passes 400 on the 401st read, so progress is logged about every 4 MB
                // with the 10 KB buffer.
                if (count > 400) {
                    count = 0;
                    Log.d(Consts.TAG, " downloaded byte: " + totalBytesRead);
                }
            }

            Log.i(Consts.TAG," download file: " + mediaName + " end");
            fos.close();
            input.close();
            input = null;

            // Reads the server's end-of-transfer reply, which must be consumed before the next FTP
            // command. A false result is only logged and the method still returns true.
            if (!ftp.completePendingCommand()) {
                Log.e(Consts.TAG," completePendingCommand: Error");
            }

            return true;
        } catch (Exception e) {
            Log.w(Consts.TAG,"download file: " + mediaName + "is fail");
            Log.w(Consts.TAG, e);
            if (input != null) {
                // The transfer's reply is read here too, so the next command gets its own reply.
                input.close();
                ftp.completePendingCommand();
            }
        } finally {
            // Runs on the early returns inside the try as well, so the local file is closed on
            // every path.
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
        return false;
    }

    /**
     * The separator appended to the base stops a sibling such as "AppListFile2/a" from passing the
     * prefix test; the folder itself does not pass either.
     */
    private boolean isInsideFileFolder(File file) throws IOException {
        String base = new File(getFilePath()).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Ends the session with a logout only; callers disconnect right after.
     */
    void OnDownloadFail(FTPClient ftp, String cid, ArrayList<String> deleteList) throws IOException {
        Log.w(Consts.TAG,"AppListController -> OnDownloadFail");
        ftp.logout();
    }

    /**
     * Appends (value of fileKey, value of packageKey) for each entry under ListKey that has
     * fileKey; entries without it are logged and skipped. A missing ListKey adds nothing, and an
     * entry missing packageKey throws JSONException.
     */
    void AddMediaFileList(JSONObject jsonObject, String ListKey, String fileKey, String packageKey) throws JSONException
    {
        Log.i(Consts.TAG, "AppListController -> AddMediaFileList");
        if( jsonObject.has(ListKey))
        {
            JSONArray array = jsonObject.getJSONArray(ListKey);
            for (int i = 0; i < array.length(); i++) {
                JSONObject pkgObject = array.getJSONObject(i);
                if (pkgObject.has(fileKey))
                {
                    String fileName = pkgObject.getString(fileKey);
                    String pkgName = pkgObject.getString(packageKey);
                    Log.i(Consts.TAG, "AppListController -> AddMediaFileList, add media file: " + fileName);
                    downloadFileList.add(new Pair(fileName, pkgName));
                }
                else
                    Log.w(Consts.TAG, "AppListController -> AddMediaFileList,  pkg: " + pkgObject.getString(packageKey) + " not have media file");
            }
        }
    }

    /**
     * Returns how many icons are already valid on disk. Each folder name containing "_square_" is
     * matched to the first pending package whose name and "_" begin right after the marker. An
     * exact, non-empty file is counted and removed from downloadFileList; an empty file or one
     * with a different name is deleted so that it is downloaded again.
     */
    int CheckMediaFileDownloadedCount(String filePath, String cid, String jsonName)
    {
        Log.i(Consts.TAG, "AppListController -> CheckMediaFileDownloadedCount");
        int DownloadedFileCount = 0;

        File f = new File(filePath);
        String[] pathnames  = f.list();

        String iconNameHead = "_square_";
        int iconNameHeadLen = iconNameHead.length();
        for (int i = 0; i < pathnames.length; i++) {
            int stringIndex = pathnames[i].indexOf(iconNameHead);
            if ( stringIndex >=0) {
                // A file matches a package only when the package name and "_" follow "_square_".
                // For example, "x_square_com.app_2.png" has the marker at 1, and "com.app_" is
                // found at 9 = 1 + 8; "com.ap" does not match it.
                for (int j = 0; j < downloadFileList.size(); j++) {
                    String newFilePackageName = downloadFileList.get(j).second;
                    int pkgNameIndex = pathnames[i].indexOf(newFilePackageName + "_", stringIndex + iconNameHeadLen);
                    if (pkgNameIndex == stringIndex + iconNameHeadLen) {
                        String newfileName = downloadFileList.get(j).first;
                        Log.d(Consts.TAG, "old file: " + pathnames[i]);
                        Log.d(Consts.TAG, "new file: " + newfileName);
                        File file  = new File(getFilePath() + File.separator + pathnames[i]);
                        if (newfileName.equals(pathnames[i])) {
                            if (CheckFileCorrect(file)) {
                                DownloadedFileCount++;
                                // Removing the entry here is fine while iterating because the
                                // break below ends the inner loop straight away.
                                downloadFileList.remove(j);
                            }
                            else{
                                file.delete();
                                Log.i(Consts.TAG,"AppListController -> CheckMediaFileDownloadedCount, delete error file: " + pathnames[i]);
                            }
                        }
                        else {
                            file.delete();
                            Log.d(Consts.TAG,"AppListController -> CheckMediaFileDownloadedCount, delete old file: " + pathnames[i]);
                        }
                        break;
                    }
                }
            }
        }
        return DownloadedFileCount;
    }

    /**
     * True only for an existing regular file longer than zero bytes; empty files count as
     * incomplete downloads.
     */
    boolean CheckFileCorrect(File file) {

        if (file.exists() && file.isFile()) {
            if (file.length() > 0L) {
                return true;
            }
            Log.i(Consts.TAG, "AppListController -> downloadWTC, has 0 size file: " + file.getName());

        } else {
            Log.i(Consts.TAG, "AppListController -> downloadWTC, file error or not exists: " + file.getName());
        }
        return false;
    }


    /**
     * The folder sits under the app's internal files directory, and every download path and
     * canonical-path check is based on it.
     */
    public String getFilePath() {
        return this.getFilesDir().getPath() + File.separator +"AppListFile";
    }

}
