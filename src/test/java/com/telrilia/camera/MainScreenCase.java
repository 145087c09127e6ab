package com.telrilia.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.autonavi.amapauto.gdarcameraservicedemo.DeviceConnectManager;
import com.autonavi.amapauto.gdarcameraservicedemo.GDArCameraService;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.telrilia.camera.aidlprotocol.RemoteCmdManager;
import com.telrilia.camera.aidlprotocol.service.AshService;
import com.telrilia.camera.external.External;
import com.telrilia.camera.location.MyLocationManager;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.CmdManagerTest;
import com.telrilia.camera.manager.DecodeManager;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.manager.VideoDownloadManager;
import com.telrilia.camera.presenter.MainPresenter;
import com.telrilia.camera.thirdparty.CmdProcess;
import com.telrilia.camera.view.customview.DevUpgradeDialog;
import com.telrilia.camera.view.h264.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import host.Services;

/**
 * The main screen as the launcher opens it, for tests: MainActivity bound to the real ForegroundService
 * (started and bound as the start command's host does), on the stand-in camera, released after each test.
 * A test class that extends it runs with @Config(shadows = {Services.Binding.class, Gpu.class}).
 */
public abstract class MainScreenCase {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainPresenter.PERMISSIONS);
        newProcess();
    }

    /** The app's singletons start afresh, as in a new process (and no client is left for other tests). */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(CmdManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(MyLocationManager.class, "intance", null);
        ReflectionHelpers.setStaticField(External.class, "mExternal", null);
        for (Class<?> type : new Class<?>[]{SoundManager.class, DecodeManager.class, DeviceConnectManager.class,
                CameraStateIml.class, RemoteCmdManager.class, CmdProcess.class, AshService.class, VideoDownloadManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(GDArCameraService.class, "igdCameraStateCallBack", null);
        ReflectionHelpers.setStaticField(GDArCameraService.class, "isCameraOpened", false);
        Utils.venDor = -1;
    }

    @After
    public void close() {
        if (controller != null && !main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Services.reset();
        CmdManagerTest.unplug();
    }

    protected void open(String profile, String card) {
        launch(profile, card);
        connect();
    }

    /** The screen as the launcher opens it; the service and the camera start as time goes by. */
    protected void launch(String profile, String card) {
        System.setProperty("dvr.profile", profile);
        System.setProperty("dvr.sdcard", card);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    protected void connect() {
        passUntil(app, 5000, new Check() {
            public boolean done() {
                return UvcCamera.getInstance().isInit() && main.mAdasService != null;
            }
        });
        pass(1500);
    }

    /** Lets time go by on the app's clock and the real one (the camera's threads), as the phone does. */
    protected void pass(long ms) {
        Services.pass(app, ms);
    }

    /** What a test waits for. */
    public interface Check {
        boolean done();
    }

    /** Lets time go by as pass does until the check holds, for ms at most; the caller asserts what it got. */
    public static void passUntil(Application app, long ms, Check check) {
        for (long t = 0; t < ms && !check.done(); t += 20) {
            Services.pass(app, 20);
        }
    }

    /** For a test without the host's services: lets the main looper and the camera's threads run until the check holds. */
    public static void await(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected View view(int id) {
        return main.findViewById(id);
    }

    /** The screen's dialog for upgrades and ADAS activation, and its text. */
    protected DevUpgradeDialog dialog() {
        return ReflectionHelpers.getField(main, "dialog");
    }

    protected String prompt() {
        return ((TextView) dialog().findViewById(R.id.content)).getText().toString();
    }
}
