/*
 * Tests three screens under Robolectric with the "single" camera profile plugged in before each
 * test and unplugged after it: the developer page, the park monitor page and a page that shows a
 * web view. Each test builds its activity with setup() and reads or clicks views by id through the
 * click and text helpers. It then checks what the clicks changed: shared preferences, the
 * CmdManager state, log files on disk, spoken text, picker dialogs, or the broadcasts the
 * application sent. After clicks that post work, the main looper is idled so that queued updates
 * run before the assertions.
 */
package com.telrilia.camera.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telrilia.camera.MainScreenCase.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvivan.cameramjpeg.UvcCamera;
import com.telrilia.camera.App;
import com.telrilia.camera.MainScreenCase.Check;
import com.telrilia.camera.R;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.CmdManagerTest;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.List;

/**
 * Developer options (DebugActivity) and the screens started only by intent: park monitor, feedback page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {
    /**
     * CmdManager is a singleton, so this is the same manager the screens drive, which lets the
     * park monitor test read back what its clicks sent.
     */
    private final CmdManager cmd = CmdManager.getInstance();
    private Application app;

    @Before
    public void plugInCamera() {
        // The application is needed to read shared preferences and the broadcasts recorded by
        // Robolectric's shadow.
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the "single" profile and the card state "present"; the @After
        // method undoes this.
        CmdManagerTest.plug("single", "present", null);
    }

    @After
    public void unplugCamera() {
        CmdManagerTest.unplug();
    }

    /**
     * The cast means id must name a Button, or the helper throws ClassCastException.
     */
    private static void click(DebugActivity a, int id) {
        ((Button) a.findViewById(id)).performClick();
    }

    /**
     * Works for any TextView subclass, so it also reads the labels of Buttons and Switch rows.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void debugPageShowsDiagnosticsAndItsButtonsSwitchSettings() throws Exception {
        DebugActivity a = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The whole debug text is passed as the failure message, so a mismatch prints what the
        // page showed.
        assertTrue(text(a, R.id.debugInfo), text(a, R.id.debugInfo).contains("dev packagename:sim.dvr_871_gps_speaker"));
        assertTrue(text(a, R.id.debugInfo).contains("pkg:com.telrilia.camera pre:fv cmd :fvlog"));
        assertEquals("USB protocol 1", text(a, R.id.toggleUsbProtocol));

        // log files on, then off
        String day = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        // The file name is built from today's date in yyyy-MM-dd form, the same pattern the
        // assertion on the init log uses.
        File log = new File(App.LOG_PATH + "log" + day + ".txt");
        // The first click creates both the day's log file and its init log and sets
        // LogUtils.isWirteInitLog; the second click at 84 removes the log file and clears the
        // flag.
        click(a, R.id.logToggle);
        assertTrue(log.exists() && new File(App.LOG_PATH + "initLog" + day + ".txt").exists());
        assertTrue(LogUtils.isWirteInitLog);
        assertEquals("Log files: on", text(a, R.id.logToggle));
        click(a, R.id.logToggle);
        assertFalse(log.exists() || LogUtils.isWirteInitLog);
        assertEquals("Log files: off", text(a, R.id.logToggle));

        // Robolectric starts each test with empty preferences, so one click turns auto-open from
        // off to on.
        click(a, R.id.autoOpen);
        assertTrue(SharedPreferencesUtil.isAutoOpen(app));
        // After one click the channel is 2, and the button label shows the same number.
        click(a, R.id.upgradeAppChannel);
        assertEquals(2, SharedPreferencesUtil.getAppUpgradeChannel(app));
        assertEquals("App upgrade channel: 2", text(a, R.id.upgradeAppChannel));

        // The spoken text reaches the TextToSpeech shadow only after the main looper has run the
        // posted work.
        click(a, R.id.testBtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lane departure warning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // the other USB protocol: camera released, screens closed, then the app is asked to end
        click(a, R.id.toggleUsbProtocol);
        // The alternate protocol is stored as 200 before the camera is released and the page
        // finishes.
        assertEquals(200, SharedPreferencesUtil.getUsbProtocol(app));
        assertFalse(UvcCamera.getInstance().isInit());
        assertTrue(a.isFinishing());
        // The kill broadcast is sent some time after the click, so the check is polled; it only
        // looks at the most recent broadcast.
        await("the app asked to end", new Check() {
            public boolean done() {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                return !sent.isEmpty() && "android.action.kill.process".equals(sent.get(sent.size() - 1).getAction());
            }
        });
    }

    @Test
    public void parkMonitorScreenReadsAndSetsTheCamera() {
        // The page shows the camera's values in views whose ids suggest otherwise: currentDate
        // holds the start time, 22:00, and currentTime holds the duration in hours, 12.
        ParkMonitorActivity a = Robolectric.buildActivity(ParkMonitorActivity.class).setup().get();
        assertEquals("22:00", text(a, R.id.currentDate));
        assertEquals("12", text(a, R.id.currentTime));
        Switch toggle = a.findViewById(R.id.sw_btn_toggle);
        // Park monitoring starts off, so one click must turn it on in the camera.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(cmd.getParkMonitorEnable());

        // start time: the picker opens on the shown time; OK sends it
        ((RelativeLayout) a.findViewById(R.id.selectDate)).performClick();
        // Pressing OK without moving the wheels sends back the time that was shown, so the start
        // hour stays 22.
        pickerDialogOk();
        assertEquals(22, cmd.getParkMonitorStartTime().getHour());
        ((RelativeLayout) a.findViewById(R.id.selectTime)).performClick();
        // The first wheel of the duration picker is the hour; setting it to 5 makes the page show
        // "05" and the camera store 5.
        android.widget.NumberPicker hour = findPicker();
        hour.setValue(5);
        pickerDialogOk();
        assertEquals("05", text(a, R.id.currentTime));
        assertEquals(5, cmd.getParkMonitorDuration());
    }

    /**
     * Expects the latest dialog to be an AlertDialog whose custom area holds a LinearLayout of
     * NumberPickers, and returns the first picker.
     */
    private static android.widget.NumberPicker findPicker() {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout wheels = (LinearLayout) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        return (android.widget.NumberPicker) wheels.getChildAt(0);
    }

    /**
     * Idling after OK lets the command and the text update posted by the dialog run before the
     * caller asserts.
     */
    private static void pickerDialogOk() {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackPageLoadsItsAddress() {
        TuXiaoTuActivity a = Robolectric.buildActivity(TuXiaoTuActivity.class).setup().get();
        // Checks the page's title text and the last URL the WebView shadow recorded as loaded.
        assertEquals("免小巢", text(a, R.id.id_tv_sample_title));
        assertEquals("https://support.qq.com/product/YOUR_PRODUCT_ID", shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The back area is a plain view, not a button; clicking it must finish the activity.
        a.findViewById(R.id.id_ll_sample_back).performClick();
        assertTrue(a.isFinishing());
    }
}
