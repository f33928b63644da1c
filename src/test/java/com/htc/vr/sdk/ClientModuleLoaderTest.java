/*
 * Checks how ClientModuleLoader copies the client module into the code cache's wavevr/client
 * folder, extracts native libraries for the current ABI, and decides when to redo that work. setUp
 * and newLoader clear the static sInstance by reflection, so each getInstance builds a loader that
 * must inspect the folder on disk again. Work done is judged from logs: populations come from the
 * "populate default client module" lines, and module calls come from the stub module's
 * WVR_ClientModule tag.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClientModuleLoaderTest {
    Context context;
    File moduleDir;

    @Before
    public void setUp() {
        // Clears the singleton so that a loader from an earlier test cannot carry over.
        ReflectionHelpers.setStaticField(ClientModuleLoader.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        moduleDir = new File(context.getCodeCacheDir(), "wavevr/client");
    }

    /** What a Wave VR activity does with the delegate. */
    public static class VrActivity extends Activity {
        /**
         * The delegate is built with the activity. The overrides forward lifecycle and key calls
         * after, or in the key case before, the framework's own handling.
         */
        final VRActivityDelegate vr = new VRActivityDelegate(this);

        @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); vr.onCreate(savedInstanceState); }
        @Override protected void onResume() { super.onResume(); vr.onResume(); }
        @Override public boolean dispatchKeyEvent(KeyEvent event) { return vr.dispatchKeyEvent(event) || super.dispatchKeyEvent(event); }
        @Override protected void onDestroy() { super.onDestroy(); vr.onDestroy(); }
    }

    static List<String> moduleCalls() {
        // The stub logs a method name followed by "()" or the argument list. Cutting at the first
        // '[' or '(' turns "onResume()" into "onResume".
        return ShadowLog.getLogsForTag("WVR_ClientModule").stream().map(item -> item.msg.replaceAll("[\\[(].*", "")).collect(Collectors.toList());
    }

    static long populations() {
        return ShadowLog.getLogsForTag(Logger.TAG).stream().filter(item -> item.msg.contains("populate default client module")).count();
    }

    ClientModuleLoader newLoader() {
        ReflectionHelpers.setStaticField(ClientModuleLoader.class, "sInstance", null);
        return ClientModuleLoader.getInstance(context);
    }

    @Test
    public void aVrActivitysCallsReachTheModule() {
        // Create, then resume, then a key press. The module must see the three calls in that
        // order, and the module apk must be copied on first use.
        Robolectric.buildActivity(VrActivity.class).create().resume().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(List.of("onCreate", "onResume", "dispatchKeyEvent"), moduleCalls());
        assertTrue(new File(moduleDir, "client-module.apk").exists());
    }

    @Test
    public void theFirstRunExtractsOnlyThisAbisLibraries() throws Exception {
        // The test environment reports armeabi-v7a, so only that ABI's library should come out of
        // the apk.
        assertEquals("armeabi-v7a", NativeHelper.currentABI());
        newLoader().load();
        assertArrayEquals(new String[]{"libwvr_client.so"}, new File(moduleDir, "lib").list());
        assertEquals("stand-in native library for armeabi-v7a\n",
                new String(Files.readAllBytes(new File(moduleDir, "lib/libwvr_client.so").toPath())));
        // The modification record is written once the folder is populated.
        assertTrue(new File(moduleDir, ".last_modified").exists());
    }

    @Test
    public void aLaterLoaderReusesTheFolderUntilAFileOrTheRecordChanges() throws Exception {
        newLoader().load();
        newLoader().load();
        // The second loader finds the folder and record matching, so there is no new population.
        assertEquals(1, populations());
        File lib = new File(moduleDir, "lib/libwvr_client.so");
        // Moving a library's time back 10,000 ms no longer matches the record, which forces a
        // third population.
        assertTrue(lib.setLastModified(lib.lastModified() - 10_000));
        newLoader().load();
        assertEquals(2, populations());
        // An empty record counts as not matching.
        Files.write(new File(moduleDir, ".last_modified").toPath(), new byte[0]); // cut off by a dying process
        newLoader().load();
        assertEquals(3, populations());
    }

    @Test
    public void aPendingUpdateReplacesTheModule() throws Exception {
        newLoader().load();
        File update = new File(moduleDir, "update/client-module.apk");
        update.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libupdated.so"));
            zip.write("updated".getBytes());
        }
        byte[] updated = Files.readAllBytes(update.toPath());
        newLoader().load();
        // The update replaces the apk byte for byte and its folder entry is removed.
        assertArrayEquals(updated, Files.readAllBytes(new File(moduleDir, "client-module.apk").toPath()));
        assertFalse(update.exists());
        // Only the update's library remains, and the old libwvr_client.so is gone.
        assertArrayEquals(new String[]{"libupdated.so"}, new File(moduleDir, "lib").list());
        // Applying an update does not log a further population.
        assertEquals(1, populations());
    }

    @Test
    public void aClassThatFailsToLoadRepopulatesOnceThenFails() throws Exception {
        // loadClass is private, so it is reached by reflection.
        Method loadClass = ClientModuleLoader.class.getDeclaredMethod("loadClass", String.class);
        loadClass.setAccessible(true);
        ClientModuleLoader loader = newLoader();
        assertSame(Object.class, loadClass.invoke(loader, "java.lang.Object"));
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                () -> loadClass.invoke(loader, "com.htc.vr.client.Missing"));
        // The reflective call wraps the loader's exception, whose own cause is the
        // ClassNotFoundException, two levels down.
        assertTrue(failure.getCause().getCause() instanceof ClassNotFoundException);
        // Two populations: the first use plus one retry after the class fails, after which the
        // error is thrown.
        assertEquals(2, populations());
    }

    @Test
    public void aModificationRecordChecksTimesAndPresence() throws Exception {
        File dir = new File(context.getCacheDir(), "record");
        // A nested file checks that scan walks into subfolders.
        File file = new File(dir, "a/b.so");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        File stored = new File(context.getCacheDir(), "record.json");
        ModificationRecord record = new ModificationRecord();
        record.scan(dir);
        record.writeTo(stored);

        ModificationRecord read = new ModificationRecord();
        read.readFrom(stored);
        assertTrue(read.check());
        assertTrue(file.setLastModified(file.lastModified() - 10_000));
        // Changing a recorded file's time makes check fail.
        assertFalse(read.check());
        file.delete();
        // So does a recorded file that is gone.
        assertFalse(read.check());
        assertNotEquals(0, stored.length());
    }
}
