/*
 * Part of the start command's host: stands for the phone's activity manager. Each activity the app
 * starts is created and resumed over the one below (paused, then stopped); one already in the stack
 * comes back to the front with the new intent where its launch mode or the intent's flags say so; a
 * finished one is destroyed and hands its result to the one that asked, which comes back to the
 * front. Another app's screen that the app opens (settings, home, a player) covers it until the user
 * goes back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

final class Tasks {

    private enum State { CREATED, RESUMED, PAUSED, STOPPED }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        final Intent intent;
        State state = State.CREATED;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app;
    private final List<Entry> stack = new ArrayList<Entry>();
    private Intent outside;
    private int outsideRequest;
    private Activity outsideCaller;

    Tasks(Application app) {
        this.app = app;
    }

    /** The app's activity on screen: the top one, unless another app's screen covers it. */
    Activity top() {
        return stack.isEmpty() || outside != null ? null : stack.get(stack.size() - 1).activity();
    }

    private Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts the activities the app asked for and ends those it finished; says whether any moved. */
    boolean step() {
        ShadowApplication system = shadowOf(app);
        List<ShadowActivity.IntentForResult> asked = new ArrayList<ShadowActivity.IntentForResult>();
        for (ShadowActivity.IntentForResult r = system.getNextStartedActivityForResult(); r != null;
                r = system.getNextStartedActivityForResult()) {
            asked.add(0, r);
        }
        system.clearNextStartedActivities();
        boolean moved = !asked.isEmpty();
        for (ShadowActivity.IntentForResult r : asked) {
            start(r.intent, r.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity().isFinishing()) {
                end(i);
                moved = true;
            }
        }
        return moved;
    }

    void start(Intent intent, int requestCode) {
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        if (found == null || found.activityInfo == null || !app.getPackageName().equals(found.activityInfo.packageName)) {
            outside(intent, requestCode);
            return;
        }
        ActivityInfo info = found.activityInfo;
        int at = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity().getClass().getName().equals(info.name)) {
                at = i;
            }
        }
        int flags = intent.getFlags();
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean ownTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (at >= 0 && (ownTask || (clearTop && singleTop) || (singleTop && at == stack.size() - 1))) {
            bringBack(at, intent);
            return;
        }
        if (at >= 0 && clearTop) {
            for (int i = stack.size() - 1; i >= at; i--) {
                stack.get(i).activity().finish();
            }
        }
        create(info, intent, requestCode);
    }

    private void create(ActivityInfo info, Intent intent, int requestCode) {
        Entry below = topEntry();
        pause(below);
        turn(info.screenOrientation);
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.name, true, Tasks.class.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            StartApp.say("no class for activity " + info.name);
            if (below != null && outside == null) {
                front(below, null);
            }
            return;
        }
        // The app's activity comes in front of another app's screen.
        outside = null;
        Entry e = new Entry(Robolectric.buildActivity(type, intent), below == null ? null : below.activity(),
                requestCode, intent);
        if (requestCode >= 0 && below != null) {
            shadowOf(e.activity()).setCallingActivity(below.activity().getComponentName());
        }
        stack.add(e);
        StartApp.say("+ activity " + info.name);
        e.controller.create();
        if (!e.activity().isFinishing()) {
            e.controller.start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
            e.state = State.RESUMED;
            stop(below);
        }
    }

    /** A phone turns to the orientation the activity asks for. */
    private static void turn(int orientation) {
        boolean land = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        boolean port = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        int now = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation;
        if (land && now != Configuration.ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        } else if (port && now != Configuration.ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers("+port");
        }
    }

    /** The activity at comes to the front with the new intent; those above it end. */
    private void bringBack(int at, Intent intent) {
        Entry target = stack.get(at);
        pause(topEntry());
        while (stack.size() - 1 > at) {
            Entry gone = stack.remove(stack.size() - 1);
            stop(gone);
            gone.controller.destroy();
            StartApp.say("- activity " + gone.activity().getClass().getName());
        }
        outside = null;
        front(target, intent);
    }

    /** Ends the finished activity at i; the one below comes to the front with its result. */
    private void end(int i) {
        Entry e = stack.remove(i);
        pause(e);
        Entry top = topEntry();
        boolean back = top != null && !top.activity().isFinishing() && outside == null;
        if (back) {
            restart(top);
        }
        if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
            ShadowActivity result = shadowOf(e.activity());
            deliver(e.caller, e.intent, e.requestCode, result.getResultCode(), result.getResultIntent());
        }
        if (back) {
            front(top, null);
        }
        stop(e);
        e.controller.destroy();
        StartApp.say("- activity " + e.activity().getClass().getName());
    }

    private static void deliver(Activity caller, Intent request, int requestCode, int resultCode, Intent data) {
        try {
            shadowOf(caller).receiveResult(request, resultCode, data);
        } catch (RuntimeException notRecorded) {
            shadowOf(caller).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    private static void pause(Entry e) {
        if (e != null && e.state == State.RESUMED) {
            e.controller.pause();
            e.state = State.PAUSED;
        }
    }

    private static void stop(Entry e) {
        if (e != null && e.state == State.PAUSED) {
            e.controller.stop().saveInstanceState(new Bundle());
            e.state = State.STOPPED;
        }
    }

    /** A stopped activity starts again (a result reaches it after this, before it resumes). */
    private static void restart(Entry e) {
        if (e.state == State.STOPPED) {
            e.controller.restart();
            e.state = State.PAUSED;
        }
    }

    /** Brings e back to the resumed state, handing it the new intent, if any, before it resumes. */
    private static void front(Entry e, Intent newIntent) {
        restart(e);
        if (newIntent != null) {
            e.controller.newIntent(newIntent);
        }
        if (e.state != State.RESUMED) {
            e.controller.resume().postResume().windowFocusChanged(true);
            e.state = State.RESUMED;
        }
    }

    /**
     * A screen of another app (settings, home, a player, an installer) covers the app until the
     * user goes back. On the two settings screens the app sends its user to, the user says yes.
     */
    private void outside(Intent intent, int requestCode) {
        StartApp.say("opens outside the app: " + intent);
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            StartApp.say("  (the user allows drawing over other apps)");
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            StartApp.say("  (the user allows installing apps)");
        }
        Entry top = topEntry();
        pause(top);
        stop(top);
        outside = intent;
        outsideRequest = requestCode;
        outsideCaller = top == null ? null : top.activity();
    }

    /** The other app's screen now covering the app, or null. */
    Intent outside() {
        return outside;
    }

    /** Back on another app's screen: it closes and the app's top activity comes back. */
    boolean leaveOutside() {
        if (outside == null) {
            return false;
        }
        StartApp.say("- outside screen");
        Intent left = outside;
        outside = null;
        if (topEntry() != null) {
            restart(topEntry());
        }
        if (outsideRequest >= 0 && outsideCaller != null && !outsideCaller.isDestroyed()) {
            deliver(outsideCaller, left, outsideRequest, Activity.RESULT_CANCELED, null);
        }
        if (topEntry() != null) {
            front(topEntry(), null);
        }
        return true;
    }
}
