/*
 * Runs queued intents one at a time on a worker thread. A "download" intent logs into an FTP
 * server and fetches a package JSON named from the package id and version. The service builds
 * media and model file lists from that JSON and drops files already on disk with non-zero size. It
 * downloads the rest into the app's files directory, retries failed files once and broadcasts
 * progress to one explicit receiver component. An "uninstall" intent removes a package through
 * Uninstaller and broadcasts success. The static shouldContinue flag is polled before and during
 * transfers, and instance fields carry counters, lists and the JSON text between downloadWTC and
 * DownloadWTCFile.
 */
package com.fenlanex.testaar;

import static com.fenlanex.testaar.Consts.TAG;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it hands each intent to onHandleIntent in turn on a single background
 * thread, so the instance fields below serve one package at a time and are reset at the start of
 * each download.
 */
public class WTCDownloader extends IntentService
{
    /**
     * The same id is used to create the channel and to build the foreground notification, so both
     * must match for the notification to post on API 26 and up.
     */
    public static final String CHANNEL_ID = "WTCForegroundServiceChannel";

    /**
     * These two names are fetched for every model and looked for again when a download resumes,
     * next to the two bundle names built from the model id.
     */
    static final String CatalogHash = "catalog.hash";
    static final String CatalogJson = "catalog.json";

    /**
     * Cleared in onDestroy together with isHandling.
     */
    public static boolean isRunning = false;
    public static Queue<Intent> questQueue = new LinkedList<>();
    /**
     * Set back to false on every exit from downloadWTC through its finally block, and in
     * onDestroy.
     */
    static boolean isHandling = false;
    /**
     * Volatile so that a write from another thread is seen by the worker loops. A false value
     * before login just logs out; a false value between files or while a stream is being opened
     * fails the package through OnDownloadFail, which uninstalls it.
     */
    public static volatile boolean shouldContinue = true;

    String currentDownloadId = "";
    /**
     * Filled by DownloadWTCFile only when its isTest argument is true, then parsed by downloadWTC
     * once that transfer returns.
     */
    String currentDownloadJson = "";
    /**
     * Rebuilt for each package: downloadFileList holds bare media file names, model3DFileList
     * holds four paths per model relative to the files directory, and model3DIdList holds the
     * model ids used to recognise folders on resume.
     */
    ArrayList<String> downloadFileList;
    ArrayList<String> model3DFileList;
    ArrayList<String> model3DIdList;
    /**
     * Summed over every file of one package and used only in the periodic log line.
     */
    long totalBytesRead = 0;
    /**
     * This field is separate from the isTest parameter of DownloadWTCFile; when true, downloadWTC
     * stops after parsing the JSON and downloads nothing else.
     */
    boolean isTest = false;
    /**
     * Time in whole seconds of the last timed progress tick; -1 turns timed progress off, and
     * downloadWTC sets it only when exactly one file is left to fetch.
     */
    long currentTimeStamp = -1;

    /**
     * Simulated progress for a lone remaining file, raised in steps of 1/16 while that file
     * streams.
     */
    float progressForOneFile = 0;

    /**
     * Reset before each file, so a successful transfer that leaves it at zero marks that file as
     * empty and sends it to a retry list.
     */
    long oneFileBytesRead = 0;

