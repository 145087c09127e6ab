/*
 * Drives the app's interfaces for other apps end to end under Robolectric. The AIDL services
 * (AshService, AidlService, GDArCameraService) are bound through a proxy binder that forces every
 * call through parcelled transactions, and the broadcast protocols are received by the running
 * ForegroundService. Setup starts ForegroundService before each test and waits for UvcCamera to
 * initialise; tear-down destroys it and deletes recorded clips. Replies come from the app's
 * threads and its main looper, so the helpers poll: callbacks push strings onto the told and
 * frames queues, which next and poll read, and sent walks the app's broadcast history with the
 * seen cursor. pass advances real time and the paused main looper together, so both kinds of work
 * move on.
 */
package com.telrilia.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telrilia.camera.MainScreenCase.newProcess;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraService;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack;
import com.autonavi.amapauto.gdarcameraservice.IGDSize;
import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;
import com.autonavi.amapauto.gdarcameraservice.model.GDArCameraParam;
import com.autonavi.amapauto.gdarcameraservicedemo.DeviceConnectManager;
import com.autonavi.amapauto.gdarcameraservicedemo.GDArCameraService;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.serenegiant.usb.USBUtil;
import com.telrilia.camera.App;
import com.telrilia.camera.IAidlDataCallback;
import com.telrilia.camera.ISocolYuvAidlInterface;
import com.telrilia.camera.MainActivity;
import com.telrilia.camera.MainScreenTest;
import com.telrilia.camera.R;
import com.telrilia.camera.aidl.AidlService;
import com.telrilia.camera.aidl.ISmAidlInterface;
import com.telrilia.camera.aidlprotocol.service.AshService;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.CmdManagerTest;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.thirdparty.ruijie.RuiJieBroadConst;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.utils.GlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import host.FrameDecoder;

