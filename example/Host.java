// The host's part, to run the library from its start: Robolectric is Android here, this class
// plays Unity and sends what a launcher or CMS sends with `am broadcast`, then starts the services
// that the receiver asked for, as Android would. Not a test: run it from the README with
//   mvn -q test -Dtest=Host -Dsteps="STEP; STEP; ..."
// Steps: am broadcast -a ACTION [-d URI] [--es KEY VALUE]... [--ei KEY N]...
//        call NAME              (a public no-argument method of MyBroadcastReceiver, as Unity calls it)
//        call Uninstaller.DeleteInstalled CID PATH...   (paths under the app's files folder)
//        ls                     (the app's files folder)
//        sleep MS | screen off | screen on | vr
// A value with spaces goes in single quotes.
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;

import com.fenlanex.testaar.MyBroadcastReceiver;
import com.fenlanex.testaar.Uninstaller;
import com.htc.vr.sdk.VRActivityDelegate;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Only log lines under these tags get through Console. WVR_Bootstrap is Logger's tag.
     */
    static final Set<String> TAGS = Set.of("DScene", "Unity", "WVR_Bootstrap", "WVR_ClientModule");
    /**
     * A single-quoted run keeps its spaces and loses its quotes (group 1). Anything else is a run
     * of non-space characters (group 2). Example: "--es title 'a b'" gives the words --es, title
     * and a b.
     */
    static final Pattern WORD = Pattern.compile("'([^']*)'|(\\S+)");
    /**
     * Matches a log line as ShadowLog prints it and captures the tag. DOTALL lets a message that
     * holds line breaks still match.
     */
    static final Pattern LOG_LINE = Pattern.compile("[VDIWEA]/([^:]*): .*", Pattern.DOTALL);

    /**
     * Holds one controller per service class and keeps it across broadcasts, so a second start
     * reaches the instance already created. finishServices ends the services in insertion order.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Counts the starts of each service class. The count is the id of the latest start, and
     * finishServices waits until the service has stopped itself with that id.
     */
    final Map<Class<?>, Integer> lastStartId = new LinkedHashMap<>();
    final Console out = new Console();
    Application app;
    /**
     * Index, in the app's list of sent broadcasts, of the first one pump has not yet examined. run
     * sets it past those sent during setup.
     */
    int broadcastsShown;

    /** Prints the log lines of the app's tags (with their stack traces) and the example's own lines. */
    static class Console extends PrintStream {
        /**
         * Whether the latest log line carried one of TAGS. The stack-trace lines that follow have
         * no tag, so they inherit this decision.
         */
        boolean shown;

        Console() {
            super(System.out, true);
        }

        @Override
        public synchronized void println(String line) {
            // A line that is not a log line keeps the previous decision. Example: "D/Unity: x"
            // turns printing on, and "I/ActivityThread: y" turns it off.
            Matcher m = LOG_LINE.matcher(line);
            shown = m.matches() ? TAGS.contains(m.group(1)) : shown;
            if (shown) super.println(line);
        }

        @Override
        public synchronized void println(Object stackLine) {
            if (shown) super.println(stackLine);
        }

        synchronized void say(Object line) {
            super.println(String.valueOf(line));
        }
    }

    @Test
    public void run() throws Exception {
        // The stream is set first, so log lines from the setup below are filtered too.
        ShadowLog.stream = out;
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        broadcastsShown = shadowOf(app).getBroadcastIntents().size();

        // Steps are split on ';' before quotes are read, so a semicolon inside single quotes still
        // ends a step.
        for (String step : System.getProperty("steps", "").split(";")) {
            List<String> args = new ArrayList<>();
            Matcher m = WORD.matcher(step);
            while (m.find()) args.add(m.group(1) != null ? m.group(1) : m.group(2));
            if (args.isEmpty()) continue;
            // Before call, ls and vr, any running services are run to their end, so those steps
            // see their files and stored state. am, sleep and screen leave them running.
            if (Set.of("call", "ls", "vr").contains(args.get(0))) finishServices();
            out.say("$ " + step.trim());
            step(args);
        }
        finishServices();
    }

    void step(List<String> args) throws Exception {
        switch (args.get(0)) {
            case "am":
                broadcast(args);
                break;
            case "call":
                call(args);
                break;
            case "ls":
                list(app.getFilesDir(), app.getFilesDir());
                break;
            case "sleep":
                // Pumps until the wall-clock time has passed. Each pump sleeps 20 ms, so
                // broadcasts sent from service threads are printed while waiting.
                long end = System.currentTimeMillis() + Long.parseLong(args.get(1));
                while (System.currentTimeMillis() < end) pump();
                break;
            case "screen":
                boolean off = args.get(1).equals("off");
                // The display state changes before the broadcast, so a receiver that checks the
                // display already sees it. Any word other than "off" means on.
                shadowOf(ShadowDisplay.getDefaultDisplay()).setState(off ? Display.STATE_OFF : Display.STATE_ON);
                app.sendBroadcast(new Intent(off ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
                pump();
                break;
            case "vr":
                vr();
                break;
            default:
                out.say("unknown step: " + args);
        }
    }

    void broadcast(List<String> args) {
        Intent intent = new Intent();
        // Options start at index 2, after "am broadcast". Each option takes its values with ++i,
        // so a missing value throws IndexOutOfBoundsException. After an unknown option, its value
        // is read as the next option.
        for (int i = 2; i < args.size(); i++) {
            switch (args.get(i)) {
                case "-a": intent.setAction(args.get(++i)); break;
                case "-d": intent.setData(Uri.parse(args.get(++i))); break;
                case "--es": intent.putExtra(args.get(++i), args.get(++i)); break;
                case "--ei": intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i))); break;
                default: out.say("unknown option: " + args.get(i));
            }
        }
        app.sendBroadcast(intent);
        // The pump delivers the broadcast. The loop then takes the startService requests it
        // caused, in order.
        pump();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> service = running.get(type);
            // The first start runs onCreate. A later start only swaps in the new intent before
            // onStartCommand.
            if (service == null) {
                service = Robolectric.buildService(type, started).create();
                running.put(type, service);
            } else {
                service.withIntent(started);
            }
            // Start ids go 1, 2, 3 per class. Example: a second broadcast for the same service
            // starts it with id 2.
            int startId = lastStartId.merge(type, 1, Integer::sum);
            service.startCommand(0, startId);
        }
    }

    /** Waits for each running service to handle its last start, then destroys it. */
    void finishServices() throws InterruptedException {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : running.entrySet()) {
            Service service = entry.getValue().get();
            // The worker looper is read by reflection from the field mServiceLooper, so every
            // started service needs that field.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            // An older stop id means later starts are still queued. A dead worker thread also ends
            // the wait.
            while (shadowOf(service).getStopSelfId() != lastStartId.get(entry.getKey()) && worker.getThread().isAlive()) {
                pump();
            }
            pump();
            entry.getValue().destroy();
        }
        // Emptying both maps means the next start creates a new instance and counts ids from 1
        // again.
        running.clear();
        lastStartId.clear();
    }

    /** Runs the main looper and prints each broadcast that the app sent to another app. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        while (broadcastsShown < sent.size()) {
            Intent intent = sent.get(broadcastsShown++);
            // Implicit broadcasts and those to this app are skipped but still counted, so each
            // intent is examined once. A printed line looks like "> broadcast ACTION to package
            // key=value".
            if (intent.getComponent() == null || intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            StringBuilder line = new StringBuilder("> broadcast " + intent.getAction() + " to " + intent.getComponent().getPackageName());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? Set.<String>of() : extras.keySet()) line.append(' ').append(key).append('=').append(extras.get(key));
            out.say(line);
        }
        try {
            // The sleep gives service threads time to run between pumps. An interrupt is kept as
            // the thread's flag instead of being thrown.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void call(List<String> args) throws Exception {
        if (args.get(1).equals("Uninstaller.DeleteInstalled")) {
            ArrayList<String> paths = new ArrayList<>();
            // args[2] is the content id. The remaining paths are relative to the files folder and
            // are made absolute here.
            for (String path : args.subList(3, args.size())) paths.add(new File(app.getFilesDir(), path).getPath());
            new Uninstaller().DeleteInstalled(args.get(2), paths);
            return;
        }
        Method method = MyBroadcastReceiver.class.getMethod(args.get(1));
        // A static method is invoked without an instance, any other on a new receiver. A void
        // method prints "= null".
        Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : new MyBroadcastReceiver());
        out.say("= " + result);
        pump();
    }

    void list(File root, File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing folder or a plain file, so nothing is printed. Names
        // stay relative to the fixed root.
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = root.toPath().relativize(child.toPath()).toString();
            // Files show their size right-aligned in eight columns. Folders end in '/' and are
            // followed by their contents.
            out.say(child.isDirectory() ? "  " + name + "/" : String.format("  %8d %s", child.length(), name));
            if (child.isDirectory()) list(root, child);
        }
    }

    /** What a Wave VR activity does: its callbacks go to VRActivityDelegate. */
    void vr() {
        // Each lifecycle step runs once, with one A-button press between resume and pause, so
        // every forwarding method of VrActivity runs once.
        ActivityController<VrActivity> activity = Robolectric.buildActivity(VrActivity.class).create().start().resume();
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.pause().stop().destroy();
        File moduleDir = new File(app.getCodeCacheDir(), "wavevr/client");
        out.say("module folder:");
        list(moduleDir, moduleDir);
    }

    /**
     * Public and static so Robolectric can create it. Each callback runs the Activity's own code
     * first and the delegate's after.
     */
    public static class VrActivity extends Activity {
        final VRActivityDelegate vr = new VRActivityDelegate(this);

        @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); vr.onCreate(savedInstanceState); }
        @Override protected void onStart() { super.onStart(); vr.onStart(); }
        @Override protected void onResume() { super.onResume(); vr.onResume(); }
        /**
         * The delegate sees the key first. The Activity handles it only when the delegate returns
         * false.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent event) { return vr.dispatchKeyEvent(event) || super.dispatchKeyEvent(event); }
        @Override protected void onPause() { super.onPause(); vr.onPause(); }
        @Override protected void onStop() { super.onStop(); vr.onStop(); }
        @Override protected void onDestroy() { super.onDestroy(); vr.onDestroy(); }
    }
}
