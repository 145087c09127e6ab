/*
 * Drives the settings screen's upgrade rows end to end: each test starts the maker's test server
 * from UpgradeMainScreenTest, resets the app's singletons, plugs the camera and builds
 * ActivitySettings. A tap goes through the activity's own row listener and then its dialog's
 * button, and the test lets time go by on the app's clock until the expected toast or started
 * activity appears. Server and camera are released after each test, so no download or client
 * outlives it.
 */
package com.telrilia.camera.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.telrilia.camera.MainScreenCase.passUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;


import com.telrilia.camera.App;
import com.telrilia.camera.MainScreenCase;
import com.telrilia.camera.MainScreenCase.Check;
import com.telrilia.camera.R;
import com.telrilia.camera.UpgradeMainScreenTest;
import com.telrilia.camera.bean.SetItem;
import com.telrilia.camera.iface.ISettingOnClickListener;
import com.telrilia.camera.manager.CmdManagerTest;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.customview.InstallPackagesPermissionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import host.MakerServer;
import host.Services;

/**
 * The settings screen's upgrade rows (about app, about device, AR), through ActivitySettings and
 * SettingPresenter to UpgradeManager and the maker's server stand-in, on the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSettingsTest {
    private Application app;
    private MakerServer server;
    private ActivitySettings settings;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        server = UpgradeMainScreenTest.serve(app);
        // Singletons are reset and the camera plugged before the activity is built, so its setup
        // starts from a new-process state.
        MainScreenCase.newProcess();
        CmdManagerTest.plug("single", "present", null);
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    @After
    public void close() {
        UpgradeMainScreenTest.stop(server);
        CmdManagerTest.unplug();
    }

    /**
     * The 300 ms let the tap's work on the looper and the camera's threads run before the caller
     * asserts.
     */
    private void check(int icon) {
        check(settings, icon);
        pass(300);
    }

    /** A tap on the settings row with that icon, then its dialog's button. */
    public static void check(ActivitySettings settings, int icon) {
        // The list and listener are private fields, read by reflection; every row whose icon
        // matches gets a click, so two rows with one icon would be tapped twice.
        List<SetItem> rows = ReflectionHelpers.getField(settings, "list");
        ISettingOnClickListener listener = ReflectionHelpers.getField(settings, "mListener");
        for (SetItem row : rows) {
            if (row.getIcon() == icon) {
                listener.onClick(row);
            }
        }
        // Only the latest dialog's btn_neg is pressed, so the row's click must have shown its
        // dialog synchronously.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
    }

    private void pass(long ms) {
        Services.pass(app, ms);
    }

    /**
     * passUntil steps 20 ms at a time for up to 16 s and never fails by itself, hence the assert
     * afterwards.
     */
    private void passUntilToast(final String text) {
        passUntil(app, 16000, new Check() {
            public boolean done() {
                return ShadowToast.showedToast(text);
            }
        });
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }

    /**
     * A null active network makes CameraStateUtil.isNetworkAvalible return false.
     */
    private void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void aboutAppAsksForTheInstallPermissionDownloadsANewerAppAndOffersItOrSaysNoUpdate() throws Exception {
        // With installs not allowed, the about row shows InstallPackagesPermissionDialog first,
        // and its OK opens the unknown-sources setting; the permission is then granted for the
        // rest of the test.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        check(R.mipmap.synmoon_icon_item_about);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof InstallPackagesPermissionDialog);
        asked.findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // 4 s at the server's pace: the progress is still on the screen after the check, on a loaded machine too
        byte[] apk = new byte[4 * 1024 * 1024];
        // One non-zero last byte makes the byte comparison catch a truncated file, which an
        // all-zero payload could hide.
        apk[apk.length - 1] = 7;
        // Version code 2 is offered and downloaded; the later entry with version code 1 gets
        // no_update instead.
        server.putFile("app", "camera-2.0.apk", 2, "2.0", apk);
        check(R.mipmap.synmoon_icon_item_about);
        assertTrue("the download shows its progress", ShadowDialog.getLatestDialog().isShowing());
        passUntilToast(app.getString(R.string.download_completed));
        assertArrayEquals(apk, Files.readAllBytes(new File(App.ROOT_PATH + "download/SMDriveRecorder.apk").toPath()));
        // The install intent points at the file provider's content URI and grants read access
        // rather than exposing the file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.telrilia.camera.fileprovider/download/SMDriveRecorder.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        server.putFile("app", "camera-1.0.apk", 1, "1.0", new byte[10]);
        check(R.mipmap.synmoon_icon_item_about);
        passUntilToast(app.getString(R.string.no_update));
    }

    @Test
    public void aboutAppOnChannelTwoAsksTheUpgradeService() {
        // Channel 2 asks the upgrade service instead of the maker's server: check_upgrade_ing,
        // then no_update, and network_error once the network is off.
        SharedPreferencesUtil.setAppUpgradeChannel(app, 2);
        check(R.mipmap.synmoon_icon_item_about);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.check_upgrade_ing)));
        assertEquals(app.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
        networkOff();
        check(R.mipmap.synmoon_icon_item_about);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theArRowDownloadsTheArAppOnceAndNeedsTheNetwork() {
        // 4 s at the server's pace: the second tap comes while it runs, on a loaded machine too
        server.putFile("ar", "amapauto-9.0.apk", 2005966, "9.0", new byte[4 * 1024 * 1024]);
        check(R.mipmap.synmoon_icon_item_ar);
        assertEquals(app.getString(R.string.back_downloading), ShadowToast.getTextOfLatestToast());
        // A second tap while the download runs only reports its progress and does not start
        // another download.
        check(R.mipmap.synmoon_icon_item_ar);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Downloading amapauto-9.0.apk: "));
        passUntilToast(app.getString(R.string.download_completed));
        networkOff();
        check(R.mipmap.synmoon_icon_item_ar);
        // The AR row reports no_network, not the network_error that the channel-2 about check
        // shows.
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }
}
