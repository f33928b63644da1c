/*
 * Tests the app-list commands against a fake FTP server. Each test broadcasts APP_LIST_COMMAND
 * with a command extra and connection extras, and Device runs the service that this starts. The
 * test then checks the AppListFile folder, DS_prefs, the receiver's getters and the Unity
 * messages. setUp resets static state and serves a list and two icons. tearDown stops the server
 * so the next test starts its own.
 */
package com.fenlanex.testaar;

import static com.fenlanex.testaar.Device.broadcast;
import static com.fenlanex.testaar.Device.broadcastAndRun;
import static com.fenlanex.testaar.Device.intent;
import static com.fenlanex.testaar.Device.prefs;
import static com.fenlanex.testaar.Device.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    /**
     * com.a names its icon with version 2, while com.b names none. Between them the tests cover
     * both cases.
     */
    static final String LIST = "{\"apps\":[{\"packagename\":\"com.a\",\"assetsquare\":\"app_square_com.a_2.png\"},{\"packagename\":\"com.b\"}]}";

    FakeFtpServer server;
    UnixFakeFileSystem fileSystem;
    /**
     * The folder under the files dir where the service is expected to keep lists and icons.
     */
    File folder;

    @Before
    public void setUp() {
        Device.reset();
        folder = new File(Device.app().getFilesDir(), "AppListFile");
        fileSystem = new UnixFakeFileSystem();
        // Started on a free port, which command reads back.
        server = Device.ftpServer(fileSystem, "cms");
        fileSystem.add(new FileEntry("/content_2.json", LIST));
        fileSystem.add(new FileEntry("/app_square_com.a_2.png", "icon a"));
        fileSystem.add(new FileEntry("/app_square_com.b_1.png", "icon b"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends the port as a String. The icon test sends it as an int instead.
     */
    Intent command(String command, String... extras) {
        Intent intent = intent(Consts.APP_LIST_COMMAND, extras);
        return intent.putExtra("command", command).putExtra("url", "127.0.0.1").putExtra("user", "cms").putExtra("pass", "secret")
                .putExtra("port", String.valueOf(server.getServerControlPort()));
    }

    void write(String name, String content) throws Exception {
        // Creates the folder, so tests can seed files before any command has run.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), content.getBytes());
    }

    @Test
    public void updateListByNameFetchesTheListAndIconsAndReplacesTheOldOnes() throws Exception {
        // Seeds an old list, an icon for an app that will be gone, and an older icon for com.a.
        // com.gone also gets a status, which the new list must drop.
        write("content_1.json", "{\"apps\":[]}");
        write("app_square_com.gone_1.png", "stale");
        write("app_square_com.a_1.png", "outdated");
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_status",
                "json", "{\"apps\":[{\"packagename\":\"com.a\",\"status\":\"new\"},{\"packagename\":\"com.gone\",\"status\":\"new\"}]}"));

        // com.b gets no icon because the list names none for it, even though the server has one.
        broadcastAndRun(command("update_list", "name", "content_2.json"));

        assertEquals(Arrays.asList("app_square_com.a_2.png", "content_2.json"), Arrays.asList(sorted(folder.list())));
        assertEquals("icon a", new String(Files.readAllBytes(new File(folder, "app_square_com.a_2.png").toPath())));
        assertEquals("{\"apps\":[{\"packagename\":\"com.a\",\"status\":\"new\"}]}", prefs("status"));
        // Compares app counts rather than text, so the stored JSON may carry other fields or
        // formatting.
        assertEquals(new JSONObject(LIST).getJSONArray("apps").length(), new JSONObject(MyBroadcastReceiver.getAppListJson()).getJSONArray("apps").length());
        assertEquals("content_2.json", MyBroadcastReceiver.getAppListJsonFileName());
        assertEquals("1", MyBroadcastReceiver.getAppListJsonCount());
        assertEquals("AllObjectControl.UpdateAppList()", unity().get(unity().size() - 1));
    }

    static String[] sorted(String[] names) {
        // File.list gives no fixed order. The array is sorted in place and the same array is
        // returned.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void aNewListKeepsTheStoredIconWhereItHasNoneAndDropsUnlistedApps() throws Exception {
        // The stored list gives com.b an icon and also lists com.old. The new list, sent inline
        // with no name, should drop com.old, keep com.b's stored icon, and take com.a's icon from
        // the new list.
        Device.app().getSharedPreferences("DS_prefs", Context.MODE_PRIVATE).edit().putString("app_list_json",
                "{\"apps\":[{\"packagename\":\"com.b\",\"assetsquare\":\"app_square_com.b_1.png\"},{\"packagename\":\"com.old\"}]}").apply();
        broadcastAndRun(command("update_list", "json", LIST));
        JSONObject stored = new JSONObject(prefs("app_list_json"));
        assertEquals(2, stored.getJSONArray("apps").length());
        // Each entry is checked by package, since the order in the stored list is not asserted.
        for (int i = 0; i < 2; i++) {
            JSONObject app = stored.getJSONArray("apps").getJSONObject(i);
            String expected = app.getString("packagename").equals("com.b") ? "app_square_com.b_1.png" : "app_square_com.a_2.png";
            assertEquals(expected, app.getString("assetsquare"));
        }
        // No file name came with an inline list, so the stored name is expected to be empty.
        assertEquals("", prefs("app_list_json_filename"));
        assertTrue(new File(folder, "app_square_com.a_2.png").exists());
    }

    @Test
    public void updateIconFetchesIconsAndMergesTheirPaths() throws Exception {
        broadcastAndRun(command("update_list", "name", "content_2.json"));
        String icons = "{\"apps\":[{\"packagename\":\"com.b\",\"assetsquare\":\"app_square_com.b_1.png\"}]}";
        Intent intent = command("update_icon", "json", icons);
        UnityPlayer.currentActivity = null; // Unity not running: the service reads the scene itself
        // The port goes as an int here after a String before, so the service must read both forms.
        intent.removeExtra("port");
        broadcastAndRun(intent.putExtra("port", server.getServerControlPort()));
        assertEquals("icon b", new String(Files.readAllBytes(new File(folder, "app_square_com.b_1.png").toPath())));
        assertTrue(MyBroadcastReceiver.getAppListJson().contains("{\"packagename\":\"com.b\",\"assetsquare\":\"app_square_com.b_1.png\"}"));
        assertEquals("AllObjectControl.UpdateAppListIcon(" + icons + ")", unity().get(unity().size() - 1));
    }

    @Test
    public void aListWhoseCharactersStraddleReadsIsStoredWhole() throws Exception {
        String title = "\u8ab2".repeat(5000); // three bytes each, so some fall across the 10240-byte reads
        FileEntry list = new FileEntry("/content_3.json");
        list.setContents(("{\"apps\":[{\"packagename\":\"com.c\",\"title\":\"" + title + "\"}]}").getBytes(StandardCharsets.UTF_8));
        fileSystem.add(list);
        broadcastAndRun(command("update_list", "name", "content_3.json"));
        // Compares the decoded title, so any character decoded in two pieces would fail the test.
        assertEquals(title, new JSONObject(prefs("app_list_json")).getJSONArray("apps").getJSONObject(0).getString("title"));
    }

    @Test
    public void iconsAlreadyThereAreNotFetchedAgain() throws Exception {
        // The seeded com.a icon should survive untouched. An icon whose package is not listed
        // should be removed. A differently prefixed icon for listed com.b should stay.
        write("app_square_com.a_2.png", "kept");
        write("x_square_com_under_score_1.png", "unlisted package");
        write("x_square_com.b_9.png", "listed package");
        broadcastAndRun(command("update_list", "name", "content_2.json"));
        assertEquals("kept", new String(Files.readAllBytes(new File(folder, "app_square_com.a_2.png").toPath())));
        assertFalse(new File(folder, "x_square_com_under_score_1.png").exists());
        assertTrue(new File(folder, "x_square_com.b_9.png").exists());
        // The absence of a download log line shows the kept icon was not fetched again.
        assertFalse(Device.logged("try download file: app_square_com.a_2.png"));
    }

    @Test
    public void aNameOutsideTheFolderIsRefused() throws Exception {
        // Resolved, the name would land in the files dir itself. The test expects no file there,
        // no Unity message and no stored list.
        broadcastAndRun(command("update_list", "name", "../content_2.json"));
        assertFalse(new File(Device.app().getFilesDir(), "content_2.json").exists());
        assertTrue(unity().isEmpty());
        assertEquals(null, prefs("app_list_json"));
    }

    @Test
    public void cancelStopsARunningListDownload() throws Exception {
        // Removing an icon from the server makes the service log that it is missing. The test
        // waits for that line before cancelling.
        fileSystem.delete("/app_square_com.a_2.png");
        broadcast(command("update_list", "name", "content_2.json"));
        // Started without finishing, so the cancel broadcast arrives while the worker is still
        // running.
        List<ServiceController<? extends Service>> services = Device.startServices();
        // This loop has no time limit and ends only once that line is logged.
        while (!Device.logged("is not exist on server")) {
            Thread.sleep(20);
        }
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "cancel"));
        Device.finish(services);
        assertTrue(Device.logged("AppListController -> OnDownloadFail"));
        assertTrue(unity().isEmpty());
    }
}