    public WTCDownloader()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("WTCDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "WTCDownloader -> onCreate, Thread: " + Thread.currentThread().getName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "WTCDownloader -> onStartCommand, Thread: " + Thread.currentThread().getName() + " , startId: " + startId);
        // On API 26 and up every start command recreates the channel and promotes the service to
        // the foreground with notification id 1 before the intent is queued.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            Log.i(TAG, "WTCDownloader -> onStartCommand, Create notification ");
            createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("WTC Foreground Service")
                    .setContentText("WTC downloadfile")
                    .build();
            // Reusing id 1 means repeated start commands update one notification rather than
            // adding new ones.
            startForeground(1, notification);
        }
        // The superclass queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every start command is allowed.
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.w(TAG, "WTCDownloader -> onDestroy, Thread: " + Thread.currentThread().getName());
        // Clears both static flags whenever the service ends, including when a download was cut
        // off part way.
        isRunning = false;
        isHandling = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        Log.i(TAG, "WTCDownloader -> onHandleIntent, Thread: " + Thread.currentThread().getName());
        // The "command" extra selects the action, and an intent with any other command value does
        // nothing.
        if (intent.getStringExtra("command").equals("download"))
        {
            String user = intent.getStringExtra("user");
            String pass = intent.getStringExtra("pass");
            String port = intent.getStringExtra("port");
            String cid = intent.getStringExtra("package");
            String ver = intent.getStringExtra("lastmodifieddate");
            String url = intent.getStringExtra("url");
            currentDownloadId = cid;

            try {
                // Integer.parseInt throws NumberFormatException for a non-numeric port; the
                // generic catch only logs it, so no progress or failure broadcast is sent for that
                // request.
                downloadWTC(url , Integer.parseInt(port), user, pass,"", cid, ver, intent);
            } catch (IOException ex) {
                Log.e(TAG, " " + ex);
            } catch (Exception e) {
                Log.e(TAG, " " + e);
            }
        }
        else if(intent.getStringExtra("command").equals("uninstall"))
        {
            String cid = intent.getStringExtra("package");
            // The package is deleted and then a success broadcast is sent carrying the same
            // package id.
            Uninstaller uninstaller = new Uninstaller();
            uninstaller.Uninstall(cid, getFilePath());
            SendUninstallSuccess(this, cid);
        }
    }

    private void SendUninstallSuccess(Context context, String cid)
    {
        // Setting an explicit component sends the broadcast only to that receiver class; send
        // errors are logged and not rethrown.
        Intent intent = new Intent("com.vivemedialab.WTC.UNINSTALL_SUCCESS");
        ComponentName componentName = new ComponentName("com.vivemedialab.minilauncher", "com.vivemedialab.minilauncher.PlayerReceiver");
        intent.setComponent(componentName);

        intent.putExtra("package", cid);
        try
        {
            context.sendBroadcast(intent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "SendUninstallSuccess: " + ex);
        }
    }

    /**
     * Progress values run from 0 to 1, with 1.0 meaning done and -0.01 sent by OnDownloadFail as
     * the failure end mark.
     */
    private void SendDownloadProgress(Context context, float progress, Intent oldIntent)
    {
        Log.d(TAG, "WTCDownloader SendDownloadProgress : " + progress);
        Intent intent = new Intent("com.vivemedialab.WTC.DOWNLOAD_PROGRESS");
        ComponentName componentName = new ComponentName("com.vivemedialab.minilauncher", "com.vivemedialab.minilauncher.PlayerReceiver");
        intent.setComponent(componentName);

        intent.putExtra("progress", progress);
        // Copies all extras of the request so the receiver can match the progress to its package.
        // Because this runs after putExtra, a "progress" extra in the request would replace the
        // value set above.
        intent.putExtras(oldIntent);
        try
        {
            context.sendBroadcast(intent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, " " + ex);
        }
    }

    /**
     * Flow: connect and log in, fetch the package JSON, build the file lists, subtract files
     * already on disk, download media and then models, then run one retry pass over each kind of
     * failure. Login failure throws IOException. JSON and interrupt errors are caught and logged
     * without a failure broadcast, and every path ends in the finally block.
     */
    public void downloadWTC(String url, int port, String username, String password, String remotePath, String cid, String ver, Intent intent) throws IOException
    {
        FTPClient ftp = new FTPClient();
        // Times are in milliseconds: 10 s to connect, and 20 s for socket reads on data and
        // control connections.
        ftp.setConnectTimeout(10000);
        ftp.setDataTimeout(20000);
        ftp.setDefaultTimeout(20000);
        // File names in the JSON are sent as UTF-8 on the control connection, so non-ASCII names
        // reach the server unchanged.
        ftp.setAutodetectUTF8(true);
        ftp.setCharset(StandardCharsets.UTF_8);
        ftp.setControlEncoding(StandardCharsets.UTF_8.name());

        try
        {
            ftp.connect(url, port);
            ftp.login(username, password);
            // Only a 2xx reply to the login counts as success. Any other reply disconnects and
            // throws "login fail!", which onHandleIntent logs.
            if (FTPReply.isPositiveCompletion(ftp.getReplyCode()))
            {
                // Binary mode keeps file bytes from being translated in transfer.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                Log.i(TAG, "WTCDownloader -> downloadWTC, Thread: " + Thread.currentThread().getName());
                // A cancel before anything starts only logs out: nothing is uninstalled and no
                // progress is broadcast.
                if (shouldContinue)
                {
                    File wtcDir = new File(getFilePath());
                    if (!wtcDir.exists())
                    {
                        // mkdir creates one level only, which is enough because the files
                        // directory is the target itself.
                        wtcDir.mkdir();
                    }

                    // One 10 KiB buffer is reused by every transfer of the package.
                    byte[] buffer = new byte[1024 * 10];

                    // first test json, then all resource
                    totalBytesRead = 0;
                    // These fields outlive a single intent, so they are cleared here before the
                    // JSON transfer uses them.
                    currentTimeStamp = -1;
                    progressForOneFile = 0;
                    currentDownloadJson = "";
                    // For example, cid "abc" and ver "20" give "WT_abc_20.json". It is fetched by
                    // bare name from the server's working directory and saved directly under the
                    // files directory.
                    String jsonName = "WT_" + cid + "_" + ver + ".json";
                    String jsonFilePath = getFilePath() + File.separator + jsonName;
                    // Passing true makes DownloadWTCFile collect the bytes into
                    // currentDownloadJson; a false result fails the package at the else branch
                    // further down.
                    boolean isTestOk = DownloadWTCFile(ftp ,jsonName, jsonFilePath, buffer, intent, true);

                    if (isTestOk)
                    {
                        downloadFileList = new ArrayList<String>();
                        model3DFileList = new ArrayList<String>();
                        model3DIdList = new ArrayList<String>();
                        // A malformed JSON throws JSONException, which the catch below only logs;
                        // nothing is uninstalled and no -0.01 is sent.
                        JSONObject rootJsonObj = new JSONObject(currentDownloadJson);
                        int totalCnt = 0;
                        // totalCnt is fixed from the full lists before the resume check removes
                        // anything, so files already on disk stay in the denominator. Three media
                        // entries plus one model give 3 + 4 = 7.
                        AddMediaFileList(rootJsonObj, "video360", cid);
                        AddMediaFileList(rootJsonObj, "video2d", cid);
                        AddMediaFileList(rootJsonObj, "image360", cid);
                        AddMediaFileList(rootJsonObj, "image2d", cid);
                        AddModel3DFileList(rootJsonObj, "model3d", cid);

                        totalCnt += downloadFileList.size() + model3DFileList.size();

                        int currentCount = 0;
                        String rootPath;

                        // recover, when the wtc were canceled or quit when download
                        if (!isTest)
                        {

                            // Both resume checks must run before the empty-list test and the
                            // download loops, because they remove entries for files already
                            // present and delete stale or empty ones.
                            Log.i(TAG, "WTCDownloader -> downloadWTC, check downloaded media");
                            // check downloaded file 
                            currentCount = CheckMediaFileDownloadedCount(getFilePath(), cid, jsonName);
                            // Models are stored under files/<cid>; this folder is also recorded in
                            // installedFilePath.
                            rootPath = getFilePath() + File.separator + cid; // package folder
                            currentCount += CheckModel3dFileDownloadedCount(rootPath, cid);
                        }
                        else
                        {
                            // Test mode stops once the lists are built; the finally block still
                            // runs after this return.
                            Log.i(TAG, "WTCDownloader -> downloadWTC, test read json: downloadFileList size:" + downloadFileList.size());
                            if (ftp.isConnected())
                            {
                                ftp.disconnect();
                            }
                            isHandling = false;
                            return;
                        }

                        // When every file is already present, 1.0 is sent at once and the session
                        // ends without any transfer.
                        if (downloadFileList.size() == 0 && model3DFileList.size() == 0)
                        {
                            Log.i(TAG, "WTCDownloader -> downloadWTC, no file need download");
                            SendDownloadProgress(this, 1.0f, intent);
                            ftp.logout();
                            if (ftp.isConnected()) 
                            {
                                ftp.disconnect(); 
                            }
                            isHandling = false;
                            return;
                        }

                        // For example, 2 of 7 files found on disk report 2/7, about 0.286, before
                        // any transfer starts.
                        if (currentCount > 0)
                        {
                            float progress = TransProgress(currentCount, totalCnt);
                            SendDownloadProgress(this, progress, intent);
                        }

                        ArrayList<String> installedFilePath = new ArrayList<>();
                        // The first pass only collects failures that were not caused by a cancel;
                        // each list then gets exactly one more attempt after both first passes.
                        ArrayList<String> installFailPath = new ArrayList<>();
                        ArrayList<String> modelFailPath = new ArrayList<>();

                        installedFilePath.add(jsonFilePath); // add root json
                        installedFilePath.add(rootPath); // add model root path

                        // With one file left, progress would otherwise not move until that file
                        // ends. With 7 files and 6 present, this starts at 6/7, about 0.857. One
                        // tick adds 0.0625 to make about 0.920, and because that is at or above
                        // 0.90 no further ticks are sent.
                        if (downloadFileList.size() + model3DFileList.size() == 1)
                        {
                            currentTimeStamp = System.currentTimeMillis() / 1000;
                            // Timed progress goes on from the count already sent, not from 0.
                            progressForOneFile = TransProgress(currentCount, totalCnt);
                        }
                        Log.i(TAG, "WTCDownloader -> downloadWTC, start downloaded media");
                        // For each media file: a cancel fails the whole package; a transfer with
                        // bytes is counted and reported; a zero-byte success or a failed transfer
                        // while still running goes to installFailPath; a failure after cancel
                        // fails the package.
                        for (int i = 0; i < downloadFileList.size(); i++)
                        {
                            if (shouldContinue) 
                            {
                                String mediaName = downloadFileList.get(i);
                                // Media files are fetched by bare name relative to the server's
                                // working directory and saved flat in the files directory.
                                String filePath = getFilePath() + File.separator + mediaName;
                                // Reset before each transfer so the zero-byte check below reflects
                                // this file alone.
                                oneFileBytesRead = 0;
                                Log.i(TAG, "WTCDownloader -> downloadWTC, start download file: " + mediaName);
                                boolean isSuccess = DownloadWTCFile(ftp ,mediaName, filePath, buffer, intent, false);
                                if (isSuccess)
                                {
                                    if (oneFileBytesRead > 0)
                                    {
                                        Log.i(TAG, "WTCDownloader -> downloadWTC, success for download file: " + mediaName);
                                        currentCount++;
                                        installedFilePath.add(filePath);
                                        float progress = TransProgress(currentCount, totalCnt);
                                        SendDownloadProgress(this, progress, intent);
                                    }
                                    else
                                    {
                                        Log.w(TAG, "download file: " + mediaName + " has downloaded zero size");
                                        installFailPath.add(mediaName);
                                    }

                                    // Pauses 100 ms between files. An InterruptedException leaves
                                    // through the catch below, without uninstalling the package or
                                    // sending -0.01.
                                    Thread.sleep(100);
                                }
                                else
                                {
                                    // shouldContinue is read again to tell a cancel, which ends
                                    // the package, from a transfer error, which is queued for
                                    // retry.
                                    if (shouldContinue) 
                                    {
                                        installFailPath.add(mediaName);
                                    }
                                    else
                                    {
                                        OnDownloadFail(ftp, cid, intent);
                                        if (ftp.isConnected()) 
                                        {
                                            ftp.disconnect(); 
                                        }
                                        isHandling = false;
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                OnDownloadFail(ftp, cid, intent);
                                if (ftp.isConnected()) 
                                {
                                    ftp.disconnect(); 
                                }
                                isHandling = false;
                                return;
                            }
                        }

                        // Same rules as the media loop, except that a local folder that cannot be
                        // made or a remote folder that cannot be entered fails the package at once
                        // instead of being retried.
                        for (int i = 0; i < model3DFileList.size(); i++)
                        {
                            if (shouldContinue) 
                            {
                                String mediaName = model3DFileList.get(i);
                                // For "abc/m1/Android/catalog.json" this gives fileName
                                // "catalog.json" and dirPath "/abc/m1/Android", which is used both
                                // as the server's absolute folder and as the local subfolder.
                                String fileName = mediaName.substring(mediaName.lastIndexOf(File.separator) + 1);
                                String dirPath = File.separator + mediaName.substring(0, mediaName.lastIndexOf(File.separator));
                                String filePath = getFilePath() + File.separator + mediaName;
                                Log.i(TAG, "WTCDownloader -> downloadWTC, start download file: " + fileName);
                                // isInsideFilePath rejects a folder that resolves outside the
                                // files directory, for example when a mediaId from the JSON
                                // contains "..", and such a path fails the package.
                                File modelFileDir = new File(getFilePath() + dirPath);
                                if (!modelFileDir.exists())
                                {
                                    if (!isInsideFilePath(modelFileDir) || !modelFileDir.mkdirs())
                                    {
                                        Log.e(TAG, "make dir error : " + dirPath);
                                        OnDownloadFail(ftp, cid, intent);
                                        if (ftp.isConnected())
                                        {
                                            ftp.disconnect();
                                        }
                                        isHandling = false;
                                        return;
                                    }
                                }
                                Log.i(TAG, "WTCDownloader -> downloadWTC, changeWorkingDirectory: " + dirPath);
                                // The bare fileName is then resolved against this remote folder,
                                // while filePath gives the full local destination.
                                if (ftp.changeWorkingDirectory(dirPath))
                                {
                                    oneFileBytesRead = 0;
                                    boolean isSuccess = DownloadWTCFile(ftp ,fileName, filePath, buffer, intent, false);
                                    if (isSuccess)
                                    {
                                        if (oneFileBytesRead > 0)
                                        {
                                            Log.i(TAG, "WTCDownloader -> downloadWTC, success for download file: " + mediaName);
                                            currentCount++;
                                            float progress = TransProgress(currentCount, totalCnt);
                                            SendDownloadProgress(this, progress, intent);
                                        }
                                        else
                                        {
                                            Log.w(TAG, "download file: " + mediaName + " has downloaded zero size");
                                            modelFailPath.add(mediaName);
                                        }
                                        
                                        Thread.sleep(100);
                                    }
                                    else
                                    {
                                        if (shouldContinue)
                                        {
                                            modelFailPath.add(mediaName);
                                        }
                                        else
                                        {
                                            OnDownloadFail(ftp, cid, intent);
                                            if (ftp.isConnected())
                                            {
                                                ftp.disconnect();
                                            }
                                            isHandling = false;
                                            return;
                                        }
                                    }
                                }
                                else
                                {
                                    Log.e(TAG, "Model Path Not find : " + dirPath);
                                    OnDownloadFail(ftp, cid, intent);
                                    if (ftp.isConnected())
                                    {
                                        ftp.disconnect();
                                    }
                                    isHandling = false;
                                    return;
                                }
                            }
                            else
                            {
                                OnDownloadFail(ftp, cid, intent);
                                if (ftp.isConnected())
                                {
                                    ftp.disconnect();
                                }
                                isHandling = false;
                                return;
                            }
                        }

                        // Returns the server to its root folder because the media retry below
                        // fetches bare names, and the model loop has left the working directory at
                        // the last model's folder.
                        ftp.changeWorkingDirectory(File.separator);
                        // On the retry pass a zero-byte result is only logged and the file stays
                        // missing. A failed transfer now fails the whole package even when it was
                        // not cancelled.
                        if (installFailPath.size() > 0)
                        {
                            for (int i = 0; i < installFailPath.size(); i++)
                            {
                                if (shouldContinue)
                                {
                                    String mediaName = installFailPath.get(i);
                                    String filePath = getFilePath() + File.separator + mediaName;
                                    oneFileBytesRead = 0;
                                    Log.i(TAG, "WTCDownloader -> downloadWTC, start download file: " + mediaName);
                                    boolean isSuccess = DownloadWTCFile(ftp ,mediaName, filePath, buffer, intent, false);
                                    if (isSuccess)
                                    {
                                        if (oneFileBytesRead > 0)
                                        {
                                            Log.i(TAG, "WTCDownloader -> downloadWTC, success for download file: " + mediaName);
                                            currentCount++;
                                            installedFilePath.add(filePath);
                                            float progress = TransProgress(currentCount, totalCnt);
                                            SendDownloadProgress(this, progress, intent);
                                        }
                                        else
                                        {
                                            Log.w(TAG, "download file: " + mediaName + " has downloaded zero size");
                                        }
                                        Thread.sleep(100);
                                    }
                                    else
                                    {
                                        OnDownloadFail(ftp, cid, intent);
                                        ftp.logout();
                                        if (ftp.isConnected())
                                        {
                                            ftp.disconnect();
                                        }
                                        isHandling = false;
                                        return;
                                    }
                                }
                                else
                                {
                                    OnDownloadFail(ftp, cid, intent);
                                    if (ftp.isConnected())
                                    {
                                        ftp.disconnect();
                                    }
                                    isHandling = false;
                                    return;
                                }
                            }
                        }

                        // Model retry follows the model loop's folder handling, but a failed
                        // transfer ends the package instead of being queued again.
                        if (modelFailPath.size() > 0)
                        {
                            for (int i = 0; i < modelFailPath.size(); i++)
                            {
                                if (shouldContinue)
                                {
                                    String mediaName = modelFailPath.get(i);
                                    String fileName = mediaName.substring(mediaName.lastIndexOf(File.separator) + 1);
                                    String dirPath = File.separator + mediaName.substring(0, mediaName.lastIndexOf(File.separator));
                                    String filePath = getFilePath() + File.separator + mediaName;
                                    Log.i(TAG, "WTCDownloader -> downloadWTC, start download file: " + fileName);
                                    File modelFileDir = new File(getFilePath() + dirPath);
                                    if (!modelFileDir.exists()) {
                                        if (!isInsideFilePath(modelFileDir) || !modelFileDir.mkdirs())
                                        {
                                            Log.e(TAG, "make dir error : " + dirPath);
                                            OnDownloadFail(ftp, cid, intent);
                                            if (ftp.isConnected())
                                            {
                                                ftp.disconnect();
                                            }
                                            isHandling = false;
                                            return;
                                        }
                                    }
                                    Log.i(TAG, "WTCDownloader -> downloadWTC, changeWorkingDirectory: " + dirPath);
                                    if (ftp.changeWorkingDirectory(dirPath))
                                    {
                                        oneFileBytesRead = 0;
                                        boolean isSuccess = DownloadWTCFile(ftp ,fileName, filePath, buffer, intent, false);
                                        if (isSuccess)
                                        {
                                            if (oneFileBytesRead > 0)
                                            {
                                                Log.i(TAG, "WTCDownloader -> downloadWTC, success for download file: " + mediaName);
                                                currentCount++;
                                                float progress = TransProgress(currentCount, totalCnt);
                                                SendDownloadProgress(this, progress, intent);
                                            }
                                            else
                                            {
                                                Log.w(TAG, "download file: " + mediaName + " has downloaded zero size");
                                            }
    
                                            Thread.sleep(100);
                                        }
                                        else
                                        {
                                            OnDownloadFail(ftp, cid, intent);
                                            if (ftp.isConnected())
                                            {
                                                ftp.disconnect();
                                            }
                                            isHandling = false;
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        Log.e(TAG, "Model Path Not find : " + dirPath);
                                        OnDownloadFail(ftp, cid, intent);
                                        if (ftp.isConnected())
                                        {
                                            ftp.disconnect();
                                        }
                                        isHandling = false;
                                        return;
                                    }
                                }
                                else
                                {
                                    OnDownloadFail(ftp, cid, intent);
                                    if (ftp.isConnected())
                                    {
                                        ftp.disconnect();
                                    }
                                    isHandling = false;
                                    return;
                                }
                            }
                        }

                        // The last progress sent in the loops is 1.0 only when every counted file
                        // arrived; files left at zero bytes keep it below 1.
                        ftp.logout();
                        Log.i(TAG, "WTCDownloader -> downloadWTC, download compelete");
                    }
                    else
                    {
                        OnDownloadFail(ftp, cid, intent);
                        if (ftp.isConnected())
                        {
                            ftp.disconnect();
                        }
                        isHandling = false;
                        return;
                    }
                }
                else
                {
                    Log.i(TAG, "WTCDownloader -> downloadWTC, Cancel");
                    ftp.logout();
                    if (ftp.isConnected())
                    {
                        ftp.disconnect();
                    }
                    isHandling = false;
                    return;
                }
            }
            else
            {
                // Disconnects before throwing; the finally block's isConnected check then skips a
                // second disconnect.
                ftp.disconnect();
                throw new IOException("login fail!");
            }

        } 
        catch (JSONException ex)
        {
            // Interrupted sleeps and malformed JSON end the package here with only a log, while
            // the finally block still closes the connection.
            Log.w(TAG, ex);
            ex.printStackTrace();
        }
        catch (InterruptedException ex)
        {
            Log.w(TAG, ex);
            ex.printStackTrace();
        } 
        finally
        {
            // Runs after every return above as well, so the isConnected check turns the repeated
            // disconnect into a no-op once a branch has already disconnected.
            if (ftp.isConnected()) 
            {
                ftp.disconnect(); 
            }
            isHandling = false;
        }
    }

    /**
     * Returns true once the remote stream has been read to its end, even if completePendingCommand
     * then reports an error. Returns false for a path outside the files directory, a stream that
     * never opens, a cancel while waiting, or any exception. The local file is created or
     * truncated before the stream opens, so a false result can leave an empty or partial file
     * behind.
     */
    boolean DownloadWTCFile(FTPClient ftp, String mediaName, String filePath, byte[] buffer, Intent intent, boolean isTest) throws IOException
    {
        File downloadFile = new File(filePath);
        // The check runs before the FileOutputStream is created, so nothing is written outside the
        // files directory.
        if (!isInsideFilePath(downloadFile))
        {
            Log.w(TAG, "download file: " + mediaName + " is outside of file path");
            return false;
        }
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try
        {
            Log.i(TAG, " try download file: " + mediaName);
            outputStream = new FileOutputStream(downloadFile);
            // retrieveFileStream returns null when the data connection cannot be opened or the
            // server refuses the transfer.
            inputStream = ftp.retrieveFileStream(mediaName);

            int tryTime = 0;
            // Each retry is preceded by a 200 ms sleep. tryTime goes from 0 to 15 across 16
            // retries; on the 17th pass it is 16 and the method gives up, after 17 sleeps, about
            // 3.4 s in total.
            while(inputStream == null)
            {
                Thread.sleep(200);
                if (tryTime > 15)
                {
                    Log.w(TAG, "try over 15 times, break");
                    return false;
                }

                if (!shouldContinue)
                {
                    return false;
                }

                Log.w(TAG, "inputStream is null try again");
                inputStream = ftp.retrieveFileStream(mediaName);
                tryTime++;
            }

            int bytesRead = -1;
            int count = 0;
            ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
                if (isTest)
                {
                    // Only the package JSON is read with isTest set. Its bytes are gathered and
                    // decoded whole, so a character split between two reads stays intact, and
                    // downloadWTC can parse the text once the transfer ends.
                    jsonBytes.write(buffer, 0, bytesRead);
                    currentDownloadJson = new String(jsonBytes.toByteArray(), StandardCharsets.UTF_8);
                    String firstHalf = currentDownloadJson.substring(0, currentDownloadJson.length() / 2);
                    String secondHalf = currentDownloadJson.substring(currentDownloadJson.length() / 2);
                    
                    Log.i(TAG, "get output1: " + firstHalf);
                    Log.i(TAG, "get output2: " + secondHalf);
                }
                totalBytesRead += bytesRead;
                oneFileBytesRead += bytesRead;
                // Every 401 reads the counter resets and the timer is checked. Reads can be
                // shorter than the buffer, so the number of bytes between checks varies up to
                // about 4 MB.
                count++;
                if (count > 400)
                {
                    count = 0;
                    Log.d(TAG, " downloaded byte: " + totalBytesRead);
                    if (currentTimeStamp != -1)
                    {
                        long currentTime = System.currentTimeMillis() / 1000;
                        // Timestamps are whole seconds, so at most one tick is sent per two
                        // seconds, and only while currentTimeStamp is not -1.
                        if (currentTime - currentTimeStamp >= 2)
                        {
                            currentTimeStamp = currentTime;
                            if (progressForOneFile < 0.90)
                            {
                                progressForOneFile += 1.0f / 16.0f;
                            }
                            else
                            {
                                // Once the simulated progress reaches 0.90 the tick is skipped, so
                                // it stops below 0.9625. It grows by 1/16 per tick from the count
                                // progress already sent; from 0, 15 additions are needed to pass
                                // 0.90, which takes at least 30 seconds.
                                continue;
                            }
                            // Only reached when the tick added 1/16, because the else branch skips
                            // to the next read.
                            SendDownloadProgress(this, progressForOneFile, intent);
                        } 
                    }
                }
            }

            Log.i(TAG, " download file: " + mediaName + " end");

            // With commons-net the stream from retrieveFileStream must be closed before
            // completePendingCommand reads the transfer's final reply.
            inputStream.close();
            inputStream = null;

            // A false result is only logged; the caller judges success by oneFileBytesRead
            // instead.
            boolean isSuccess = ftp.completePendingCommand();
            if (!isSuccess)
            {
                Log.e(TAG, " completePendingCommand: Error");
            }
        }
        catch (SocketTimeoutException ex)
        {
            // A data read that exceeds the 20 s data timeout ends the transfer here, and the file
            // counts as failed.
            Log.w(TAG, "download file: " + mediaName + "is fail from timeout");
            Log.w(TAG, ex);
            if (inputStream != null)
            {
                // The transfer's reply is read here too, so the next command gets its own reply.
                inputStream.close();
                ftp.completePendingCommand();
            }
            return false;
        }
        catch (Exception ex)
        {
            Log.w(TAG, "download file: " + mediaName + "is fail");
            Log.w(TAG, ex);
            if (inputStream != null)
            {
                // The transfer's reply is read here too, so the next command gets its own reply.
                inputStream.close();
                ftp.completePendingCommand();
            }
            return false;
        }
        finally
        {
            // Also runs on the early returns inside the try block, so the created output file is
            // always closed, even when it stays empty.
            if (outputStream != null)
            {
                outputStream.flush();
                outputStream.close();
            }
        }
        return true;
    }

    /**
     * Steps run in this order: uninstall, log out, then send -0.01. An IOException from logout
     * leaves the method before the broadcast and propagates up to onHandleIntent.
     */
    void OnDownloadFail(FTPClient ftp, String cid, Intent intent) throws IOException
    {
        Uninstaller uninstaller = new Uninstaller();
        uninstaller.Uninstall(cid, getFilePath());
        // Every caller checks isConnected and disconnects after this returns.
        ftp.logout();
        SendDownloadProgress(this, -0.01f, intent); // to end
    }

    // add media main file to download array
    void AddMediaFileList(JSONObject rootJsonObj, String type, String cid) throws JSONException
    {
        // A missing type key adds nothing. Each element must have a string "mediaId", or a
        // JSONException aborts the package; cid "abc" with mediaId "7" gives
        // "WT_abc_7_original.wtas".
        if (rootJsonObj.has(type))
        {
            JSONArray mediaArr = rootJsonObj.getJSONArray(type);
            for (int k = 0; k < mediaArr.length(); k++)
            {
                JSONObject mediaInfo = mediaArr.getJSONObject(k);
                String fileName = "WT_" + cid + "_" + mediaInfo.getString("mediaId") + "_original" + ".wtas";
                Log.i(TAG, "WTCDownloader -> AddMediaFileList, add media file: " + fileName);
                downloadFileList.add(fileName);
            }
        }
    }

    /**
     * Records each model id and appends four paths per model in the order assets bundle, shader
     * bundle, catalog.hash, catalog.json.
     */
    void AddModel3DFileList(JSONObject rootJsonObj, String type, String cid) throws JSONException
    {
        if (rootJsonObj.has(type))
        {
            JSONArray mediaArr = rootJsonObj.getJSONArray(type);
            for (int k = 0; k < mediaArr.length(); k++)
            {
                JSONObject mediaInfo = mediaArr.getJSONObject(k);
                String modelMediaId = mediaInfo.getString("mediaId");
                model3DIdList.add(modelMediaId);
                Log.i(TAG, "WTCDownloader -> AddMediaFileList, add modelKey: " + modelMediaId);

                // For cid "abc" and mediaId "m1" the base is "abc/m1/Android/", which
                // CheckModel3dFileDownloadedCount rebuilds exactly so that its removals match
                // these entries.
                String modelBasicPath = cid + File.separator + modelMediaId + File.separator + "Android" + File.separator;
                String catalogHashFilePath = modelBasicPath + CatalogHash;
                String catalogJsonFilePath = modelBasicPath + CatalogJson;
                String assetsFilePath = modelBasicPath + GetAssetsBundle(modelMediaId);
                String shaderFilePath = modelBasicPath + GetUnityBuiltInShadersBundle(modelMediaId);

                model3DFileList.add(assetsFilePath);
                model3DFileList.add(shaderFilePath);
                model3DFileList.add(catalogHashFilePath);
                model3DFileList.add(catalogJsonFilePath);
            }
        }
    }

    /**
     * This scans the files directory for names starting with "WT_<cid>_". A listed file that is
     * non-empty is counted and dropped from the list. A listed file that is empty is deleted and
     * stays listed. The JSON of this version is kept, and every other match, such as an older
     * version's JSON, is deleted.
     */
    int CheckMediaFileDownloadedCount(String rootPath, String cid, String jsonName)
    {
        int DownloadedFileCount = 0;
        File f = new File(rootPath);
        String[] pathnames = f.list();
        String fileNameHead = "WT_" + cid + "_";
        
        for (int i = 0; i < pathnames.length; i++)
        {
            // An index of 0 means the name starts with the prefix; the trailing underscore keeps
            // cid "ab" from matching files of "abc".
            int headIndex = pathnames[i].indexOf(fileNameHead);
            if (headIndex == 0)
            {
                Log.d(TAG, "old file: " + pathnames[i]);
                // Removing from downloadFileList here is allowed because the loop walks the
                // directory listing, not the list itself.
                int index = downloadFileList.indexOf(pathnames[i]);
                if (index >= 0)
                {
                    File checkF = new File(getFilePath() + File.separator + pathnames[i]);
                    if (CheckFileCorrect(checkF))
                    {
                        DownloadedFileCount++;
                        downloadFileList.remove(index);
                    }
                    else
                    {
                        // The entry stays in downloadFileList, so the deleted file is downloaded
                        // again.
                        checkF.delete();
                        Log.i(TAG, "WTCDownloader -> downloadWTC, delete error file: " + pathnames[i]);
                    }
                }
                else if(pathnames[i].equals(jsonName))
                {
                    // keep the json of this version
                }
                else
                {
                    File deleteFile = new File(getFilePath() + File.separator + pathnames[i]);
                    deleteFile.delete();
                    Log.i(TAG, "WTCDownloader -> downloadWTC, delete old file: " + pathnames[i]);
                }
            }
        }
        return DownloadedFileCount;
    }

    /**
     * Returns how many model files already on disk are non-empty and removes each of them from
     * model3DFileList. A missing package folder is created. A folder with no models listed is
     * deleted, which with File.delete succeeds only when it is empty. An entry whose name is not a
     * listed model id is deleted.
     */
    int CheckModel3dFileDownloadedCount(String rootPath, String cid)
    {
        int DownloadedFileCount = 0;
        File rootFile = new File(rootPath);
        if (!isInsideFilePath(rootFile))
        {
            Log.w(TAG, "cid: " + cid + " model dir is outside of file path");
            return DownloadedFileCount;
        }
        if (!rootFile.exists())
        {
            // not exist package floder, create one
            Log.d(TAG, "cid: " + cid + "didn't have model dir");
            rootFile.mkdirs();
        }
        else
        {
            if (model3DIdList.size() > 0)
            {
                String[] modelPathNames = rootFile.list();
                for (int i = 0; i < modelPathNames.length; i++)
                {
                    // media id folder
                    Log.d(TAG, "old file: " + modelPathNames[i]);
                    int index = model3DIdList.indexOf(modelPathNames[i]);
                    File checkFile = new File(rootPath + File.separator + modelPathNames[i]);
                    if (index >= 0)
                    {
                        String modelId = modelPathNames[i];
                        String distFolder = rootPath + File.separator + modelId + File.separator + "Android" + File.separator;
                        // This must match the relative form built in AddModel3DFileList, such as
                        // "abc/m1/Android/", or the removal below finds nothing.
                        String originPath = cid + File.separator + modelPathNames[i] + File.separator + "Android" + File.separator;
                        String[] checkFileName = new String[]{GetAssetsBundle(modelId), GetUnityBuiltInShadersBundle(modelId), CatalogHash, CatalogJson};
                        boolean hasCheckFile = false;
                        for (int index2 = 0; index2 < checkFileName.length; index2++)
                        {
                            File checkModelFile = new File(distFolder + checkFileName[index2]);
                            if (CheckFileCorrect(checkModelFile))
                            {
                                DownloadedFileCount++;
                                // With a String argument this is List.remove(Object), removing the
                                // first equal entry rather than an index.
                                model3DFileList.remove(originPath + checkFileName[index2]);
                                hasCheckFile = true;
                            }
                            else
                            {
                                Log.i(TAG, "WTCDownloader -> downloadWTC, delete dir has error file: " + modelPathNames[i]);
                                checkModelFile.delete();
                            }
                        }

                        // File.delete on a directory succeeds only when it is empty, so this
                        // removes the model folder only if nothing remains inside it.
                        if (!hasCheckFile)
                        {
                            // have no model file, delete dir
                            checkFile.delete();
                        }
                    }
                    else
                    {
                        // Unlisted entries are removed the same way: files always, folders only
                        // when empty.
                        checkFile.delete();
                        Log.i(TAG, "WTCDownloader -> downloadWTC, delete old file: " + modelPathNames[i]);
                    }
                }
            }
            else
            {
                // No models are listed in the JSON, so the package folder is removed if it is
                // empty.
                rootFile.delete();
            }
        }

        return DownloadedFileCount;
    }

    /**
     * Counts as present only an existing regular file with a length above zero, so empty leftovers
     * from failed transfers are fetched again.
     */
    boolean CheckFileCorrect(File file)
    {
        if (file.exists() && file.isFile())
        {
            if (file.length() > 0)
            {
                return true;
            }
            else
            {
                Log.i(TAG, "WTCDownloader -> downloadWTC, has 0 size file: " + file.getName());
            }
        }
        else
        {
            Log.i(TAG, "WTCDownloader -> downloadWTC, file error or not exists: " + file.getName());
        }
        return false;
    }

    String GetAssetsBundle(String Key)
    {
        // "m1" gives "assets_all_m1.bundle"; the same name is used when building the list and when
        // checking on resume.
        return "assets_all_" + Key + ".bundle";
    }

    String GetUnityBuiltInShadersBundle(String Key)
    {
        return "unitybuiltinshaders_" + Key + ".bundle";
    }

    /**
     * Equal counts return exactly 1, which also covers 0 of 0 and so avoids a NaN from 0/0.
     * Otherwise 3 of 7 gives about 0.429.
     */
    float TransProgress(int cur, int total)
    {
        float progress = 0;
        if (cur == total) 
        {
            progress = 1;
        }
        else
        {
            progress = (float)cur / total;
        }
        return progress;
    }

    public String getFilePath()
    {
        // Every local path in this class is built from the app's private files directory.
        return getFilesDir().getPath();
    }

    /**
     * Returns true only when the file's canonical path is the files directory itself or lies below
     * it; an IOException while resolving returns false.
     */
    private boolean isInsideFilePath(File file)
    {
        try
        {
            String base = new File(getFilePath()).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. The added separator rejects a
            // sibling such as "/x/files2/a" when the base is "/x/files".
            return target.equals(base) || target.startsWith(base + File.separator);
        }
        catch (IOException ex)
        {
            Log.w(TAG, ex);
            return false;
        }
    }
}
