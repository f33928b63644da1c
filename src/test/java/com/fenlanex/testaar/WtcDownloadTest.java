/*
 * Runs the app's download broadcast against an in-process fake FTP server, then checks what lands
 * in the app's files folder and which progress intents reach the launcher. setUp resets Device and
 * serves package 42 at version v1: a package JSON naming one video, one image and one model, plus
 * the two media files and four model files. Each test sends a download, cancel or uninstall intent
 * and lets the services run. It then reads files back and collects the progress floats sent to the
 * launcher. The server is stopped after every test, and setUp builds a new one.
 */
package com.fenlanex.testaar;

import static com.fenlanex.testaar.Device.broadcast;
import static com.fenlanex.testaar.Device.broadcastAndRun;
import static com.fenlanex.testaar.Device.intent;
import static com.fenlanex.testaar.Device.sentToLauncher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.command.RetrCommandHandler;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WtcDownloadTest {
    /**
     * One entry per media kind. The mediaIds v, i and m become WT_42_v_original.wtas,
     * WT_42_i_original.wtas and the folder 42/m/Android.
     */
    static final String PACKAGE_JSON = "{\"video360\":[{\"mediaId\":\"v\"}],\"image2d\":[{\"mediaId\":\"i\"}],\"model3d\":[{\"mediaId\":\"m\"}]}";
    /**
     * Each file is served with its own name as content, so a read-back can be compared with the
     * name.
     */
    static final String[] MODEL_FILES = {"assets_all_m.bundle", "unitybuiltinshaders_m.bundle", "catalog.hash", "catalog.json"};

    FakeFtpServer server;
    UnixFakeFileSystem fileSystem;
    /**
     * The app's files folder, where downloads land. Several tests assert on its exact listing.
     */
    File files;

    @Before
    public void setUp() {
        Device.reset();
        files = Device.app().getFilesDir();
        fileSystem = new UnixFakeFileSystem();
        server = Device.ftpServer(fileSystem, "wtc");
        // The package JSON is named WT_<package>_<lastmodifieddate>.json, matching "42" and "v1"
        // in download().
        serve("/WT_42_v1.json", PACKAGE_JSON);
        serve("/WT_42_v_original.wtas", "video");
        serve("/WT_42_i_original.wtas", "image");
        for (String name : MODEL_FILES) {
            // Model files live under /<package>/<mediaId>/Android/, here /42/m/Android/.
            serve("/42/m/Android/" + name, name);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The fake file system will not take a second entry at a path that already exists, so the old
     * one is removed first. This lets a test replace what setUp served.
     */
    void serve(String path, String content) {
        fileSystem.delete(path);
        fileSystem.add(new FileEntry(path, content));
    }

    /**
     * The port is read from the running server. The password is a parameter so the wrong-password
     * test can reuse this intent.
     */
    Intent download(String pass) {
        return intent(Consts.WTC_FILE, "command", "download", "url", "127.0.0.1", "port", String.valueOf(server.getServerControlPort()),
                "user", "wtc", "pass", pass, "package", "42", "lastmodifieddate", "v1");
    }

    /**
     * Collects the "progress" extras in send order, with -1 if the extra is missing. The tests
     * read -0.01 as the failure report.
     */
    List<Float> progress() {
        return sentToLauncher().stream().filter(i -> i.getAction().equals(Consts.WTC_DOWNLOAD_PROGRESS))
                .map(i -> i.getFloatExtra("progress", -1)).collect(Collectors.toList());
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(files, path).toPath()));
    }

    @Test
    public void downloadFetchesThePackageJsonMediaAndModels() throws Exception {
        broadcastAndRun(download("secret"));
        assertEquals(PACKAGE_JSON, read("WT_42_v1.json"));
        assertEquals("video", read("WT_42_v_original.wtas"));
        assertEquals("image", read("WT_42_i_original.wtas"));
        for (String name : MODEL_FILES) {
            assertEquals(name, read("42/m/Android/" + name));
        }
        List<Float> progress = progress();
        // One report per counted file, two media and four model files. The JSON is not counted, so
        // the last report is 6/6.
        assertEquals(6, progress.size());
        assertEquals(1.0f, progress.get(5), 0f);
        assertEquals("42", sentToLauncher().get(0).getStringExtra("package"));
    }

    @Test
    public void filesAlreadyThereAreCountedAndNotFetchedAgain() throws Exception {
        // A non-empty file that is already present is kept as is and counted without fetching.
        Files.write(new File(files, "WT_42_v_original.wtas").toPath(), "kept".getBytes());
        new File(files, "WT_42_i_original.wtas").createNewFile(); // empty: fetched again
        // A different JSON for the same package is stale and gets removed.
        Files.write(new File(files, "WT_42_old.json").toPath(), "old".getBytes());
        // Package 420 shares the "WT_42" prefix but must survive. Matching by package is therefore
        // not a bare prefix test.
        Files.write(new File(files, "WT_420_v1.json").toPath(), "another package".getBytes());
        broadcastAndRun(download("secret"));
        assertTrue(new File(files, "WT_420_v1.json").exists());
        assertEquals("kept", read("WT_42_v_original.wtas"));
        assertEquals("image", read("WT_42_i_original.wtas"));
        assertFalse(new File(files, "WT_42_old.json").exists());
        // The kept video counts at once, so the first report is 1/6.
        assertEquals(1f / 6, progress().get(0), 1e-6);

        broadcastAndRun(download("secret"));
        List<Float> progress = progress();
        // The first run sent six reports. With every file already present, the second run adds
        // just one, at 1.0.
        assertEquals(7, progress.size());
        assertEquals(1.0f, progress.get(6), 0f);
    }

    @Test
    public void anEmptyFileIsTriedOnceMoreThenLeftUncounted() throws Exception {
        serve("/WT_42_i_original.wtas", "");
        broadcastAndRun(download("secret"));
        // The zero-size message is logged twice: the first fetch plus one retry.
        assertEquals(2, ShadowLog.getLogsForTag(Consts.TAG).stream()
                .filter(item -> item.msg.equals("download file: WT_42_i_original.wtas has downloaded zero size")).count());
        List<Float> progress = progress();
        // The empty image stays uncounted, so progress ends at 5/6. The JSON is still kept, so
        // this does not fail the package.
        assertEquals(5f / 6, progress.get(progress.size() - 1), 1e-6);
        assertTrue(new File(files, "WT_42_v1.json").exists());
    }

    @Test
    public void aMissingPackageJsonLeavesNothingAndReportsFailure() throws Exception {
        fileSystem.delete("/WT_42_v1.json");
        broadcastAndRun(download("secret"));
        // The folder ends up empty and one -0.01 report signals the failure.
        assertArrayEquals(new String[0], files.list());
        assertEquals(List.of(-0.01f), progress());
    }

    @Test
    public void aWrongPasswordDownloadsNothing() throws Exception {
        broadcastAndRun(download("wrong"));
        assertFalse(new File(files, "WT_42_v1.json").exists());
        // Unlike a missing JSON, a failed login sends no progress intent at all.
        assertTrue(progress().isEmpty());
    }

    @Test
    public void aMediaNameOutsideTheFilesFolderFailsThePackage() throws Exception {
        serve("/WT_42_v1.json", "{\"image2d\":[{\"mediaId\":\"/../../../escaped\"}]}");
        broadcastAndRun(download("secret"));
        assertFalse(new File(files.getParentFile().getParentFile(), "escaped_original.wtas").exists());
        assertFalse(new File(files, "WT_42_v1.json").exists());
        assertEquals(List.of(-0.01f), progress());
    }

    @Test
    public void aTransferBrokenMidwayIsFetchedAgain() throws Exception {
        // Only the first RETR of the video misbehaves. It sends 3 of its 5 bytes, then resets the
        // data connection.
        server.setCommandHandler("RETR", new RetrCommandHandler() {
            boolean broken;

            @Override
            protected void handle(Command command, Session session) {
                // Other files, and the retry of the video, go to the stock handler.
                if (broken || !command.getParameter(0).equals("WT_42_v_original.wtas")) {
                    super.handle(command, session);
                    return;
                }
                broken = true;
                session.sendReply(150, "sending");
                session.openDataConnection();
                session.sendData("vid".getBytes(), 3);
                try {
                    ((Socket) ReflectionHelpers.getField(session, "dataSocket")).setSoLinger(true, 0); // close resets
                } catch (SocketException e) {
                    throw new IllegalStateException(e);
                }
                session.closeDataConnection();
                session.sendReply(426, "connection reset");
            }
        });
        broadcastAndRun(download("secret"));
        // Only the full five-byte content shows that the partial file was fetched again.
        assertEquals("video", read("WT_42_v_original.wtas"));
        assertEquals(1.0f, progress().get(progress().size() - 1), 0f);
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePackage() throws Exception {
        // With the video gone from the server, the download keeps retrying and logging, which
        // leaves time to cancel.
        fileSystem.delete("/WT_42_v_original.wtas");
        broadcast(download("secret"));
        List<ServiceController<? extends Service>> services = Device.startServices();
        // Polls every 20 ms with no time limit.
        while (!Device.logged("inputStream is null try again")) {
            Thread.sleep(20);
        }
        broadcast(intent(Consts.WTC_FILE, "command", "cancel"));
        Device.finish(services);
        assertFalse(new File(files, "WT_42_v1.json").exists());
        assertFalse(new File(files, "42").exists());
        assertFalse(new File(files, "WT_42_i_original.wtas").exists());
        // Nothing was counted before the cancel, so the single report is the failure value.
        assertEquals(List.of(-0.01f), progress());
    }

    @Test
    public void uninstallRemovesOnlyThatPackage() throws Exception {
        assertTrue(new File(files, "42/m/Android").mkdirs());
        for (String name : new String[]{"WT_42_v1.json", "WT_42_v_original.wtas", "WT_420_v1.json", "42/m/Android/catalog.json"}) {
            Files.write(new File(files, name).toPath(), "x".getBytes());
        }
        broadcastAndRun(intent(Consts.WTC_FILE, "command", "uninstall", "package", "42"));
        // Package 42's JSON, media and model folder are all removed, and only package 420's file
        // is left.
        assertArrayEquals(new String[]{"WT_420_v1.json"}, files.list());
        Intent success = sentToLauncher().get(0);
        assertEquals(Consts.WTC_UNINSTALL_SUCCESS, success.getAction());
        assertEquals("42", success.getStringExtra("package"));
    }
}
