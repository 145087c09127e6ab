/*
 * The start command's host (test scope, not part of the app): stands for the phone the app runs on.
 * It starts the app under Robolectric as a phone does (the manifest's permissions granted as by a
 * user who said yes, the launcher activity from the MAIN/LAUNCHER intent, the stand-in camera,
 * decoder and server), then reads typed commands from standard input, one a line, and prints what
 * each gives. It creates the app's real classes and sets them going; what the app asks of the
 * system is done as a phone's system does it (Tasks, Services, Screen). It holds no app logic.
 * main runs the class through JUnitCore, so that it runs in Robolectric's sandbox; values pass in
 * as system properties (-Dname=value, or name=value arguments). The phone is a car head unit: a
 * 1024x600 landscape screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telrilia.camera.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.Binding.class, Gpu.class}, qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String HELP = "commands: tap <idName|text> [in <text>], longtap <idName|text>, "
            + "drag <idName|text> <dx> <dy>, back, type <idName> <text>, seek <idName> <progress>, "
            + "show, png <file>, broadcast <action> [key=value ...], serve app|dev|ar <versionCode> <versionName>, "
            + "amap <versionCode>, wait <ms>, quit";

    /** Time run after each command, in ms of both the app's clock and the real one. */
    private static final long SETTLE_MS = 300;

    private static final String END = "\u0000end";

    private Application app;
    private Tasks tasks;
    private MakerServer server;
    private int toastsSeen;
    private int broadcastsSeen;
    private final List<Dialog> dialogsSeen = new ArrayList<Dialog>();

    public static void main(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty(arg.startsWith("-D") ? arg.substring(2, eq) : arg.substring(0, eq),
                        arg.substring(eq + 1));
            }
        }
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tasks = new Tasks(app);
        startStandIns();
        grantPermissions();
        network();
        Intent launcher = launcherIntent();
        if (launcher == null) {
            say("no launcher activity in the manifest");
            return;
        }
        tasks.start(launcher, -1);
        pass(1000);
        say("ready; " + HELP);

        BlockingQueue<String> lines = readLines();
        while (true) {
            String line = lines.poll();
            if (line == null) {
                // Nobody typed yet: the phone's time goes on.
                pass(20);
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (System.console() == null) {
                say("> " + line);
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (NumberFormatException e) {
                say("not a number: " + e.getMessage());
            } catch (Exception e) {
                appError(e);
            }
        }
        say("bye");
    }

    /** The maker's server stand-in and the stand-in video decoder. */
    private void startStandIns() throws Exception {
        server = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, server.baseUrl());
        say("maker's server at " + server.baseUrl());
        FrameDecoder.register();
    }

    /** As a phone whose user said yes to each permission the manifest asks for. */
    private void grantPermissions() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /** -Dphone.network=none: a phone with no network (wifi and mobile data off), the maker's server out of reach. */
    private void network() {
        if ("none".equals(System.getProperty("phone.network"))) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
            say("no network");
        }
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            return null;
        }
        return main.setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    private static BlockingQueue<String> readLines() {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    say("stdin: " + e);
                }
                lines.add(END);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        String name = words[0];
        View touched = null;
        String before = null;
        if (name.equals("tap") && !rest.isEmpty()) {
            touched = mustFind(rest);
            if (touched != null) {
                before = Screen.describe(touched);
                say("tap " + before);
                Screen.touch(touched, 0, 0, 0, this);
            }
        } else if (name.equals("longtap") && !rest.isEmpty()) {
            touched = mustFind(rest);
            if (touched != null) {
                before = Screen.describe(touched);
                say("long tap " + before);
                Screen.touch(touched, 0, 0, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, this);
            }
        } else if (name.equals("drag") && args.length >= 3) {
            touched = mustFind(rest.replaceFirst("\\s+\\S+\\s+\\S+$", ""));
            if (touched != null) {
                before = Screen.describe(touched);
                say("drag " + before);
                Screen.touch(touched, Float.parseFloat(args[args.length - 2]), Float.parseFloat(args[args.length - 1]), 0, this);
            }
        } else if (name.equals("back") && args.length == 0) {
            if (!tasks.leaveOutside()) {
                Screen.back();
            }
        } else if (name.equals("type") && args.length >= 2) {
            View v = mustFind(args[0]);
            if (v instanceof EditText) {
                v.requestFocus();
                EditText field = (EditText) v;
                field.setText(rest.substring(args[0].length()).trim());
                field.setSelection(field.length());
                say("typed " + Screen.describe(v));
            } else if (v != null) {
                say("not a text field: " + Screen.describe(v));
            }
        } else if (name.equals("seek") && args.length == 2) {
            View v = mustFind(args[0]);
            if (v instanceof SeekBar) {
                Screen.seek((SeekBar) v, Integer.parseInt(args[1]), this);
                say("seek " + Screen.describe(v));
            } else if (v != null) {
                say("not a seek bar: " + Screen.describe(v));
            }
        } else if (name.equals("show") && args.length == 0) {
            if (tasks.outside() != null) {
                say("outside the app: " + tasks.outside());
            }
            Screen.show(Screen.windows(tasks.top()), tasks.top());
            List<Toast> toasts = shadowOf(app).getShownToasts();
            for (int i = Math.max(0, toasts.size() - 3); i < toasts.size(); i++) {
                say("toast " + quote(toastText(toasts.get(i))));
            }
            return;
        } else if (name.equals("png") && args.length == 1) {
            say("png " + Screen.png(Screen.windows(tasks.top()), args[0]));
            return;
        } else if (name.equals("broadcast") && args.length >= 1) {
            Intent intent = broadcast(args);
            app.sendBroadcast(intent);
            broadcastsSeen = shadowOf(app).getBroadcastIntents().size();
            say("sent " + intent + " " + intent.getExtras());
        } else if (name.equals("serve") && args.length == 3) {
            say(Upgrades.serve(server, args[0], Integer.parseInt(args[1]), args[2]));
            return;
        } else if (name.equals("amap") && args.length == 1) {
            say(Upgrades.amap(app, Integer.parseInt(args[0])));
        } else if (name.equals("wait") && args.length == 1) {
            pass(Long.parseLong(args[0]));
            return;
        } else {
            say(HELP);
            return;
        }
        pass(SETTLE_MS);
        if (touched != null && touched.isShown() && !Screen.describe(touched).equals(before)) {
            say("now " + Screen.describe(touched));
        }
    }

    private View mustFind(String key) {
        View v = Screen.find(Screen.windows(tasks.top()), key);
        int in = key.indexOf(" in ");
        if (v == null && in > 0) {
            v = Screen.findIn(Screen.windows(tasks.top()), key.substring(0, in), key.substring(in + 4));
        }
        if (v == null) {
            say("not on screen: " + key);
        }
        return v;
    }

    /** An intent with the action and extras typed int, int list ([1,2] or [raw/didi]), boolean or string by their look. */
    private static Intent broadcast(String[] args) {
        Intent intent = new Intent(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String key = eq < 0 ? args[i] : args[i].substring(0, eq);
            String value = eq < 0 ? "" : args[i].substring(eq + 1);
            if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.startsWith("[") && value.endsWith("]")) {
                // a list of ints, or of resources by name (raw/didi)
                ArrayList<Integer> list = new ArrayList<Integer>();
                for (String item : value.substring(1, value.length() - 1).split(",")) {
                    Application app = RuntimeEnvironment.getApplication();
                    list.add(item.matches("-?\\d+") ? Integer.parseInt(item)
                            : app.getResources().getIdentifier(item, null, app.getPackageName()));
                }
                intent.putIntegerArrayListExtra(key, list);
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /**
     * Lets ms go by, in the app's clock and the real one together (its background threads run in
     * real time), doing in between what the app asked of the system and telling what changed.
     */
    void pass(long ms) {
        long left = ms;
        do {
            long slice = Math.min(20, left);
            try {
                Thread.sleep(slice);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
                for (int i = 0; i < 20 && (Services.step(app) | tasks.step()); i++) {
                    // until nothing more is asked
                }
                Surfaces.step(Screen.windows(tasks.top()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                appError(e);
            }
            tell();
            left -= slice;
        } while (left > 0);
    }

    /** New toasts, broadcasts the app sent, dialogs shown and closed. */
    private void tell() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            say("app broadcast " + sent.get(broadcastsSeen).getAction() + " " + sent.get(broadcastsSeen).getExtras());
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            say("toast " + quote(toastText(toasts.get(toastsSeen))));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !dialogsSeen.contains(d)) {
                dialogsSeen.add(d);
                say("dialog shown: " + Screen.dialogText(d));
            }
        }
        for (int i = dialogsSeen.size() - 1; i >= 0; i--) {
            if (!dialogsSeen.get(i).isShowing()) {
                say("dialog closed: " + dialogsSeen.remove(i).getClass().getName());
            }
        }
    }

    private static String toastText(Toast toast) {
        Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
        if (text == null && toast.getView() != null) {
            return Screen.texts(toast.getView());
        }
        return String.valueOf(text);
    }

    private static void appError(Throwable e) {
        say("app error: " + e);
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < Math.min(8, trace.length); i++) {
            say("    at " + trace[i]);
        }
        if (e.getCause() != null && e.getCause() != e) {
            say("  caused by: " + e.getCause());
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\n", "\\n") + "\"";
    }

    static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
