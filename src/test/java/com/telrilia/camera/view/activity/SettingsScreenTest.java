/*
 * Tests ActivitySettings. Each test plugs in a camera profile and a card state, opens the screen
 * and idles the main looper. Rows are found by collecting TextViews with a given id under the
 * grid, including header views kept as view tags. A row is the parent of the TextView with its
 * title. The flip and choose helpers act on a row the way a finger would; the tests then check the
 * row's label, the camera state in CmdManager or shared preferences. Several tests reopen the
 * screen to see that values are read back. The Config qualifiers give a 1280 by 2400 dp screen for
 * the laid-out rows to be searched.
 */
package com.telrilia.camera.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telrilia.camera.MainScreenCase.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.telrilia.camera.App;
import com.telrilia.camera.MainScreenCase.Check;
import com.telrilia.camera.R;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.CmdManagerTest;
import com.telrilia.camera.presenter.MainPresenter;
import com.telrilia.camera.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The settings screen on the stand-in camera: its rows by the camera's version, switches, choices and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h2400dp")
public class SettingsScreenTest {
    /**
     * This is the singleton the settings screen drives, so the camera state it holds can be
     * checked after each change.
     */
    private final CmdManager cmd = CmdManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivitySettings settings;

    @After
    public void unplugCamera() {
        // Every test plugs in its own profile through startCamera, so only unplugging is shared.
        CmdManagerTest.unplug();
    }

    /**
     * The card argument is "present" or "none"; the card state decides, for example, whether the
     * Record sound switch is refused.
     */
    private static void startCamera(String profile, String card) {
        CmdManagerTest.plug(profile, card, null);
    }

