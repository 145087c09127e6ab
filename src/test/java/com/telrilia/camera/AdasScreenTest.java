/*
 * Robolectric tests of the ADAS button on the main screen, run through the MainScreenCase
 * lifecycle. They cover the path from a tap to the dialog: the network check, the bound-service
 * check, the request to a server whose address comes from a system property, and the refusal or
 * 30-second timeout text that replaces "activating". They also cover whether the service stays
 * bound after the screen closes, and how the ADAS overlay follows the camera closing and coming
 * back.
 */
package com.telrilia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.activity.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import host.Gpu;
import host.MakerServer;
import host.Services;

/**
 * The ADAS jobs of the main screen, bound to the real ForegroundService on the stand-in camera, whose
 * activation code is unset; the engine's licence and the maker's server always refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.Binding.class, Gpu.class})
public class AdasScreenTest extends MainScreenCase {

    // The property is global to the JVM, so clearing it keeps a later test from reaching a server
    // that this test has already stopped.
    @After
    public void noServer() {
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
    }

    private void open() {
        open("single", "present");
    }

    /** The ADAS button, then the prompt's text once it changed from "activating" (or after 3 s). */
    private String tapAdas() {
        view(R.id.id_middle_adas).performClick();
        return answer();
    }

    // Polls in 20 ms steps for up to 3 s and returns whatever text is shown at the end; a prompt
    // still stuck on "activating" is returned as it is, so the caller's assertion reports it.
    private String answer() {
        passUntil(app, 3000, new Check() {
            public boolean done() {
                return !prompt().equals(app.getString(R.string.adas_activate_ing));
            }
        });
        return prompt();
    }

    // Visibility is read from the dialog's own views, which lets the tests tell the progress state
    // from the answered state, where the ok button shows.
    private boolean shown(int id) {
        return dialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void activationAsksTheServerWithTheCameraUidAndShowsItsRefusal() {
        // A local server handles the request, and the property points the app's HttpRequest at its
        // address.
        MakerServer server = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, server.baseUrl());
        try {
            open();
            assertEquals("0000000000000000", CmdManager.getInstance().getUUIDCode());
            view(R.id.id_middle_adas).performClick();
            assertTrue(dialog().isShowing());
            assertEquals(app.getString(R.string.adas_activate_ing), prompt());
            assertTrue(shown(R.id.progress));
            assertFalse(shown(R.id.ok));

            // The refusal starts with the fail string and a comma, followed by the server's
            // message; that message must name the camera's DVR uid, which proves the request
            // carried it.
            String text = answer();
            assertTrue(text, text.startsWith(app.getString(R.string.adas_activate_fail) + ","));
            assertTrue(text, text.contains("refused for sn " + CmdManager.getInstance().getDVRUid()));
            assertTrue(shown(R.id.ok));
            assertFalse(shown(R.id.progress));
            assertFalse(main.mAdasService.getAdasState());

            // a well-formed code on the camera is no licence: the engine refuses it, so the button asks again
            CmdManager.getInstance().setUUIDCode("0123456789ABCDEF");
            // A second tap sends the request again instead of showing an earlier result, and ADAS
            // stays off.
            assertTrue(tapAdas().startsWith(app.getString(R.string.adas_activate_fail)));
            assertFalse(main.mAdasService.getAdasState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void activationNeedsTheNetworkThenTheBoundService() {
        open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is saved so it can be restored further down.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without a network the dialog answers at once with the first-activate text and an ok
        // button, and shows no progress.
        assertEquals(app.getString(R.string.adas_first_activate), tapAdas());
        assertTrue(shown(R.id.ok));
        assertFalse(shown(R.id.progress));

        // the network is back, but the service went away
        shadowOf(cm).setActiveNetworkInfo(network);
        ForegroundService service = main.mAdasService;
        // The screen's private ServiceConnection is called directly, which drops the binding as
        // the system would; after that the tap reports that the service has not started.
        ServiceConnection connection = ReflectionHelpers.getField(main, "mConnection");
        connection.onServiceDisconnected(new ComponentName(app, ForegroundService.class));
        assertFalse((Boolean) ReflectionHelpers.getField(service, "isBindService"));
        assertEquals(app.getString(R.string.server_is_not_start), tapAdas());
    }

    @Test
    public void theActivatingPromptTimesOutAfterThirtySecondsWithoutAnAnswer() throws Exception {
        // Port 0 with a backlog of 1 on loopback accepts the connection but never answers, so the
        // request hangs and only the app's timer can end the wait.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
        try {
            open();
            view(R.id.id_middle_adas).performClick();
            // the request is on its way and the server says nothing, while the app's clock runs ahead
            pass(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertEquals(app.getString(R.string.adas_activate_ing), prompt());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(app.getString(R.string.time_out), prompt());
            assertTrue(shown(R.id.ok));
            assertTrue(dialog().isShowing());
        } finally {
            silent.close();
        }
    }

    @Test
    public void leavingTheScreenKeepsAdasOnInTheBackgroundOnlyWhenSet() {
        // With background play on, back finishes the screen and the service stays bound even after
        // destroy.
        SharedPreferencesUtil.setAdasBackPlay(app, true);
        open();
        ForegroundService service = main.mAdasService;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertTrue((Boolean) ReflectionHelpers.getField(service, "isBindService"));

        SharedPreferencesUtil.setAdasBackPlay(app, false);
        open();
        // The service kept from the first open is the one checked here, so reopening binds to the
        // same object; with background play off, back unbinds it at once.
        assertTrue((Boolean) ReflectionHelpers.getField(service, "isBindService"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertFalse((Boolean) ReflectionHelpers.getField(service, "isBindService"));
    }

    @Test
    public void theCameraGoingAndComingBackHidesAndShowsTheOverlayAsAdasIsSet() {
        // ADAS is switched on before launch so that the overlay shows once the camera is up.
        SharedPreferencesUtil.setAdasToggle(app, true);
        // as the launcher opens the app: the service, then the screen, which the camera tells first
        Robolectric.buildActivity(GuideActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Services.step(app);
        open();
        View overlay = view(R.id.svdraw);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // tv_adas_check is a view of the calibration bar, so it must not show while the overlay
        // does.
        assertFalse("check belongs to the calibration bar", view(R.id.tv_adas_check).isShown());

        // After the camera closes, 1 s is enough to hide both the overlay and the calibrate label.
        CmdManager.getInstance().closeDev();
        pass(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, view(R.id.tv_main_calibrate).getVisibility());
        // with the camera off there is no serial number to ask the server with
        assertEquals(app.getString(R.string.adas_activate_fail) + "," + app.getString(R.string.onlyfile_tips)
                + ",fd device closed cmd device closed", tapAdas());

        // the camera comes back (the USB permission granted)
        app.sendBroadcast(new Intent("com.android.lorvivan.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        pass(1500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
