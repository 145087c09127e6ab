/*
 * Robolectric tests of the main screen's controls. Each test opens MainActivity through
 * MainScreenCase with a profile (single, double or wifi) and a card state, then taps views and
 * lets time pass. It reads the camera's state from CmdManager, and reads each icon by the resource
 * its background was created from. The tap, background, state and toast helpers keep each
 * assertion short, and overlay finds the float window among all root views. Tests that need a
 * timer advance only the main looper with idleFor, while pass also gives the camera's threads real
 * time.
 */
package com.telrilia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrilia.camera.appupgrade.FileDownloadInterface;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.activity.ActivitySettings;
import com.telrilia.camera.view.activity.GuideActivity;
import com.telrilia.camera.view.activity.PlaybackActivityNew;
import com.telrilia.camera.view.customview.FloatWindowDialog;
import com.hdsc.edog.EdogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.Gpu;
import host.Services;

/**
 * The main screen's jobs, as the launcher opens it: MainActivity with its presenter, bound to the
 * real ForegroundService (started and bound as the start command's host does), on the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.Binding.class, Gpu.class})
public class MainScreenTest extends MainScreenCase {

    // The 800 ms wait lets the camera's reply come back and the icons update before the caller
    // asserts.
    private void tap(int id) {
        view(id).performClick();
        pass(800);
    }

    // Compares against mipmap ids, so an assertion names the exact icon the screen chose.
    private int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    /** The float window: the app's window drawn over other apps. */
    public static View overlay() {
        // Scans every root view the window manager holds and returns the first whose type is
        // TYPE_APPLICATION_OVERLAY, or null if there is none; tests use that null to see that the
        // window was removed.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return root;
            }
        }
        return null;
    }

    // Read fresh on every call from the CmdManager singleton, which newProcess resets before each
    // test.
    private CameraStateBean state() {
        return CmdManager.getInstance().getCurrentState();
    }

    // Gives only the latest toast, so tests that tap several times reset ShadowToast first, which
    // keeps an old toast from passing the check.
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensOnThePreviewBoundToTheServiceAndRecordsByItself() {
        // Only opening the screen, with no tap, has to start recording, draw a frame that clears
        // the no-signal background, set the service's static connectState, and leave ADAS off.
        open("single", "present");
        assertTrue(state().isCam_rec_state());
        assertEquals(View.VISIBLE, view(R.id.id_record_icon).getVisibility());
        assertEquals(R.mipmap.synmoon_menu_record_on, background(R.id.id_iv_record_icon));
        assertEquals(R.mipmap.synmoon_icon_tf_card_green, background(R.id.id_iv_tf_card));
        assertNull("a drawn frame clears the no-signal picture", view(R.id.glsurfaceview).getBackground());
        assertTrue(ForegroundService.connectState);
        assertFalse(main.mAdasService.getAdasState());
    }

    @Test
    public void theLauncherStartsTheServiceAndOpensTheMainScreenOnlyFromMainOrWithAutoOpen() {
        // getNextStartedService and getNextStartedActivity each take one entry off the queue. So a
        // MAIN intent starts both the service and the screen, and a USB-attach intent starts only
        // the service until auto-open is set.
        Robolectric.buildActivity(GuideActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(GuideActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        SharedPreferencesUtil.setAutoOpen(app, true);
        Robolectric.buildActivity(GuideActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMainMenuOpensSettings() {
        // launch without connect: the settings button works before the camera is up.
        launch("single", "present");
        view(R.id.id_middle_set).performClick();
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordMuteAndLockButtonsChangeTheCameraAndItsIcons() {
        open("single", "present");
        // The starting mute state is saved because the test does not fix it, and the expected icon
        // depends on it.
        boolean muted = state().isCam_mute_state();
        tap(R.id.id_menu_record_layout);
        assertFalse(state().isCam_rec_state());
        assertEquals(View.GONE, view(R.id.id_record_icon).getVisibility());
        assertEquals(R.mipmap.synmoon_menu_record, background(R.id.id_iv_record_icon));
        assertFalse("the state change closed the loading dialog", ShadowDialog.getLatestDialog().isShowing());
        tap(R.id.id_menu_voice_layout);
        assertEquals(!muted, state().isCam_mute_state());
        assertEquals(muted ? R.mipmap.synmoon_menu_voice : R.mipmap.synmoon_menu_voice_on, background(R.id.id_iv_voice_icon));
        // Recording is turned back on before the lock tap; the lock icon on a locked camera is
        // synmoon_menu_lock_off.
        tap(R.id.id_menu_record_layout);
        tap(R.id.id_menu_lock_layout);
        assertTrue(state().isCam_lock_state());
        assertEquals(View.VISIBLE, view(R.id.id_lock_icon).getVisibility());
        assertEquals(R.mipmap.synmoon_menu_lock_off, background(R.id.id_iv_lock_icon));
    }

    @Test
    public void snapshotPlaysTheShutterAndTellsTheResult() {
        open("single", "present");
        // The snapshot both shows the success toast and plays camera_click through SoundManager's
        // SoundPool.
        tap(R.id.id_menu_snap_layout);
        assertEquals(app.getString(R.string.capture_success), toast());
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.camera_click));
    }

    @Test
    public void withoutACardSnapshotAndRecordAskForOneAndPlaybackIsRefused() {
        // With no card the card icon is off. Snapshot and record each toast a request for a card,
        // and playback toasts a TF message without starting any activity.
        open("single", "none");
        assertEquals(R.mipmap.synmoon_icon_tf_card_off, background(R.id.id_iv_tf_card));
        for (int id : new int[]{R.id.id_menu_snap_layout, R.id.id_menu_record_layout}) {
            ShadowToast.reset();
            tap(id);
            assertEquals(app.getString(R.string.please_insert_tf_card), toast());
        }
        ShadowToast.reset();
        tap(R.id.id_menu_play_back_layout);
        assertTrue(toast(), toast().contains("TF"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theDoubleCameraTogglesFrontAndRearAndThePreviewModel() {
        open("double", "present");
        // A tap on the preview shows the right menu, which holds the camera toggle.
        view(R.id.glsurfaceview).performClick();
        assertEquals(View.VISIBLE, view(R.id.id_menu_right_layout).getVisibility());
        tap(R.id.id_menu_toggle_camera_layout);
        assertEquals(2, state().getPreviewModel());
        assertEquals(app.getString(R.string.toggle_camera_after), ((TextView) view(R.id.id_tv_toggle_camera)).getText());
        // the screen shows models 1 and 2: model 0 goes back to 1 (changePreview)
        tap(R.id.id_middle_backplay);
        assertEquals(1, state().getPreviewModel());
        assertEquals(R.mipmap.toggle_camera_front, background(R.id.id_iv_toggle_camera_icon));
    }

    @Test
    public void theWifiModelShowsItsHotspotIconAndPlaybackAsksToCloseTheHotspot() {
        open("wifi", "present");
        // The wifi profile hides the 1080p icon. The hotspot icon follows the camera's wifi state
        // once a switch has had 500 ms to come back.
        assertEquals(View.GONE, view(R.id.id_1080p_icon).getVisibility());
        assertEquals(R.mipmap.wifi_hotspot_off, background(R.id.id_wifi_hotspot_icon));
        CmdManager.getInstance().wifiHotSpotSwitch(true);
        pass(500);
        assertEquals(R.mipmap.wifi_hotspot_on, background(R.id.id_wifi_hotspot_icon));

        tap(R.id.id_menu_play_back_layout);
        Dialog ask = ShadowDialog.getLatestDialog();
        // With the hotspot on, playback first asks to close it and starts nothing; after btn_neg
        // the wifi state reads 0.
        assertEquals(app.getString(R.string.close_wifi_tips), ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        ask.findViewById(R.id.btn_neg).performClick();
        pass(500);
        assertEquals(0, state().getWifiState());
    }

    @Test
    public void theBrightnessBarSetsIqItemZero() {
        open("single", "present");
        tap(R.id.id_middle_brightness_control);
        SeekBar bar = (SeekBar) view(R.id.id_brightness_seek_bar);
        assertEquals(View.VISIBLE, view(R.id.id_rl_brightness_adjust).getVisibility());
        // Progress 40, given at the end of the drag, is expected to reach the camera as 120 for IQ
        // item 0.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        pass(500);
        assertEquals(120, state().getIqItem(0));
        // the panel's hide timer is a message on the main looper: the app's clock runs ahead
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, view(R.id.id_rl_brightness_adjust).getVisibility());
    }

    @Test
    public void aTapShowsTheMenusWhichHideAfterTenSeconds() {
        open("single", "present");
        view(R.id.glsurfaceview).performClick();
        assertEquals(View.VISIBLE, view(R.id.id_menu_main_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.id_menu_left_layout).getVisibility());
        // The menus stay up at 9 s and are gone by 10.2 s; two more taps show them and hide them
        // again, so they end up hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(View.VISIBLE, view(R.id.id_menu_main_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.GONE, view(R.id.id_menu_main_layout).getVisibility());
        view(R.id.glsurfaceview).performClick();
        view(R.id.glsurfaceview).performClick();
        assertEquals(View.GONE, view(R.id.id_menu_main_layout).getVisibility());
    }

    @Test
    public void aCardThatNeedsFormattingIsFormattedFromThePromptAtLaunch() {
        // as the launcher opens the app: the service starts the camera before the main screen is in front
        System.setProperty("dvr.sdcard", "unformatted");
        Robolectric.buildActivity(GuideActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        passUntil(app, 5000, new Check() {
            public boolean done() {
                return state().getStateFrame() != null;
            }
        });
        open("single", "unformatted");
        // The prompt is already up after open. Confirming it toasts success within 1.5 s, and
        // recording is on again after 3 s more.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the format prompt shows at launch", prompt);
        assertEquals(app.getString(R.string.confirm_format_tfcard), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(1500);
        assertEquals(app.getString(R.string.format_successfully), toast());
        pass(3000);
        assertTrue(state().isCam_rec_state());
    }

    @Test
    public void theFloatWindowAsksForItsPermissionThenShowsMovesAndReturns() {
        open("single", "present");
        tap(R.id.id_menu_toggle_popuwindow_layout);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof FloatWindowDialog && asked.isShowing());
        // Without overlay permission the screen shows FloatWindowDialog, and its ok button opens
        // the system's overlay permission settings.
        asked.findViewById(R.id.ok).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission and a saved position of "30&40", the tap closes the screen and shows a
        // 320-wide window at 30,40.
        SharedPreferencesUtil.setFloatPos(app, "30&40");
        tap(R.id.id_menu_toggle_popuwindow_layout);
        assertTrue(main.isFinishing());
        View window = overlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // A drag from 100,100 to 150,120 moves the window by 50,20, so the saved position becomes
        // 30+50 and 40+20, "80&60".
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 120, 0));
        assertEquals("80&60", SharedPreferencesUtil.getFloatPos(app));
        // A down and up with no move counts as a tap: 100 ms later MainActivity starts and the
        // window is gone.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 150, 120, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 150, 120, 0));
        pass(100);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertNull(overlay());
    }

    @Test
    public void theFloatWindowTappedFirstThenShownAgainFollowsADrag() {
        open("single", "present");
        ShadowSettings.setCanDrawOverlays(true);
        SharedPreferencesUtil.setFloatPos(app, "30&40");
        tap(R.id.id_menu_toggle_popuwindow_layout);
        View window = overlay();
        // The window is tapped before any drag, then shown again by the broadcast with its size
        // and position; the drag after that must still move it.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        pass(100);
        assertNull(overlay());

        app.sendBroadcast(new Intent("android.action.show.floatwindow.sm").putExtra("float_window_width", 320)
                .putExtra("float_window_height", 240).putExtra("float_window_x", 30).putExtra("float_window_y", 40));
        pass(100);
        window = overlay();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 150, 120, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 150, 120, 0));
        assertEquals("moved by the finger's 50,20", "80&60", SharedPreferencesUtil.getFloatPos(app));
    }

    @Test
    public void theEdogSwitchesOnAndOffFromTheMenu() throws Exception {
        // An empty data file under EDOG_PATH is created before open. The setting switch is on and
        // the main switch is off, so the edog button shows.
        File data = new File(App.EDOG_PATH + "map03apk.bin");
        data.getParentFile().mkdirs();
        data.createNewFile();
        SharedPreferencesUtil.setEdogSettingBtnToggle(app, true);
        SharedPreferencesUtil.setEdogMainBtnToggle(app, false);
        open("single", "present");
        TextView label = (TextView) view(R.id.id_tv_middle_edog);
        assertEquals(View.VISIBLE, view(R.id.id_ly_middle_edog).getVisibility());
        view(R.id.id_ly_middle_edog).performClick();
        // peekNextStartedService leaves the queue as it is. The first click starts EdogService and
        // shows the on label and the layout, and the second click turns both off and stores the
        // main switch as off.
        assertEquals(EdogService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.edog_on), label.getText());
        assertEquals(View.VISIBLE, view(R.id.edog_layout).getVisibility());
        tap(R.id.id_ly_middle_edog);
        assertEquals(app.getString(R.string.edog_off), label.getText());
        assertEquals(View.GONE, view(R.id.edog_layout).getVisibility());
        assertFalse(SharedPreferencesUtil.getEdogMainBtnToggle(app));
    }

    @Test
    public void gpsFixesShowTheSpeedAndHeading() {
        open("single", "present");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two GPS listeners, one from the screen and one from the service, must both be registered
        // before a fix is sent.
        assertEquals("the screen's and the service's listeners", 2,
                shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(10f);
        fix.setBearing(100f);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches every registered listener. After 100 ms the direction icon and two speed
        // icons show the resources asserted below.
        shadowOf(lm).simulateLocation(fix);
        pass(100);
        assertEquals(R.mipmap.e, background(R.id.iv_direction));
        assertEquals(R.mipmap.d3, background(R.id.iv_speed_02));
        assertEquals(R.mipmap.d6, background(R.id.iv_speed_03));
    }

    @Test
    public void aClosedScreenKeepsNoGpsListenerNoArListenerAndNoRepostingTimers() {
        open("single", "present");
        // The handler is taken before destroy so that its queue can still be checked afterwards.
        Handler handler = ReflectionHelpers.getField(main, "mHandler");
        controller.pause().stop().destroy();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After destroy only the service's GPS listener remains and slot 2 of the upgrade
        // listeners is null; 500 ms later no WHAT_DRAW message is queued, so the draw loop did not
        // post itself again.
        assertEquals("the service's listener", 1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        FileDownloadInterface[] listeners = ReflectionHelpers.getField(UpgradeManager.getInstance(), "listeners");
        assertNull("the AR download's listener", listeners[2]);
        pass(500);
        assertFalse("the draw loop", handler.hasMessages((Integer) ReflectionHelpers.getField(main, "WHAT_DRAW")));
    }

    @Test
    public void backClosesTheMenuThenTheScreen() {
        open("single", "present");
        tap(R.id.id_menu_camera_select);
        assertEquals(View.VISIBLE, view(R.id.id_middle_layout).getVisibility());
        // The first back, down and up, only closes the open menu and leaves the screen running;
        // the next back down finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, view(R.id.id_middle_layout).getVisibility());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDeviceUpgradeDialogsShowOnResumeAndWhenTheCameraComesBack() {
        // With the upgrade flag set, resume shows the reset prompt before the camera connects.
        // After the camera connects, the same dialog shows success and the flag is cleared.
        SharedPreferencesUtil.setDevUpgrade(app, true);
        launch("single", "present");
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.dev_reset_content), prompt());
        // the camera comes back with its new firmware
        connect();
        assertEquals(app.getString(R.string.dev_upgrade_success), prompt());
        assertTrue(dialog().isShowing());
        assertFalse(SharedPreferencesUtil.isDevUpgrade(app));
    }

    @Test
    public void playbackStopsRecordingOpensTheListAndRecordingResumesAfter() {
        open("single", "present");
        // Playback switches the camera to its playback mode with recording off and opens
        // PlaybackActivityNew.
        tap(R.id.id_menu_play_back_layout);
        assertTrue(state().isCam_mode_state() && !state().isCam_rec_state());
        assertEquals(PlaybackActivityNew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        pass(500);
        // After stop and restart, 3 s are enough for the camera to leave playback mode and record
        // again.
        controller.restart().resume();
        pass(3000);
        assertFalse(state().isCam_mode_state());
        assertTrue(state().isCam_rec_state());
    }
}