    /**
     * The field points at the newest screen. Tests that reopen call finish on the old one first,
     * so lookups only see the new screen.
     */
    private void open() {
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only views under the grid are searched, and only those it has created, so a row that was
     * never laid out is not found.
     */
    private List<TextView> texts(int id) {
        List<TextView> found = new ArrayList<>();
        collect(settings.findViewById(R.id.id_Headrs_GridView), id, found);
        return found;
    }

    /**
     * Every view with the id is cast to TextView. A header reached both as a child and as a tag
     * can be collected twice, which is why header names are deduplicated at 661.
     */
    private static void collect(View v, int id, List<TextView> found) {
        if (v.getId() == id) {
            found.add((TextView) v);
        }
        if (v.getTag() instanceof View) {
            collect((View) v.getTag(), id, found); // a header, drawn by the grid
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    private List<String> shown(int id) {
        List<String> s = new ArrayList<>();
        for (TextView t : texts(id)) {
            s.add(t.getText().toString());
        }
        return s;
    }

    /**
     * When no title matches, the error lists every title shown, to make a changed label easy to
     * spot.
     */
    private View row(String title) {
        for (TextView t : texts(R.id.iv_item_title)) {
            if (t.getText().toString().equals(title)) {
                return (View) t.getParent();
            }
        }
        throw new AssertionError("no row " + title + " in " + shown(R.id.iv_item_title));
    }

    private String value(String title) {
        return ((TextView) row(title).findViewById(R.id.tv_item_value)).getText().toString();
    }

    private Switch switchOf(String title) {
        return (Switch) row(title).findViewById(R.id.sw_btn);
    }

    /** A finger on the row's switch (the adapter hears only pressed switches). */
    private boolean flip(String title) {
        // After idling, the switch is looked up again by title instead of reusing s, so the result
        // is whatever the row now shows.
        Switch s = switchOf(title);
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        idle();
        return switchOf(title).isChecked();
    }

    private void choose(String title, int position) {
        // Clicking the row opens a single-choice AlertDialog, and position is the index of the
        // item in that list.
        row(title).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    @Test
    public void openingStopsRecordingAndShowsTheRowsTheVersionAllows() throws Exception {
        startCamera("single", "present");
        // Recording is started first so the test can check that opening the screen stops it; both
        // states are polled because the camera answers later.
        cmd.recToggle();
        await("recording", new Check() {
            public boolean done() {
                return cmd.getCurrentState().isCam_rec_state();
            }
        });
        open();
        await("recording stopped", new Check() {
            public boolean done() {
                return !cmd.getCurrentState().isCam_rec_state();
            }
        });
        // For the "single" profile every row appears, in this order.
        assertEquals(Arrays.asList("Resolution", "Flip image", "Video length", "Mirror image", "ADAS warnings in background",
                "Edog warnings in background", "Record sound", "Sound mode", "Format TF card", "G-sensor", "Volume",
                "Time-lapse recording", "Low-voltage protection", "Park monitor", "About the recorder", "About the app",
                "About AR navigation", "Edog", "Developer options"), shown(R.id.iv_item_title));
        // A LinkedHashSet keeps the first appearance of each header and drops repeats, giving the
        // groups in screen order.
        assertEquals(Arrays.asList("Image", "Device", "About", "Edog", "System"),
                new ArrayList<>(new LinkedHashSet<>(shown(R.id.header))));
        assertEquals("1080P", value("Resolution"));

        settings.finish();
        // The wifi profile adds both Wi-Fi rows and has no Resolution row.
        startCamera("wifi", "present");
        open();
        List<String> titles = shown(R.id.iv_item_title);
        assertTrue(titles.containsAll(Arrays.asList("Wi-Fi hotspot", "Wi-Fi hotspot info")));
        assertFalse(titles.contains("Resolution"));
    }

    @Test
    public void switchRowsChangeTheCameraAndShowAgainOnReopening() throws Exception {
        startCamera("wifi", "present");
        open();
        String[] titles = {"Flip image", "Mirror image", "Record sound", "Wi-Fi hotspot",
                "ADAS warnings in background", "Edog warnings in background"};
        final boolean[] want = new boolean[titles.length];
        // Each switch is flipped to the opposite of its current state, and want records the
        // expected state for the checks after reopening.
        for (int i = 0; i < titles.length; i++) {
            want[i] = !switchOf(titles[i]).isChecked();
            assertEquals(titles[i], want[i], flip(titles[i]));
        }
        await("camera took the switches", new Check() {
            public boolean done() {
                // The first four switches go to the camera: flip, mirror and Record sound compare
                // directly with the state bean, and a non-zero wifi state counts as on. The last
                // two are only stored in preferences.
                CameraStateBean st = cmd.getCurrentState();
                return st.isCam_flip_state() == want[0] && st.isCam_mirror_state() == want[1]
                        && st.isCam_mute_state() == want[2] && (st.getWifiState() != 0) == want[3];
            }
        });
        assertEquals(want[4], SharedPreferencesUtil.getAdasBackPlay(app));
        assertEquals(want[5], SharedPreferencesUtil.getEdogBackPlay(app));

        settings.finish();
        open();
        // The reopened screen must show every switch as it was left, read back from the camera and
        // preferences.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], want[i], switchOf(titles[i]).isChecked());
        }
    }

    @Test
    public void recordingSoundWithoutCardIsRefusedAndFlipsBack() {
        startCamera("single", "none");
        open();
        boolean before = switchOf("Record sound").isChecked();
        // With no card, the flip is refused: the switch returns to its old state, a toast asks for
        // a card, and the camera's mute state is unchanged.
        assertEquals(before, flip("Record sound"));
        assertEquals("Please insert a TF card", ShadowToast.getTextOfLatestToast());
        assertEquals(before, cmd.getCurrentState().isCam_mute_state());
    }

    @Test
    public void choiceRowsSetTheValueAndShowItsLabel() throws Exception {
        startCamera("single", "present");
        open();
        // Each row's item index maps to both a label and a camera value: Video length item 2 is "5
        // minutes" and duration 5; G-sensor item 3 is "High" and level 3; Volume item 0 is "Mute"
        // and volume 0.
        choose("Video length", 2);
        choose("G-sensor", 3);
        choose("Volume", 0);
        choose("Time-lapse recording", 1);
        choose("Low-voltage protection", 2);
        choose("Park monitor", 1);
        choose("Sound mode", 1);
        assertEquals("5 minutes", value("Video length"));
        assertEquals("High", value("G-sensor"));
        // Sound mode item 1 is shown as "Compatible (MediaPlayer)" but stored in preferences as 0;
        // it is never sent to the camera, so the polled check leaves it out.
        assertEquals("Compatible (MediaPlayer)", value("Sound mode"));
        assertEquals(0, SharedPreferencesUtil.getSoundModel(app));
        await("camera took the choices", new Check() {
            public boolean done() {
                return cmd.getCurrentState().getVideoDuration() == 5 && cmd.getGseneorLever() == 3 && cmd.getVolume() == 0
                        && cmd.getTimelapse_video_recording() == 1 && cmd.getLowVoltageProtection() == 2
                        && cmd.getParkingMonitoring() == 1;
            }
        });

        // read back from the camera
        settings.finish();
        open();
        assertEquals("5 minutes", value("Video length"));
        assertEquals("High", value("G-sensor"));
        assertEquals("Mute", value("Volume"));
        // After reopening, the labels must come back from the camera's stored values: time-lapse 1
        // is "10 minutes", low-voltage 2 is "Medium" and park monitor 1 is "Low".
        assertEquals("10 minutes", value("Time-lapse recording"));
        assertEquals("Medium", value("Low-voltage protection"));
        assertEquals("Low", value("Park monitor"));
        assertEquals("Compatible (MediaPlayer)", value("Sound mode"));
    }

    @Test
    public void formatAsksFormatsAndToasts() throws Exception {
        startCamera("single", "present");
        open();
        row("Format TF card").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Formatting erases every file on the TF card. Format it?",
                ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
        // In this dialog the confirming button has the id btn_neg. The success toast comes later,
        // so it is polled.
        ask.findViewById(R.id.btn_neg).performClick();
        await("formatted", new Check() {
            public boolean done() {
                return "Format succeeded".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aboutDeviceAndWifiInfoShowTheCamerasValues() {
        startCamera("wifi", "present");
        open();
        row("About the recorder").performClick();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        // The recorder version comes from the camera and is shown in the dialog's message view.
        assertEquals("Recorder version: SM_v2.2.3_10W", msg.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        row("Wi-Fi hotspot info").performClick();
        // The Wi-Fi dialog is filled from the camera's values on the main looper, so it is read
        // only after idling.
        idle();
        Dialog wifi = ShadowDialog.getLatestDialog();
        String[] expected = cmd.getWiFiNameAndPwd();
        assertTrue(expected[0].startsWith("SIM_DVR_"));
        assertEquals(expected[0], ((TextView) wifi.findViewById(R.id.wifi_name_value)).getText().toString());
        assertEquals("12345678", ((TextView) wifi.findViewById(R.id.wifi_pwd_value)).getText().toString());
    }

    @Test
    public void edogRowCopiesItsDataOrAsksForPermission() throws Exception {
        startCamera("single", "present");
        File data = new File(App.EDOG_PATH + "map03apk.bin");
        // The Edog data file is deleted first, so turning Edog on must copy it again.
        data.delete();
        open();
        // Without permissions, the flip requests exactly MainPresenter.PERMISSIONS and leaves the
        // switch off.
        flip("Edog");
        await("permission asked", new Check() {
            public boolean done() {
                return shadowOf(settings).getLastRequestedPermission() != null;
            }
        });
        assertEquals(Arrays.asList(MainPresenter.PERMISSIONS),
                Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions));
        assertFalse(switchOf("Edog").isChecked());

        shadowOf(app).grantPermissions(MainPresenter.PERMISSIONS);
        // Once the permissions are granted, the same flip copies the data file, stores the setting
        // and leaves the switch on.
        flip("Edog");
        await("edog on", new Check() {
            public boolean done() {
                return SharedPreferencesUtil.getEdogSettingBtnToggle(app);
            }
        });
        assertTrue(data.length() > 0);
        assertTrue(switchOf("Edog").isChecked());
    }

    @Test
    public void developerOptionsOpenTheDebugPage() {
        startCamera("single", "present");
        open();
        row("Developer options").performClick();
        // The row starts DebugActivity with a plain intent, checked through the shadow's queue of
        // started activities.
        assertEquals(DebugActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
