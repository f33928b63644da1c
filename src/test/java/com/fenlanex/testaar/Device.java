/*
 * Tests call reset first. broadcast runs the main looper, so the manifest receiver has finished
 * with the intent when it returns. broadcastAndRun also creates each requested service, runs its
 * worker looper and destroys it. Results are read back through prefs, unity, sentToLauncher and
 * logged. All state lives in Robolectric's application and in static fields, so nothing is
 * constructed.
 */
package com.fenlanex.testaar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and Unity's part in the tests: broadcasts reach the receiver through the
 * manifest, the services it starts run as Android runs them, and Unity's activity is set.
 */
final class Device {
    private Device() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state survives from test to test; this puts back what a new process starts with. */
    static void reset() {
        MyBroadcastReceiver.stateExtra = "notConnect";
        MyBroadcastReceiver.numberExtra = "-1";
        MyBroadcastReceiver.IS_USER_PRESENT = false;
        MyBroadcastReceiver.ActionNumber = "0";
        MyBroadcastReceiver.slideId = "";
        MyBroadcastReceiver.contentId = "";
        MyBroadcastReceiver.contentVersion = "";
        MyBroadcastReceiver.DSId = "generic";
        MyBroadcastReceiver.timeStamp = 0;
        MyBroadcastReceiver.mode = "control";
        MyBroadcastReceiver.appListStatusJson = null;
        MyBroadcastReceiver.currentAppListJson = null;
        MyBroadcastReceiver.appListJsonCount = 0L;
        MyBroadcastReceiver.appListDisplayJsonString = "";
        MyBroadcastReceiver.kioskPass = "";
        // The download flags go back to true, so a cancel in one test cannot stop the next test's
        // downloads.
        WTCDownloader.shouldContinue = true;
        AppListController.shouldContinue = true;
        AppListController.currentDownloadId = "";
        // A set-up plain activity stands in for Unity's. Tests that set it to null play Unity not
        // running.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A started FTP server on loopback, at a free port, serving fileSystem from "/" to user, password "secret". */
    static FakeFtpServer ftpServer(UnixFakeFileSystem fileSystem, String user) {
        // Adds the root directory, so the account's home "/" exists in the fake file system.
        fileSystem.add(new DirectoryEntry("/"));
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 lets the system choose a free port. getServerControlPort gives the real one after
        // start.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount(user, "secret", "/"));
        server.setFileSystem(fileSystem);
        server.start();
        return server;
    }

    static String prefs(String key) {
        // Returns null when the key was never stored, which tests use to show nothing was written.
        return app().getSharedPreferences("DS_prefs", Context.MODE_PRIVATE).getString(key, null);
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intent(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come as key and value pairs, all Strings. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Creates and starts each service that was asked for; their work runs on their own threads. */
    static List<ServiceController<? extends Service>> startServices() throws ClassNotFoundException {
        List<ServiceController<? extends Service>> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every request gets a new instance started with id 1, so two requests for one class
            // give two services.
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        return started;
    }

    static void finish(List<ServiceController<? extends Service>> services) {
        for (ServiceController<? extends Service> service : services) {
            // Reads the worker looper by reflection from mServiceLooper. Its queued work runs
            // first, then whatever it posted to the main looper, then the service is destroyed.
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
    }

    static void broadcastAndRun(Intent intent) throws ClassNotFoundException {
        broadcast(intent);
        // Runs one broadcast and every service it started to completion.
        finish(startServices());
    }

    /** The messages that reached Unity, as "Object.Method(text)". */
    static List<String> unity() {
        // In log order, so tests read the latest message with get(size - 1).
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static List<Intent> sentToLauncher() {
        // Only intents addressed by component to the launcher package count. Implicit broadcasts
        // are left out.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getPackageName().equals("com.vivemedialab.minilauncher"))
                .collect(Collectors.toList());
    }

    static boolean logged(String text) {
        // Substring match over every line logged under the app's tag so far.
        return ShadowLog.getLogsForTag(Consts.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }
}
