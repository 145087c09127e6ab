/*
 * Drives MainActivity's upgrade paths end to end under Robolectric: the device report the app
 * sends to the MakerServer, the AR-app download started from the AR button, and the firmware
 * upgrade started from ActivitySettings over the main screen. Before each test a MakerServer is
 * started through serve, HttpRequest is pointed at it by a system property, and the main screen is
 * opened with the inherited open. After each test, stop shuts the server down and clears the
 * property. Tests poll with passUntil, then inspect the server's recorded reports and the app's
 * toasts, dialogs, views and started intents.
 */
package com.telrilia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telrilia.camera.appupgrade.DownloadApkBean;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.view.activity.ActivitySettings;
import com.telrilia.camera.view.activity.UpgradeSettingsTest;
import com.telrilia.camera.view.customview.DevUpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import host.Gpu;
import host.MakerServer;
import host.Services;

/**
 * The main screen's upgrade jobs (device report, AR button, the device upgrade from the settings over it), as the
 * launcher opens MainActivity bound to the real ForegroundService on the stand-in camera, against the maker's server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.Binding.class, Gpu.class})
public class UpgradeMainScreenTest extends MainScreenCase {
    private MakerServer server;

    @Before
    public void start() {
        // The server must be up and its URL set before open, so that requests the main screen
        // makes once it is open reach this server.
        server = serve(app);
        open("single", "present");
    }

    @After
    public void stop() {
        stop(server);
    }

    /**
     * The maker's server stand-in, with installs allowed, and the app as a new process finds it: no download
     * yet, the app's folder on this run's storage.
     */
    public static MakerServer serve(Application app) {
        // Lets the shadow package manager report that this app may request package installs,
        // before any test reaches the install step.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MakerServer server = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, server.baseUrl());
        // Static fields survive from test to test in the same JVM, so each setup replaces the
        // download record with a fresh DownloadApkBean.
        UpgradeManager.currentApkInfo = new DownloadApkBean();
        // The root path is static as well, so it is rebuilt from this run's external storage
        // directory rather than kept from an earlier test.
        App.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uvccameramjpeg/";
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return server;
    }

    // Clearing the property matters: HttpRequestTest shows that with it unset, requests fail as no
    // network instead of reaching a stopped server.
    public static void stop(MakerServer server) {
        server.stop();
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
    }

    /** The AR button, then the download button of the dialog it opens. */
    private void tapArAndDownload() {
        view(R.id.id_middle_ar_control).performClick();
        // The dialog's text must be the AR prompt before OK is tapped, so that no other dialog is
        // confirmed by mistake.
        assertEquals(app.getString(R.string.ar_msg), prompt());
        dialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void tenSecondsAfterStartTheServerHasTheDeviceReport() {
        // Waits up to 16 s for the first report, a margin over the ten seconds the test name
        // gives. The version expected below is the one CmdManagerTest shows the single-profile
        // camera reporting.
        passUntil(app, 16000, new Check() {
            public boolean done() {
                return !server.reports().isEmpty();
            }
        });
        // Only the first recorded report is checked, so later reports in the same run do not
        // change the outcome.
        Map<String, String> report = server.reports().get(0);
        assertEquals(CmdManager.getInstance().getDVRUid(), report.get("recorder_id"));
        assertEquals("SM_v2.2.3_1080P", report.get("recorder_version"));
        assertEquals("616", report.get("local_vendor_id"));
        assertEquals("其它", report.get("local_vendor_name"));
        assertEquals("1.0", report.get("app_version"));
    }

    @Test
    public void theArButtonDownloadsTheMissingArAppWithItsProgressOnTheScreen() {
        // 4 s at the server's pace: time to see the progress and tap again while it runs, on a loaded machine too
        server.putFile("ar", "amapauto-9.0.apk", 2005966, "9.0", new byte[4 * 1024 * 1024]);
        tapArAndDownload();
        // The progress text stays empty until the download's first update, so non-empty text shows
        // that the download has started.
        final TextView progress = main.findViewById(R.id.tv_ar_download_progress);
        passUntil(app, 16000, new Check() {
            public boolean done() {
                return progress.getText().length() > 0;
            }
        });
        assertEquals(View.VISIBLE, view(R.id.ar_layout).getVisibility());
        // The text is passed as the assertion message, so a failure shows what the view actually
        // held.
        assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("Downloading amapauto-9.0.apk: "));
        // A second tap while the download runs must not start another download; the app answers
        // with the back_downloading toast instead.
        tapArAndDownload();
        assertEquals(app.getString(R.string.back_downloading), ShadowToast.getTextOfLatestToast());
        passUntil(app, 16000, new Check() {
            public boolean done() {
                return ShadowToast.showedToast(app.getString(R.string.download_completed));
            }
        });
        // Once the download completes, the progress area is hidden and an install intent is
        // started, with a FileProvider URI under the download path named after the served file.
        assertEquals(View.GONE, view(R.id.ar_layout).getVisibility());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.telrilia.camera.fileprovider/download/amapauto-9.0.apk", install.getData().toString());

        // With no active network, a third attempt ends in the no_network toast; pass(100) gives
        // the tap's work time to run before the toast is read.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapArAndDownload();
        pass(100);
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    /** The settings screen's device upgrade dialog's text once it shows that, or what it shows after 10 s. */
    private String devDialogShows(ActivitySettings settings, final int text) {
        // The dialog is read from ActivitySettings' private field, since the test has no other
        // handle to it.
        DevUpgradeDialog dialog = ReflectionHelpers.getField(settings, "dialog");
        final TextView content = dialog.findViewById(R.id.content);
        // If the text never matches within 10 s, the text returned is whatever is showing, so the
        // caller's assertEquals reports the actual message.
        passUntil(app, 10000, new Check() {
            public boolean done() {
                return content.getText().toString().equals(app.getString(text));
            }
        });
        assertTrue(dialog.isShowing());
        return content.getText().toString();
    }

    @Test
    public void aboutDeviceInSettingsWritesNewerFirmwareAndTheCameraComesBackRunningIt() {
        // the AR prompt seen once on the main screen, then the settings over it
        view(R.id.id_middle_ar_control).performClick();
        // Cancelling the AR prompt closes it, so the later check that dialog() is not showing
        // concerns only the upgrade result.
        dialog().findViewById(R.id.cancel).performClick();
        view(R.id.id_middle_set).performClick();
        // Builds ActivitySettings from the intent the main screen started, then pauses and stops
        // the main screen as Android does when an activity covers it.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        controller.pause().stop();

        // A 200 KB image whose first 15 bytes hold the version string, exactly the length of
        // "SM_v2.2.4_1080P".
        byte[] image = new byte[200 * 1024];
        System.arraycopy("SM_v2.2.4_1080P".getBytes(), 0, image, 0, 15);
        server.putFile("dev", "SM_v2.2.4_1080P.bin", 224, "2.2.4", image);
        UpgradeSettingsTest.check(settings, R.mipmap.synmoon_icon_item_about_app);
        // The dialog first shows the reset message and then success. Afterwards the camera reports
        // the new version, having come back running the written image.
        assertEquals(app.getString(R.string.dev_reset_content), devDialogShows(settings, R.string.dev_reset_content));
        assertEquals(app.getString(R.string.dev_upgrade_success), devDialogShows(settings, R.string.dev_upgrade_success));
        assertEquals("SM_v2.2.4_1080P", CmdManager.getInstance().getDeviceVersionAgain());
        pass(1000);
        assertFalse("the main screen shows the success no second time", dialog().isShowing());

        // another model's firmware: the camera refuses it
        System.arraycopy("SM_v2.2.5_10W  ".getBytes(), 0, image, 0, 15);
        server.putFile("dev", "SM_v2.2.5_10W.bin", 225, "2.2.5", image);
        UpgradeSettingsTest.check(settings, R.mipmap.synmoon_icon_item_about_app);
        assertEquals(app.getString(R.string.dev_upgrade_file_check_fail), devDialogShows(settings, R.string.dev_upgrade_file_check_fail));
    }
}
