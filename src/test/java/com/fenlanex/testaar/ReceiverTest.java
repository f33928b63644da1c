/*
 * Sends one intent at a time through Device.broadcast and checks three things: what was stored in
 * DS_prefs, what the receiver's static getters return, and which Unity messages were sent, in
 * order. setUp calls Device.reset because the receiver keeps its state in static fields. Several
 * tests clear a static field before reading, to show the getter falls back to the stored value.
 */
package com.fenlanex.testaar;

import static com.fenlanex.testaar.Device.broadcast;
import static com.fenlanex.testaar.Device.intent;
import static com.fenlanex.testaar.Device.prefs;
import static com.fenlanex.testaar.Device.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    @Before
    public void setUp() {
        Device.reset();
    }

    @Test
    public void bootResetsTheConnectionState() {
        // Index 0 holds the earlier "connected" message, so the boot message is read at index 1.
        broadcast(intent(Consts.Connect_State, "STATE", "connected"));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("notConnect", prefs("STATE"));
        assertEquals("notConnect", MyBroadcastReceiver.getStateExtra());
        assertEquals("IntentControl.getStateIntent(notConnect)", unity().get(1));
    }

    @Test
    public void userPresentIsReportedOnce() {
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The getter reports true once and clears the flag. After the second broadcast,
        // setIsUserPresentFalse clears it directly.
        assertTrue(MyBroadcastReceiver.getIsUserPresent());
        assertFalse(MyBroadcastReceiver.getIsUserPresent());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        MyBroadcastReceiver.setIsUserPresentFalse();
        assertFalse(MyBroadcastReceiver.getIsUserPresent());
    }

    @Test
    public void connectionStateIsStoredAndSentToUnity() {
        broadcast(intent(Consts.Connect_State, "STATE", "connected"));
        assertEquals("connected", prefs("STATE"));
        assertEquals("connected", MyBroadcastReceiver.getStateExtra());
        assertEquals(Arrays.asList("IntentControl.getStateIntent(connected)"), unity());
    }

    @Test
    public void deviceNumberIsStoredAndSentToUnity() {
        // Only the static value and the Unity message are checked. No prefs key is asserted for
        // the number.
        broadcast(intent(Consts.Device_Number, "NUMBER", "12"));
        assertEquals("12", MyBroadcastReceiver.getNumberExtra());
        assertEquals(Arrays.asList("IntentControl.getNumberIntent(12)"), unity());
    }

    @Test
    public void actionsSwitchTheSceneSetTheSlideOrReachUnity() {
        // "SceneBear" is expected to set the scene id "bear", and "SceneGeneric" to store
        // "generic" under "DSId". "wtc_changeScene:3" sets slide 3, and the form with no number
        // leaves the slide at 3. A plain value becomes the action, and a missing extra gives "0".
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "SceneBear"));
        assertEquals("bear", MyBroadcastReceiver.getDSId());
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "SceneGeneric"));
        assertEquals("generic", prefs("DSId"));
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "{\"action\":\"wtc_changeScene:3\"}"));
        assertEquals("3", MyBroadcastReceiver.getSlideId());
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "{\"action\":\"wtc_changeScene\"}"));
        assertEquals("3", MyBroadcastReceiver.getSlideId());
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "7"));
        assertEquals("7", MyBroadcastReceiver.getActionExtra());
        broadcast(intent(Consts.ACTION_MESSAGE));
        assertEquals("0", MyBroadcastReceiver.getActionExtra());
        // Scene names reach Unity through getChangeWTCIntent and every other value through
        // getActionIntent.
        assertEquals(Arrays.asList("AllObjectControl.getChangeWTCIntent(SceneBear)",
                "AllObjectControl.getChangeWTCIntent(SceneGeneric)",
                "AllObjectControl.getActionIntent({\"action\":\"wtc_changeScene:3\"})",
                "AllObjectControl.getActionIntent({\"action\":\"wtc_changeScene\"})",
                "AllObjectControl.getActionIntent(7)", "AllObjectControl.getActionIntent(0)"), unity());
    }

    @Test
    public void wtcStartSetsTheContent() {
        // Taken before the broadcast, so the stored time stamp can only be equal or later.
        long before = System.currentTimeMillis();
        broadcast(intent(Consts.WTC_START_MESSAGE, "package", "42", "wtcscene", "5", "lastmodifieddate", "v1"));
        assertEquals("42", MyBroadcastReceiver.getContentId());
        assertEquals("5", MyBroadcastReceiver.getSlideId());
        assertEquals("v1", MyBroadcastReceiver.getContentVersion());
        assertTrue(MyBroadcastReceiver.getTimeStamp() >= before);
        broadcast(intent(Consts.WTC_START_MESSAGE));
        // With no extras, the content id is expected to be empty.
        assertEquals("", MyBroadcastReceiver.getContentId());
    }

    @Test
    public void courseStatusesMergeByPackageName() throws Exception {
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_status",
                "json", "{\"apps\":[{\"packagename\":\"a\",\"status\":\"new\"},{\"packagename\":\"b\",\"status\":\"new\"}]}"));
        // Clearing the static value means the merge has to start from what DS_prefs holds.
        MyBroadcastReceiver.appListStatusJson = null;
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_status",
                "json", "{\"apps\":[{\"packagename\":\"b\",\"status\":\"done\"},{\"packagename\":\"c\",\"status\":\"new\"}]}"));
        // b is updated in place and c is appended after the stored entries, keeping their order.
        String expected = "{\"apps\":[{\"packagename\":\"a\",\"status\":\"new\"},{\"packagename\":\"b\",\"status\":\"done\"},"
                + "{\"packagename\":\"c\",\"status\":\"new\"}]}";
        assertEquals(expected, prefs("status"));
        assertEquals(expected, MyBroadcastReceiver.getAppListStatusJson());
        // Unity receives only the second broadcast's JSON, not the merged result.
        assertTrue(unity().get(1).startsWith("AllObjectControl.UpdateCourseStatus({\"apps\":[{\"packagename\":\"b\""));
    }

    @Test
    public void modeDisplayAndKioskPassAreStored() {
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "mode_change", "mode", "free"));
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_display", "json", "{\"grid\":2}"));
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_kiosk_pass", "pass", "1234"));
        // Clearing these makes the getters below read the stored values. The kiosk pass is
        // expected never to reach Unity, and "free" is expected to send mode 0.
        MyBroadcastReceiver.appListDisplayJsonString = "";
        MyBroadcastReceiver.kioskPass = "";
        assertEquals("free", MyBroadcastReceiver.getDSmode());
        assertEquals("{\"grid\":2}", MyBroadcastReceiver.getAppListDisplayJson());
        assertEquals("1234", MyBroadcastReceiver.getKioskPass());
        assertEquals(Arrays.asList("AllObjectControl.UpdateMode(0)", "AllObjectControl.UpdateDisplay({\"grid\":2})"), unity());
    }

    @Test
    public void packageChangesReachUnityOnlyWhileTheSceneIsGeneric() {
        // Robolectric registers a manifest receiver by its actions alone, so no package: data here.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        broadcast(intent(Consts.ACTION_MESSAGE, "action_number", "SceneBear"));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        broadcast(intent(Consts.APP_LIST_COMMAND, "command", "update_status", "json", "{\"apps\":[]}"));
        UnityPlayer.currentActivity = null; // Unity not running: the stored scene is still read
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        // Only two messages are expected. The removal while the scene is bear, the update_status
        // and the last addition all send nothing. The last one shows the stored scene decides even
        // without Unity's activity.
        assertEquals(Arrays.asList("AllObjectControl.UpdateCourseStatus()", "AllObjectControl.getChangeWTCIntent(SceneBear)"), unity());
    }

    @Test
    public void screenReceiverIsRegisteredOnUnitysActivity() {
        // One receiver is expected for each of screen off and screen on.
        new MyBroadcastReceiver().registerScreenActionReceiver();
        List<?> receivers = shadowOf(Device.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, receivers.size());
        assertEquals(1, shadowOf(Device.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
        assertTrue(MyBroadcastReceiver.getSdPath().endsWith(File.separator + "wtc"));
    }

    @Test
    public void nothingReachesUnityWhileTheScreenIsOff() {
        // With the display off, the state is still stored but Unity gets nothing. Doze counts as
        // on, so the next message goes through.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        broadcast(intent(Consts.Connect_State, "STATE", "connected"));
        assertEquals("connected", MyBroadcastReceiver.getStateExtra());
        assertTrue(unity().isEmpty());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_DOZE);
        broadcast(intent(Consts.Connect_State, "STATE", "idle"));
        assertEquals(Arrays.asList("IntentControl.getStateIntent(idle)"), unity());
    }

    @Test
    public void deleteInstalledRemovesTheListedFilesAndFolders() throws Exception {
        File files = UnityPlayer.currentActivity.getFilesDir();
        File json = new File(files, "WT_1_v.json");
        File folder = new File(files, "1/m/Android");
        File other = new File(files, "WT_2_v.json");
        // && stops at the first false, so the whole setup must succeed. mkdirs returns false if
        // the folder already exists.
        assertTrue(folder.mkdirs() && json.createNewFile() && other.createNewFile() && new File(folder, "a.bundle").createNewFile());
        // The paths are a file, a folder holding a file, and a path that does not exist. The
        // missing path is expected not to throw, and WT_2_v.json, which is not listed, stays.
        new Uninstaller().DeleteInstalled("1", new ArrayList<>(Arrays.asList(json.getPath(), new File(files, "1").getPath(),
                new File(files, "missing").getPath())));
        assertFalse(json.exists());
        assertFalse(new File(files, "1").exists());
        assertTrue(other.exists());
    }
}
