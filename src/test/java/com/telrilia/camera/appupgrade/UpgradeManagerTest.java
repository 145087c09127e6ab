package com.telrilia.camera.appupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lorvivan.cameramjpeg.UvcCamera;
import com.telrilia.camera.R;
import com.telrilia.camera.bean.DevFileName;
import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.DevFileNameManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    private MakerServer server;
    private Application app;

    /** Records what UpgradeManager reports, as a screen's listener would receive it. */
    static class Listener implements FileDownloadInterface {
        final List<Float> progress = new ArrayList<Float>();
        final CountDownLatch done = new CountDownLatch(1);
        String offeredUrl, completed, failed;
        int offeredVersion, offeredSize;

        @Override
        public void progress(float p, long downloadedSize, long apkSize) {
            progress.add(p);
        }

        @Override
        public void update(int versionCode, String url, String desc, String versionName, int fileSize) {
            offeredVersion = versionCode;
            offeredUrl = url;
            offeredSize = fileSize;
        }

        @Override
        public void complete(String path) {
            completed = path;
            done.countDown();
        }

        @Override
        public void fail(int code, String text) {
            failed = text;
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = MakerServer.start();
        System.setProperty(HttpRequest.SERVER_URL_PROPERTY, server.baseUrl());
        UpgradeManager.init(app, "DriverRecord.apk");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
    }

    @Test
    public void newerAppIsOfferedDownloadedWithProgressAndInstalled() throws Exception {
        byte[] apk = new byte[200 * 1024];
        apk[apk.length - 1] = 7;
        server.putFile("app", "camera-2.0.apk", 2, "2.0", apk);
        Listener listener = new Listener();
        UpgradeManager.getInstance().setOnAppProgressChangeListener(listener);

        UpgradeManager.getInstance().checkAppUpdate();
        assertEquals(2, listener.offeredVersion);
        assertEquals(apk.length, listener.offeredSize);
        UpgradeManager.getInstance().update(listener.offeredVersion, listener.offeredUrl, "", "2.0", listener.offeredSize);
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));

        assertEquals(null, listener.failed);
        assertEquals(100f, listener.progress.get(listener.progress.size() - 1), 0f);
        assertTrue(listener.progress.size() > 10);
        assertArrayEquals(apk, Files.readAllBytes(new File(listener.completed).toPath()));
        assertTrue(listener.completed.endsWith("/DriverRecord.apk"));
        assertEquals(DownloadApkBean.NOT_DOWNLOAD, UpgradeManager.currentApkInfo.getState());
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void appNotNewerOrNoServerIsNotOffered() {
        server.putFile("app", "camera-1.0.apk", 1, "1.0", new byte[10]);
        Listener listener = new Listener();
        UpgradeManager.getInstance().setOnAppProgressChangeListener(listener);
        UpgradeManager.getInstance().checkAppUpdate();
        assertEquals(null, listener.offeredUrl);
        assertEquals(app.getString(R.string.no_update), listener.failed);

        System.clearProperty(HttpRequest.SERVER_URL_PROPERTY);
        UpgradeManager.getInstance().checkAppUpdate();
        assertEquals(app.getString(R.string.no_network), listener.failed);
    }

    @Test
    public void secondDownloadIsRefusedWithTheStateText() throws Exception {
        server.putFile("ar", "amapauto.apk", 3, "3.0", new byte[4 * 1024 * 1024]);
        Listener listener = new Listener();
        UpgradeManager.getInstance().setOnArProgressChangeListener(listener);
        UpgradeManager.getInstance().checkGDArUpdate();
        UpgradeManager.getInstance().downFile(listener.offeredUrl, listener.offeredSize);

        Listener second = new Listener();
        UpgradeManager.getInstance().setOnArProgressChangeListener(second);
        UpgradeManager.getInstance().downFile(listener.offeredUrl, listener.offeredSize);
        assertTrue(second.failed, second.failed.startsWith("Downloading amapauto.apk:"));
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertEquals(null, listener.failed);
    }

    @Test
    public void newerFirmwareIsWrittenToTheCameraWhichRestartsRunningIt() throws Exception {
        System.setProperty("dvr.profile", "wifi");
        DevFileName name = new DevFileName("fv", "fvlog", app.getPackageName());
        DevFileNameManager.getInstance().getDevList().add(name);
        try {
            UvcCamera.getInstance().releaseUvccamera();
            UvcCamera.getInstance().initUvccamera();
            byte[] image = new byte[40000];
            System.arraycopy("SM_v2.2.9_10W".getBytes(), 0, image, 0, 13);
            server.putFile("dev", "SM_v2.2.9_10W.bin", 229, "2.2.9", image);
            Listener listener = new Listener();
            UpgradeManager.getInstance().setOnDevProgressChangeListener(listener);

            UpgradeManager.getInstance().checkDevUpdate();
            assertEquals(229, listener.offeredVersion);
            UpgradeManager.getInstance().update(229, listener.offeredUrl, "", "2.2.9", listener.offeredSize);
            assertTrue(listener.done.await(10, TimeUnit.SECONDS));
            assertEquals(null, listener.failed);

            long end = System.currentTimeMillis() + 10000;
            while (!"SM_v2.2.9_10W".equals(CmdManager.getInstance().getDeviceVersionAgain())) {
                assertTrue("the camera never came back with the new firmware", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        } finally {
            DevFileNameManager.getInstance().getDevList().remove(name);
            UvcCamera.getInstance().releaseUvccamera();
            System.clearProperty("dvr.profile");
        }
    }
}