/**
 * The interfaces for other apps, each reached as another app reaches it: the AIDL services bound
 * through their binders (every call marshalled, as from another process), the broadcasts sent to the
 * running ForegroundService, which starts the stand-in camera and takes its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    /**
     * Package name passed as the client on every AR camera call; the reply to KEY_TYPE 12116 is
     * asserted to be addressed to it.
     */
    private static final String AMAP = "com.autonavi.amapauto";
    /**
     * Action of the app's replies to LORVIVAN requests; reply() and the state lookup both filter
     * on it.
     */
    private static final String RECV = "LORVIVAN_BROADCAST_RECV";

    private Application app;
    private ServiceController<ForegroundService> hub;
    /**
     * Replies and state lines written by the callbacks, taken one at a time and in arrival order
     * by next().
     */
    private final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    /**
     * Frame descriptions in the form "offset length format WxH", built from
     * IAidlDataCallback.callback and read by poll(frames).
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /**
     * Index into the app's broadcast history up to which sent() has looked; it only moves forward,
     * and it starts at zero in each test because JUnit builds a new instance per test method.
     */
    private int seen;

    /**
     * Grants storage and fine-location permissions, creates the app's directories and registers
     * the frame decoder before ForegroundService starts, then blocks until the camera is
     * initialised, so every test begins with a live camera.
     */
    @Before
    public void startTheService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        newProcess();
        App.createDir();
        FrameDecoder.register();
        // create() runs onCreate before startCommand delivers onStartCommand with flags 0 and
        // start id 1.
        hub = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        awaitCamera();
    }

    @After
    public void stopTheService() {
        hub.destroy();
        CmdManagerTest.unplug();
        newProcess();
        // the next test's clip, made within the same second, would find this one's file
        File[] clips = new File(App.ROOT_PATH + "VIDEO/").listFiles();
        // listFiles returns null when VIDEO/ does not exist, so the null check in the condition
        // turns the cleanup into a no-op then.
        for (int i = 0; clips != null && i < clips.length; i++) {
            clips[i].delete();
        }
    }

    /**
     * An AshService client goes through init, command replies, a busy refusal during a small-video
     * clip, shared-memory frames and the refusal once the camera is released.
     */
    @Test
    public void anAidlClientGetsTheStateRepliesAndFrames() throws Exception {
        AshService service = Robolectric.buildService(AshService.class).create().get();
        // Because remote() hides the local Stub, asInterface builds the generated proxy, and each
        // call below is parcelled through transact.
        ISocolYuvAidlInterface ash = ISocolYuvAidlInterface.Stub.asInterface(remote(service.onBind(new Intent())));
        ash.setCallback(new IAidlDataCallback.Stub() {
            public void callback(int offset, int length, int format, int width, int height) {
                frames.add(offset + " " + length + " " + format + " " + width + "x" + height);
            }

            public void receiveDevState(byte[] state, String fd, String cmdFd, boolean init, boolean previewing, String info) {
                told.add("state " + state[state.length - 1] + " " + fd + " " + cmdFd + " " + init + " " + previewing);
            }

            public void replyOption(String json) {
                told.add(json);
            }
        });
        ash.init(1920, 1080, 0);
        // The callback keeps only the state array's last byte, here 1, followed by the two info
        // strings and the init and previewing flags.
        assertEquals("state 1 Success Success true true", next());

        ash.requestOption("{\"option\":1,\"requestType\":1}");
        assertEquals("{\"errorId\":0,\"option\":1,\"reason\":\"Success\",\"success\":true}", next());
        // open the app and the ADAS state end, so the next command is taken
        ash.requestOption("{\"option\":61,\"requestType\":1}");
        // Option 61 is seen to start MainActivity through the shadow's queue of started
        // activities.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next().contains("\"option\":61,\"reason\":\"Success\",\"success\":true"));
        ash.requestOption("{\"option\":19,\"requestType\":1}");
        assertEquals("{\"adasState\":\"0\",\"errorId\":-1,\"option\":19,\"success\":true}", next());

        // a small video: 13 starts it, 14 waits for the clip, a command meanwhile is busy
        ash.requestOption("{\"option\":13,\"requestType\":1}");
        // Gives the recording 600 ms of real and looper time before the stop request.
        pass(600);
        // the camera waits (its lock held) until the command sent meanwhile has been answered
        synchronized (ReflectionHelpers.getField(UvcCamera.getInstance(), "lock")) {
            ash.requestOption("{\"option\":14,\"requestType\":1}");
            ash.requestOption("{\"option\":3,\"requestType\":1}");
        }
        // The busy reply is read before the clip reply because the clip can finish only after the
        // lock above was let go.
        assertEquals("{\"errorId\":66,\"option\":3,\"reason\":\"正在处理其它任务..\",\"success\":false}", next());
        String clip = next();
        assertTrue(clip, clip.matches("\\{\"errorId\":-1,\"filePath\":\".*\\.mp4\",\"option\":14,\"success\":true}"));
        // A non-empty file at the replied path shows the clip was written, not only named.
        assertTrue(new File(JSON.parseObject(clip).getString("filePath")).length() > 0);

        // frames: the H.264 preview decoded into the shared memory
        CmdManager.getInstance().previewModelToggle(0);
        // 1920 × 1080 × 3 / 2 = 3110400, i.e. 1.5 bytes per pixel, one frame written at offset 0
        // with format value 0.
        assertEquals("0 3110400 0 1920x1080", poll(frames));
        // The parcel length reported to the client matches that frame length.
        assertEquals(3110400, ash.getParcelFileLength());

        // With the camera released, option 2 is refused with errorId 2.
        UvcCamera.getInstance().releaseUvccamera();
        ash.requestOption("{\"option\":2,\"requestType\":1}");
        assertEquals("{\"errorId\":2,\"option\":2,\"reason\":\"预览文件未初始化 Not open\",\"success\":false}", next());
        // the client ends its session: the shared memory that the frames filled is closed
        ash.unInit();
    }

    /**
     * The callback can be set after init; only requests made once it is set are expected to be
     * answered.
     */
    @Test
    public void anAidlClientThatSetsItsCallbackAfterInitIsAnswered() throws Exception {
        AshService service = Robolectric.buildService(AshService.class).create().get();
        ISocolYuvAidlInterface ash = ISocolYuvAidlInterface.Stub.asInterface(remote(service.onBind(new Intent())));
        // a command before the callback is set has no one to answer; the next one is answered
        ash.init(1280, 720, 0);
        ash.requestOption("{\"option\":4,\"requestType\":1}");
        ash.setCallback(new IAidlDataCallback.Stub() {
            public void callback(int offset, int length, int format, int width, int height) {
            }

            public void receiveDevState(byte[] state, String fd, String cmdFd, boolean init, boolean previewing, String info) {
            }

            public void replyOption(String json) {
                told.add(json);
            }
        });
        ash.requestOption("{\"option\":4,\"requestType\":1}");
        // next() waits up to five seconds for the reply to the second option 4.
        assertEquals("{\"errorId\":0,\"option\":4,\"reason\":\"Success\",\"success\":true}", next());
    }

    /**
     * Clients that send LORVIVAN_BROADCAST_SEND with a JSON RequestBean get their answers as RECV
     * broadcasts, carrying either a ReplyBean or, for option 11, a state extra.
     */
    @Test
    public void aBroadcastClientGetsRepliesStateFilesAndTheFloatWindow() {
        lorvivan("{\"option\":4,\"requestType\":2}");
        assertEquals("{\"errorId\":0,\"option\":4,\"reason\":\"Success\",\"success\":true}", reply());
        lorvivan("{\"option\":11,\"requestType\":2}");
        // Filtering on the "state" extra passes over RECV broadcasts that carry only a ReplyBean;
        // the array's last byte is 1 when connected.
        byte[] state = sent(RECV, "state").getByteArrayExtra("state");
        assertEquals("connected", 1, state[state.length - 1]);

        lorvivan("{\"option\":15,\"requestType\":2,\"videoType\":0}");
        String list = reply();
        // The regex needs a comma after the first name, so the list must hold at least two
        // entries, the first named ch0_ plus two 14-digit numbers.
        assertTrue(list, list.matches("\\{\"errorId\":-1,\"fileList\":\\[\"ch0_\\d{14}_\\d{14}\\.mp4\",.*"));
        List<String> files = JSON.parseObject(list).getJSONArray("fileList").toJavaList(String.class);
        // The last listed name is requested with option 16, and the reply must repeat that name.
        String name = files.get(files.size() - 1);
        lorvivan("{\"option\":16,\"requestType\":2,\"videoName\":\"" + name + "\"}");
        String download = reply();
        assertTrue(download, download.contains(name + "\",\"option\":16,\"success\":true"));

        lorvivan("{\"option\":22,\"requestType\":2,\"floatWindowIsShow\":true,\"floatWindowWidth\":320,"
                + "\"floatWindowHight\":240,\"floatWindowX\":10,\"floatWindowY\":20}");
        // Running the looper for 100 ms lets the overlay be added before its layout width is
        // compared with the requested 320.
        pass(100);
        assertNotNull(MainScreenTest.overlay());
        assertEquals(320, ((WindowManager.LayoutParams) MainScreenTest.overlay().getLayoutParams()).width);
    }

    /**
     * RuiJie requests go out on REGLINK_BROADCAST_SEND; each reply on REGLINK_BROADCAST_RECV
     * echoes EXTRA_CMD_SEQ, operations under KEY_TYPE 1003 are answered under 1004, and a 1001
     * query is answered with 1002 and the status.
     */
    @Test
    public void ruiJieCommandsActAndReplyWithTheirSequence() throws Exception {
        // an operation the app doesn't know is refused, and the next one is taken
        ruiJie(1003, 42, "u1");
        Intent unknown = sent("REGLINK_BROADCAST_RECV");
        assertEquals("u1", unknown.getStringExtra("EXTRA_CMD_SEQ"));
        // Defaulting to true makes a reply without EXTRA_STATUS fail instead of passing as a
        // refusal.
        assertFalse(unknown.getBooleanExtra("EXTRA_STATUS", true));
        // so is the end of a clip when none is recorded
        ruiJie(1003, RuiJieBroadConst.OP_STOP_CAPTURE_VIDEO, "e1");
        Intent noClip = sent("REGLINK_BROADCAST_RECV");
        assertEquals("e1", noClip.getStringExtra("EXTRA_CMD_SEQ"));
        assertEquals(Cmd_Const.SMALL_VIDEO_UNDETECTED_RECORDER, noClip.getIntExtra("EXTRA_ERROR_CODE", 0));

        ruiJie(1003, RuiJieBroadConst.OP_START_REC, "s1");
        Intent done = sent("REGLINK_BROADCAST_RECV");
        assertEquals(1004, done.getIntExtra("KEY_TYPE", 0));
        assertEquals("s1", done.getStringExtra("EXTRA_CMD_SEQ"));
        assertTrue(done.getBooleanExtra("EXTRA_STATUS", false));

        ruiJie(1003, RuiJieBroadConst.OP_CAPTURE_PHOTO, "s2");
        // a command while the photo is taken is answered busy under its own sequence
        ruiJie(1003, RuiJieBroadConst.OP_CLOSE_VOICE, "b1");
        // Both replies share one action, so sent() returns them in the order the app sent them,
        // and the busy reply must come before the photo's.
        Intent busy = sent("REGLINK_BROADCAST_RECV");
        assertEquals("b1", busy.getStringExtra("EXTRA_CMD_SEQ"));
        assertEquals(66, busy.getIntExtra("EXTRA_ERROR_CODE", 0));
        Intent photo = sent("REGLINK_BROADCAST_RECV");
        assertEquals("s2", photo.getStringExtra("EXTRA_CMD_SEQ"));
        // The -1 default makes a missing media type fail, since 0 is the expected value.
        assertEquals("a picture", 0, photo.getIntExtra("EXTRA_MEDIA_TYPE", -1));
        assertTrue(new File(photo.getStringExtra("EXTRA_FILE")).length() > 0);

        pass(500);
        ruiJie(1001, 0, null);
        Intent status = sent("REGLINK_BROADCAST_RECV");
        assertEquals(1002, status.getIntExtra("KEY_TYPE", 0));
        assertEquals("usable", 2, status.getIntExtra("EXTRA_STATUS", 0));
        // The recording begun under s1 still reads as running after the photo and the half-second
        // wait.
        assertEquals("recording", 1, status.getIntExtra("EXTRA_RECORD_STATUS", 0));
    }

    @Test
    public void aClipStartedByRuiJieAndEndedByAnotherClientBreaksNoThread() {
        final List<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                died.add(e);
            }
        });
        try {
            ruiJie(1003, RuiJieBroadConst.OP_START_CAPTURE_VIDEO, "c1");
            pass(600);
            lorvivan("{\"option\":14,\"requestType\":2}");
            // Polls up to 250 × 20 ms, about five seconds; String.valueOf turns a missing toast
            // into "null", so startsWith never throws.
            for (int i = 0; i < 250 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("抓取成功"); i++) {
                pass(20);
            }
            // A further 100 ms lets threads still running after the toast fail before died is
            // checked.
            pass(100);
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("抓取成功"));
            assertTrue(died.toString(), died.isEmpty());
        } finally {
            // Restores the previous handler so failures on threads of later tests are not
            // collected into this test's list.
            Thread.setDefaultUncaughtExceptionHandler(phone);
        }
    }

    @Test
    public void amapBindsTheArCameraByItsActionAndTakesFramesFromSharedMemory() throws Exception {
        // Action plus explicit package, as an outside client binds; resolveService checks that the
        // manifest maps the action to GDArCameraService.
        Intent bind = new Intent("com.autonavi.amapauto.gdarcameraservice").setPackage(app.getPackageName());
        assertEquals(GDArCameraService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        GDArCameraService service = Robolectric.buildService(GDArCameraService.class, bind).create().get();
        IGDCameraService ar = IGDCameraService.Stub.asInterface(remote(service.onBind(bind)));
        // One-slot array so the anonymous callback can hand the received descriptor back to the
        // test.
        final ParcelFileDescriptor[] memory = new ParcelFileDescriptor[1];
        assertTrue(ar.registerCameraStateCallback(AMAP, new IGDCameraStateCallBack.Stub() {
            public void onConnected() {
                told.add("connected");
            }

            public void onDisconnected() {
                told.add("disconnected");
            }

            public void onOpened(ParcelFileDescriptor pfd, ArCameraOpenResultParam param, String name) {
                memory[0] = pfd;
                told.add(name + " " + param);
            }
        }));
        // Registering a callback starts ForegroundService, which shows up as the next started
        // service.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        IGDSize size = ar.getRecommendSize(AMAP);
        // The recommended size, 960 × 540, is the size the frames below are checked against.
        assertEquals("960x540", size.getWidth() + "x" + size.getHeight());
        assertEquals("connected", next());
        assertTrue(ar.isCameraConnected(AMAP));
        assertTrue(ar.initCamera(AMAP, new GDArCameraParam(), null));
        assertTrue(ar.openCamera(AMAP));

        CmdManager.getInstance().previewModelToggle(0);
        // 960 × 540 × 3 / 2 = 777600 bytes per frame; onOpened names the shared memory and reports
        // that size, the dimensions and the format value.
        assertEquals("gd_yuv_share_memory ArCameraOpenResultParam{imageSize=777600, imageWidth=960, imageHeight=540, "
                + "imageFormat=842094169}", next());
        assertNotNull(memory[0]);
        // AMap marks the memory writable once it took a frame, and the next frame is written after the
        // header (here on the memory itself: Robolectric's dup hands AMap a copy of it)
        MemoryFile shared = ReflectionHelpers.getStaticField(GDArCameraService.class, "memoryFile");
        // Byte 0 of the 24-byte header becomes 1 once a frame is written, and byte 20 must be
        // non-zero as the picture's Y.
        byte[] header = new byte[24];
        // Zeroing the first four bytes is the writable mark; the loop then waits up to 100 × 20 ms
        // for byte 0 to turn 1.
        shared.writeBytes(new byte[4], 0, 0, 4);
        for (int i = 0; i < 100 && header[0] != 1; i++) {
            pass(20);
            shared.readBytes(header, 0, 0, header.length);
        }
        assertEquals("written, can read", 1, header[0]);
        assertTrue("the picture's Y", header[20] != 0);

        // After closing, isCameraOpened is false, and releasing the camera makes the callback hear
        // disconnected.
        assertTrue(ar.closeCamera(AMAP));
        assertFalse(ar.isCameraOpened(AMAP));
        UvcCamera.getInstance().releaseUvccamera();
        assertEquals("disconnected", next());
        // Unregistering succeeds here with a null callback argument.
        assertTrue(ar.unregisterCameraStateCallback(AMAP, null));

        // KEY_TYPE 12116 on the standard send action gets a reply addressed to the AMap package
        // that names the bind action.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12116));
        Intent id = sent("AUTONAVI_STANDARD_BROADCAST_RECV");
        assertEquals(AMAP, id.getPackage());
        assertEquals("com.autonavi.amapauto.gdarcameraservice", id.getStringExtra("serviceAction"));
        // 12113 is answered under 12114 with camera state 0, since the camera was released above;
        // the -1 default makes a missing extra fail.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12113));
        Intent state = sent("AUTONAVI_STANDARD_BROADCAST_RECV");
        assertEquals(12114, state.getIntExtra("KEY_TYPE", 0));
        assertEquals("no camera", 0, state.getIntExtra("EXTRA_CAMERA_STATE", -1));
    }

    @Test
    public void amapBindingAgainHearsTheCameraConnected() throws Exception {
        Intent bind = new Intent("com.autonavi.amapauto.gdarcameraservice").setPackage(app.getPackageName());
        IGDCameraStateCallBack callback = new IGDCameraStateCallBack.Stub() {
            public void onConnected() {
                told.add("connected");
            }

            public void onDisconnected() {
                told.add("disconnected");
            }

            public void onOpened(ParcelFileDescriptor pfd, ArCameraOpenResultParam param, String name) {
            }
        };
        // Two rounds of create, bind, register, unregister and destroy share one callback object.
        for (int bound = 0; bound < 2; bound++) {
            ServiceController<GDArCameraService> service;
            IGDCameraService ar;
            // no frame reports the camera between the service's creation and the registration
            synchronized (DeviceConnectManager.getInstance()) {
                service = Robolectric.buildService(GDArCameraService.class, bind).create();
                ar = IGDCameraService.Stub.asInterface(remote(service.get().onBind(bind)));
                assertTrue(ar.registerCameraStateCallback(AMAP, callback));
            }
            assertEquals("connected", next());
            assertTrue(ar.unregisterCameraStateCallback(AMAP, null));
            service.destroy();
        }
    }

    @Test
    public void theCameraStateForAmapTurnsToNoCameraWhenTheFramesStop() {
        CmdManager.getInstance().previewModelToggle(0);
        // Waits up to five seconds for DeviceConnectManager to see the frames before the first
        // query.
        for (int i = 0; i < 250 && !DeviceConnectManager.getInstance().isConnect(); i++) {
            pass(20);
        }
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12113));
        assertEquals("camera", 1, sent("AUTONAVI_STANDARD_BROADCAST_RECV").getIntExtra("EXTRA_CAMERA_STATE", -1));
        UvcCamera.getInstance().releaseUvccamera();
        pass(2500);
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 12113));
        assertEquals("no camera", 0, sent("AUTONAVI_STANDARD_BROADCAST_RECV").getIntExtra("EXTRA_CAMERA_STATE", -1));
    }

    @Test
    public void aidlServiceSendCmdPlaysItsSound() throws Exception {
        IBinder binder = Robolectric.buildService(AidlService.class).create().get().onBind(new Intent());
        ISmAidlInterface.Stub.asInterface(remote(binder)).sendCmd(1, "{}");
        assertTrue(played(R.raw.didi));
    }

    @Test
    public void serviceBroadcastsSyncTheClockPlaySoundsAndFollowTheUsb() {
        send(new Intent("broadcast.sync.time"));
        // The time sync writes its outcome into GlobalData.syncTimeLog, which is printed if the
        // prefix is wrong.
        assertTrue(GlobalData.syncTimeLog, GlobalData.syncTimeLog.startsWith("同步时间成功"));
        // The edog and ADAS sound actions each take an ArrayList of raw ids under "raws".
        send(new Intent("android.action.sm.edog.play.sound").putIntegerArrayListExtra("raws", raws(R.raw.didi)));
        assertTrue(played(R.raw.didi));
        send(new Intent("android.action.sm.adas.play.sound").putIntegerArrayListExtra("raws", raws(R.raw.camera_click)));
        assertTrue(played(R.raw.camera_click));

        // Releasing the camera before each USB broadcast means awaitCamera passes only if that
        // broadcast reopened it.
        UvcCamera.getInstance().releaseUvccamera();
        send(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitCamera();
        UvcCamera.getInstance().releaseUvccamera();
        // Shadow.newInstanceOf supplies a UsbDevice without a real device behind it.
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,
                Shadow.newInstanceOf(UsbDevice.class)));
        awaitCamera();

        // the camera or its card gone, or asked to: the app ends its process
        for (Intent end : Arrays.asList(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED),
                new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/udisk")),
                new Intent("android.action.kill.process"))) {
            assertEquals(end.getAction(), Integer.valueOf(0), exitStatus(end));
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theFloatWindowAndEndOfProcessBroadcastsComeOnlyFromTheApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing the package lets createPackageContext succeed for that name.
        shadowOf(app.getPackageManager()).installPackage(info);
        Context other = app.createPackageContext(info.packageName, 0);
        other.sendBroadcast(new Intent("android.action.show.floatwindow.sm"));
        pass(100);
        assertNull(MainScreenTest.overlay());
        // null means no System.exit was reached.
        assertNull(exitStatus(other, new Intent("android.action.kill.process")));
    }

    @Test
    public void gpsFixesSendTheSpeedToAGpsCamera() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // camera is a private field of UvcCamera and speed a private field of it, both read by
        // reflection; the loop polls up to two seconds.
        Object camera = ReflectionHelpers.getField(UvcCamera.getInstance(), "camera");
        for (int i = 0; i < 100 && (int) ReflectionHelpers.getField(camera, "speed") != 36; i++) {
            pass(20);
        }
        assertEquals("km/h", 36, (int) ReflectionHelpers.getField(camera, "speed"));
    }

    /**
     * A null seq still puts the EXTRA_CMD_SEQ key, with a null value.
     */
    private void ruiJie(int keyType, int op, String seq) {
        app.sendBroadcast(new Intent("REGLINK_BROADCAST_SEND").putExtra("KEY_TYPE", keyType)
                .putExtra("EXTRA_OP", op).putExtra("EXTRA_CMD_SEQ", seq));
    }

    private void lorvivan(String request) {
        app.sendBroadcast(new Intent("LORVIVAN_BROADCAST_SEND").putExtra("RequestBean", request));
    }

    /**
     * The next RECV broadcast carrying ReplyBean; RECV broadcasts without it, such as state, are
     * passed over for good.
     */
    private String reply() {
        return sent(RECV, "ReplyBean").getStringExtra("ReplyBean");
    }

    /**
     * pass(20) gives the receiver, and the work it starts, one short tick.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        pass(20);
    }

    /**
     * Polls up to 250 × 20 ms, about five seconds, and the final assertion fails the test if the
     * camera never came up.
     */
    private void awaitCamera() {
        for (int i = 0; i < 250 && !UvcCamera.getInstance().isInit(); i++) {
            pass(20);
        }
        assertTrue(UvcCamera.getInstance().isInit());
    }

    /**
     * putIntegerArrayListExtra needs an ArrayList, so the single id is copied into one.
     */
    private static ArrayList<Integer> raws(int id) {
        return new ArrayList<>(Arrays.asList(id));
    }

    /**
     * Reads SoundManager's private pool and asks its shadow whether that raw resource was played.
     */
    private boolean played(int rawId) {
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "mSoundPool");
        return shadowOf(pool).wasResourcePlayed(rawId);
    }

    /** The status the app ended its process with (System.exit) on the broadcast, null if it went on. */
    private Integer exitStatus(Intent intent) {
        return exitStatus(app, intent);
    }

    private Integer exitStatus(Context sender, Intent intent) {
        // One-slot array so the anonymous SecurityManager can hand the code back.
        final Integer[] status = new Integer[1];
        SecurityManager phone = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the test running under this manager, including
            // the restore in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Records the code and throws, so System.exit never ends the JVM; the code is recorded
            // whichever thread calls it.
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // An exit on the test thread unwinds here as the SecurityException caught below.
            sender.sendBroadcast(intent);
            pass(20);
        } catch (SecurityException e) {
            // the process ended here
        } finally {
            // Restores the previous manager even after a failure, so later exits act normally.
            System.setSecurityManager(phone);
        }
        return status[0];
    }

    /**
     * An empty extra matches any broadcast with the action.
     */
    private Intent sent(String action) {
        return sent(action, "");
    }

    /** The next broadcast the app sent with this action (and extra), waited for while the app's threads run. */
    private Intent sent(String action, String extra) {
        // Up to 250 rounds of 20 ms, about five seconds, before giving up.
        for (int i = 0; i < 250; i++) {
            List<Intent> all = shadowOf(app).getBroadcastIntents();
            // The test's own sends are recorded too, but they use the SEND actions, so they never
            // match.
            for (; seen < all.size(); seen++) {
                if (action.equals(all.get(seen).getAction()) && (extra.isEmpty() || all.get(seen).hasExtra(extra))) {
                    // The post-increment moves seen past the returned broadcast so it is not found
                    // again.
                    return all.get(seen++);
                }
            }
            pass(20);
        }
        throw new AssertionError("no " + action);
    }

    private String next() {
        return poll(told);
    }

    /**
     * Returns null if the queue is still empty after five seconds, which fails the comparing
     * assertEquals.
     */
    private String poll(BlockingQueue<String> queue) {
        for (int i = 0; i < 250 && queue.isEmpty(); i++) {
            pass(20);
        }
        return queue.poll();
    }

    /** Lets time go by on the app's clock and the real one (the camera's threads). */
    private static void pass(long ms) {
        try {
            // Real time first, for the camera's threads; then idleFor runs the main-looper tasks
            // due within the same span.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so it is not lost after the sleep is cut short.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The binder as another app holds it: no local object, so every call goes through transact. */
    private static IBinder remote(final IBinder binder) {
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // With queryLocalInterface answering null, asInterface must wrap the
                        // binder in the generated proxy.
                        if (method.getName().equals("queryLocalInterface")) {
                            return null;
                        }
                        try {
                            return method.invoke(binder, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper so the caller sees the binder's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                });
    }
}
