/*
 * Exercises CmdManager, through UvcCamera, against the camera chosen by the dvr.profile and
 * dvr.sdcard properties. It covers version and capability flags; recording, mute and lock as shown
 * in the state frame; file lists, downloads, deletion and formatting; playback; image settings;
 * firmware upgrade; and small-video clips. Each test runs between plug and unplug. Callbacks push
 * short strings onto blocking queues, which next polls with a 5 s limit, so a missing event
 * appears as null in an assertion. State changes arrive after a command returns, so awaitState
 * polls CmdManager's current state frame.
 */
package com.telrilia.camera.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.lorvivan.cameramjpeg.UvcCamera;
import com.serenegiant.usb.IFrameCallback;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.DevFileName;
import com.telrilia.camera.bean.FileInfo;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.ICoreClientCallback;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.iface.IProgressFileList;
import com.telrilia.camera.iface.ISmallVideoBack;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.view.h264.CameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.FrameDecoder;

/**
 * The device layer as the app joins it: CmdManager's commands to the stand-in camera, its state frames through
 * CameraStateIml, downloads and clips through VideoDownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CmdManagerTest {
    /**
     * CmdManager is a singleton shared with every other test, which is why unplug resets the
     * camera after each one.
     */
    private final CmdManager cmd = CmdManager.getInstance();
    /**
     * Every listener writes here in arrival order; tests clear the queue before a step whose
     * events they match exactly.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ICoreClientCallback client = new ICoreClientCallback() {
        public void onInit(boolean ok, int code, String msg) {
            events.add("init " + ok + " " + code);
        }

        public void OnInitPreview(boolean ok, int code, String msg) {
            events.add("preview " + ok + " " + code);
        }

        public void onDeviceAttached(UsbDevice device) {
            events.add("attached");
        }

        public void onDeviceDetached(UsbDevice device) {
            events.add("detached");
        }
    };
    private final IProgressBack playback = new IProgressBack() {
        public void onSuccess(String result) {
            events.add("playback");
        }

        public void onFail(int code, String msg) {
            events.add("playback fail " + code);
        }

        public void onProgress(float progress) {
        }
    };

    @Before
    public void plugInCamera() {
        startCamera("single", "present");
    }

    @After
    public void unplugCamera() {
        unplug();
    }

    /** Leaves the camera released, with no frame sinks, and its properties cleared, for the next test. */
    public static void unplug() {
        // The frame sinks are cleared first, so no frame from this test reaches the next test's
        // objects.
        UvcCamera.getInstance().setAdasFrameCallback(null);
        UvcCamera.getInstance().setFrameCallback(null);
        UvcCamera.getInstance().releaseUvccamera();
        // the next test plugs in a new camera, whatever this one was left doing
        synchronized (ReflectionHelpers.getField(UvcCamera.getInstance(), "lock")) {
            ReflectionHelpers.setField(UvcCamera.getInstance(), "camera", null);
        }
        System.clearProperty("dvr.profile");
        System.clearProperty("dvr.sdcard");
    }

    private void startCamera(String profile, String card) {
        plug(profile, card, client);
    }

    /** As ServicePresenter.startCamera does, on this thread; the listener (if any) hears the start. */
    public static void plug(String profile, String card, ICoreClientCallback listener) {
        System.setProperty("dvr.profile", profile);
        System.setProperty("dvr.sdcard", card);
        // Releasing first lets plug run on a camera that is already running; tests call
        // startCamera again to switch profiles.
        UvcCamera.getInstance().releaseUvccamera();
        // The dev file name list is reset to this single entry.
        // versionAndKindOfCameraComeFromTheDevice shows that with the list empty, init reports
        // INIT_ERROR_NOT_FIND_DEVICE.
        ArrayList<DevFileName> names = DevFileNameManager.getInstance().getDevList();
        names.clear();
        names.add(new DevFileName("fv", "fvlog", "com.telrilia.camera"));
        if (listener != null) {
            UvcCamera.getInstance().addListener(listener);
        }
        UvcCamera.getInstance().initUvccamera();
        // Re-reads the version so that CmdManager matches the profile just plugged in; the
        // capability checks after each startCamera rely on this.
        CmdManager.getInstance().getDeviceVersionAgain();
    }

    /** Waits until the state frame that reached CmdManager through CameraStateIml has value at index. */
    private void awaitState(int index, int value) throws InterruptedException {
        // Uses a 5 s deadline, re-reading every 20 ms. The value is cast to byte, so values above
        // 127 still match the signed byte in the frame.
        long end = System.currentTimeMillis() + 5000;
        while (state().getStateFrame() == null || state().getStateFrame()[index] != (byte) value) {
            assertTrue("state byte " + index + " never became " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String next() throws InterruptedException {
        return next(events);
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after 5 s without an event, which makes the caller's assertEquals fail and
        // show the missing event.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    private CameraStateBean state() {
        return cmd.getCurrentState();
    }

    @Test
    public void versionAndKindOfCameraComeFromTheDevice() throws Exception {
        assertEquals("init true 0", next());
        assertEquals("preview true 0", next());
        assertEquals("Success", UvcCamera.getInstance().cmd_fd_error);
        assertEquals("SM_v2.2.3_1080P", cmd.getDeviceVersion());
        assertEquals("SM_v2.2.3_1080P", state().getFvVersion().trim());
        assertTrue(cmd.isSupperSmallVideo() && cmd.isSupperDevUpgrade() && cmd.isSupportSanction());
        assertTrue(cmd.getDevVersionInfoAgain().getVersionName().contains("871"));
        // The single profile claims neither a second camera nor Wi-Fi; the double, wifi and old
        // profiles below each change one flag.
        assertFalse(cmd.isDoubleCamera() || cmd.isSupperWifi());

        startCamera("double", "present");
        assertTrue(cmd.isDoubleCamera());
        startCamera("wifi", "present");
        assertTrue(cmd.isSupperWifi());
        // Switching the hotspot on shows as byte 17 of the state frame becoming 1; the password is
        // the second element of the returned pair.
        assertTrue(cmd.wifiHotSpotSwitch(true));
        awaitState(17, 1);
        assertEquals("12345678", cmd.getWiFiNameAndPwd()[1]);
        startCamera("old", "present");
        assertFalse(cmd.isSupperSmallVideo());

        // With no dev names listed, init cannot find the device: it reports false, isInit stays
        // false and file counts return -1.
        DevFileNameManager.getInstance().getDevList().clear();
        UvcCamera.getInstance().releaseUvccamera();
        events.clear();
        UvcCamera.getInstance().initUvccamera();
        assertEquals("init false " + Cmd_Const.INIT_ERROR_NOT_FIND_DEVICE, next());
        assertFalse(UvcCamera.getInstance().isInit());
        assertEquals(-1, cmd.getFileCount(0));
    }

    @Test
    public void recordMuteAndLockShowInTheStateAndMakeFiles() throws Exception {
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();
        ICameraStateChange listener = new ICameraStateChange() {
            public void stateChange() {
                told.add("change");
            }
        };
        // The same listener is added twice, yet the 300 ms poll below gets nothing, so a duplicate
        // registration is told only once.
        CameraStateIml.getInstance().addListener(listener);
        CameraStateIml.getInstance().addListener(listener);
        int videos = cmd.getFileCount(CmdManager.VIDEO_TYPE_DCIM);
        assertTrue(cmd.recToggle());
        awaitState(1, 1);
        assertNotNull(told.poll(5, TimeUnit.SECONDS));
        assertNull("told once", told.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(cmd.recToggle());
        awaitState(1, 0);
        // One start and stop adds exactly one front video, named ch0_ plus two 14-digit
        // timestamps. On a single camera the newest pair has null as its rear part.
        ArrayList<String> front = cmd.getVideoFront(null);
        assertEquals(videos + 1, front.size());
        assertTrue(front.get(0).matches("ch0_\\d{14}_\\d{14}\\.mp4"));
        assertEquals("the newest, no rear one on a single camera", front.get(0) + "|null", cmd.getFileNewest());

        boolean mic = state().isCam_mute_state();
        assertTrue(cmd.recSoundToggle());
        // The mute byte (index 2) flips from the value read before the toggle, so the expected
        // value depends on that earlier read.
        awaitState(2, mic ? 0 : 1);

        int locked = cmd.getFileCount(CmdManager.VIDEO_TYPE_LOCK);
        // Lock fails when nothing is recording. During a recording, byte 6 rises to 1 and drops to
        // 0 when recording stops, leaving one more locked file.
        assertFalse("nothing to lock", cmd.lockToggle());
        cmd.recToggle(Cmd_Const.START_RECORD);
        awaitState(1, 1);
        assertTrue(cmd.lockToggle());
        awaitState(6, 1);
        cmd.recToggle(Cmd_Const.STOP_RECORD);
        awaitState(6, 0);
        assertEquals(locked + 1, cmd.getVideoLock(null).size());
        CameraStateIml.getInstance().delListener(listener);
    }

    @Test
    public void aSnapshotAddsAPhoto() {
        int photos = cmd.getFileCount(CmdManager.VIDEO_TYPE_JPEG);
        assertTrue(cmd.snapShot());
        assertEquals(photos + 1, cmd.getPhoto(null).size());
    }

    /** Collects what a file list job reports. */
    private static class ListResult implements IProgressFileList {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        List<String> files;

        public void onSuccess(List<String> files) {
            this.files = files;
        }

        public void onFail(int code, String msg) {
            got.add("fail " + code);
        }

        public void onProgress(float progress) {
        }
    }

    @Test
    public void listsOfEachKindComeInChunksWithTheirInfo() {
        int count = cmd.getFileCount(CmdManager.VIDEO_TYPE_DCIM, 0);
        // Over 512 files means the list arrives in more than one chunk; the HashSet size below
        // checks that no name repeats across chunk borders.
        assertTrue("more than one chunk", count > 512);
        ListResult front = new ListResult();
        assertEquals(count, cmd.getVideoFront(front).size());
        assertEquals(count, front.files.size());
        assertEquals(count, new HashSet<>(front.files).size());
        for (int type : new int[]{CmdManager.VIDEO_TYPE_LOCK, CmdManager.VIDEO_TYPE_JPEG}) {
            int n = cmd.getFileCount(type);
            assertTrue(n > 1);
            // The name read by the last index equals the last entry of the full list, so the
            // chunks are joined in order.
            assertEquals(cmd.getFileName(type, n - 1), cmd.getFiles(type, 0, null).get(n - 1));
        }
        FileInfo info = cmd.getFileInfo(CmdManager.VIDEO_TYPE_DCIM, 0);
        assertEquals(1080, info.resolution);
        assertEquals(60, info.filelength);
        assertTrue(info.filesize > 16384);
        // An index equal to the count is one past the end, so getFileInfo returns null.
        assertNull(cmd.getFileInfo(CmdManager.VIDEO_TYPE_DCIM, count));
        ListResult rear = new ListResult();
        // The single profile has no rear videos, so the list is null and onFail gets code 0; a
        // missing card gives code 1 further below.
        assertNull(cmd.getVideoAfter(rear));
        assertEquals("fail 0", rear.got.poll());
        // After a format, one snapshot leaves a list of one, which onSuccess must still receive.
        assertTrue(cmd.formatTf() && cmd.snapShot());
        ListResult one = new ListResult();
        assertEquals(1, cmd.getPhoto(one).size());
        assertNotNull("a list of one is told too", one.files);
    }

    @Test
    public void downloadCopiesInChunksThenAnswersAlreadyThere() throws Exception {
        cmd.getFileCount(CmdManager.VIDEO_TYPE_DCIM, 0);
        String name = cmd.getFileName(CmdManager.VIDEO_TYPE_DCIM, 0);
        long size = cmd.getFileInfo(CmdManager.VIDEO_TYPE_DCIM, 0).filesize;
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        IProgressBack back = new IProgressBack() {
            public void onSuccess(String path) {
                got.add("ok " + path);
            }

            public void onFail(int code, String msg) {
                got.add("fail " + code + " " + msg);
            }

            public void onProgress(float progress) {
                got.add("progress " + (int) progress);
            }
        };
        String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/dl";
        VideoDownloadManager.getInstance().setDownloadDir(dir);
        VideoDownloadManager.getInstance().downloadFileThread(name, 4, back);
        String event = next(got);
        List<String> progress = new ArrayList<>();
        // Collects progress events until the first other event, which must be the success carrying
        // the target path.
        while (event.startsWith("progress")) {
            progress.add(event);
            event = next(got);
        }
        String path = dir + "/" + name;
        assertEquals("ok " + path, event);
        assertEquals("progress 100", progress.get(progress.size() - 1));
        // One progress event per 16384-byte chunk, rounded up: for example, a 40000-byte file
        // gives (40000 + 16383) / 16384 = 3 events, the last one 100.
        assertEquals((size + 16383) / 16384, progress.size());
        byte[] data = Files.readAllBytes(new File(path).toPath());
        assertEquals(size, data.length);
        // The copy starts with an H.264 start code followed by an SPS NAL header (0x67), so the
        // bytes come from the device's video.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(data, 5));

        // Downloading the same name again fails with FILE_EXIXT, with the existing path as the
        // message.
        VideoDownloadManager.getInstance().downloadFileThread(name, 0, back);
        assertEquals("fail " + Cmd_Const.DOWNLOAD_FILE_ERROR_FILE_EXIXT + " " + path, next(got));
        VideoDownloadManager.getInstance().downloadFileThread("ch0_none.mp4", 0, back);
        // substring(0, 6) keeps "fail " plus one character, so this comparison matches only while
        // the code is a single digit, and it ignores the message.
        assertEquals("fail " + Cmd_Const.DOWNLOAD_FILE_ERROR_DOWNLOAD_FAIL, next(got).substring(0, 6));
    }

    @Test
    public void deleteAndFormatEmptyTheListsAndAMissingCardIsRefused() throws Exception {
        startCamera("double", "present");
        int photos = cmd.getFileCount(CmdManager.VIDEO_TYPE_JPEG);
        String photo = cmd.getFileName(CmdManager.VIDEO_TYPE_JPEG, 0);
        // Deleting a photo shortens the list by one; deleting the same name again fails because
        // the file is gone.
        assertTrue(cmd.deleteVideo(photo, CmdManager.VIDEO_TYPE_JPEG));
        assertEquals(photos - 1, cmd.getPhoto(null).size());
        assertFalse(cmd.deleteVideo(photo, CmdManager.VIDEO_TYPE_JPEG));

        // The double profile has over 512 rear videos. After a format, the lock list is null with
        // code 0, as for any empty list.
        assertTrue(cmd.getVideoAfter(null).size() > 512);
        assertTrue(cmd.formatTf());
        ListResult empty = new ListResult();
        assertNull(cmd.getVideoLock(empty));
        assertEquals("fail 0", empty.got.poll());

        // Replugging with no card drops state byte 3 to 0. Lists then fail with code 1, and
        // snapshot, recording and playback are all refused.
        startCamera("double", "none");
        awaitState(3, 0);
        ListResult noCard = new ListResult();
        assertNull(cmd.getPhoto(noCard));
        assertEquals("fail 1", noCard.got.poll());
        assertFalse(cmd.snapShot() || cmd.recToggle(Cmd_Const.START_RECORD));
        events.clear();
        cmd.goPlayBackModel(playback);
        assertEquals("playback fail " + Cmd_Const.PLACK_BACK_ERROR_UNDETECTED_TF, next());
    }

    @Test
    public void aFileIsPlayedAndStoppedInPlaybackMode() throws Exception {
        FrameDecoder.register();
        cmd.recToggle(Cmd_Const.START_RECORD);
        awaitState(1, 1);
        events.clear();
        cmd.goPlayBackModel(playback);
        assertEquals("playback", next());
        // Entering playback stops the recording started above: mode is set and rec is cleared.
        assertTrue(state().isCam_mode_state() && !state().isCam_rec_state());

        // as VideoPlayActivity joins them: the decoding view gets the video, a sink the sound
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication());
        preview.setCompleteCallback(new CameraPreview.CompleteCallback() {
            public void onInitComplete() {
                events.add("decoder");
            }

            public void onPlayComplete() {
                events.add("video");
            }
        });
        // surfaceCreated is called directly because there is no window to create a surface; the
        // init callback signals that the decoder is ready.
        preview.surfaceCreated(preview.getHolder());
        assertEquals("decoder", next());
        final BlockingQueue<byte[]> sound = new LinkedBlockingQueue<>();
        // The ADAS frame callback feeds the decoder and the plain frame callback collects sound.
        // The first is cleared before the surface is destroyed, the second by unplug.
        UvcCamera.getInstance().setAdasFrameCallback(preview.getIFrameCallback());
        UvcCamera.getInstance().setFrameCallback(new IFrameCallback() {
            public void onFrame(byte[] frame) {
                sound.add(frame);
            }
        });
        int count = cmd.getFileCount(CmdManager.VIDEO_TYPE_DCIM, 0);
        // Plays the last video. State byte 8 shows playing, then the decoder reports a played
        // frame and a 640-byte sound frame arrives.
        assertTrue(cmd.playVideo(cmd.getFileName(CmdManager.VIDEO_TYPE_DCIM, count - 1), CmdManager.VIDEO_TYPE_DCIM));
        awaitState(8, Cmd_Const.BACK_STATE_PLAYING);
        assertEquals("video", next());
        assertEquals(640, sound.poll(5, TimeUnit.SECONDS).length);
        assertTrue(cmd.stopVideo());
        awaitState(8, Cmd_Const.BACK_STATE_STOP);
        // Once playback has stopped, pause is refused.
        assertFalse(cmd.pauseVideo());
        UvcCamera.getInstance().setAdasFrameCallback(null);
        // Destroying the surface and idling the main looper lets teardown posted to it run before
        // modelToggle(0) returns the camera to mode 0.
        preview.surfaceDestroyed(preview.getHolder());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cmd.modelToggle(0));
        awaitState(0, 0);
    }

    @Test
    public void imageItemsAreSetAndShowInTheState() throws Exception {
        // IQ item 5 set to 60 shows up at state byte 15, and item 0 reads back as 140.
        assertTrue(cmd.setIQ(0, 140) && cmd.setIQ(5, 60));
        awaitState(15, 60);
        assertEquals(140, state().getIqItem(0));
    }

    private void writeFirmware(String version) {
        byte[] image = new byte[40000];
        System.arraycopy(version.getBytes(), 0, image, 0, version.length());
        assertTrue(cmd.openWriteFile("firmware.bin"));
        // Writes the 40000 bytes as 16384, 16384 and 7232 with indexes 0 to 2; each write must
        // return its chunk's length.
        for (int i = 0; i * 16384 < image.length; i++) {
            byte[] chunk = Arrays.copyOfRange(image, i * 16384, Math.min(image.length, (i + 1) * 16384));
            assertEquals(chunk.length, cmd.writeFileData(chunk, i));
        }
        assertTrue(cmd.closeReadFile());
    }

    @Test
    public void aWrittenFirmwareIsCheckedAndTheCameraRestartsRunningIt() throws Exception {
        startCamera("wifi", "present");
        // The wifi profile's camera refuses the 1080P image at both check and start, then accepts
        // the 10W image.
        writeFirmware("SM_v9.9.9_1080P");
        assertEquals(Cmd_Const.DEV_FILE_CHECK_FAIL, cmd.checkUpgradeFile());
        assertEquals(Cmd_Const.DEV_FILE_CHECK_FAIL, cmd.startUpgrade());

        writeFirmware("SM_v2.2.4_10W");
        assertEquals(Cmd_Const.DEV_FILE_CHECK_SUCCESS, cmd.checkUpgradeFile());
        events.clear();
        // Starting the upgrade detaches the camera, which reports rebooting while down, then
        // attaches and initialises again with the new version.
        assertEquals(Cmd_Const.DEV_UPGRADE_START, cmd.startUpgrade());
        assertEquals("detached", next());
        assertFalse(UvcCamera.getInstance().isInit());
        assertEquals("rebooting", UvcCamera.getInstance().cmd_fd_error);
        assertEquals("attached", next());
        assertEquals("init true 0", next());
        assertEquals("preview true 0", next());
        assertEquals("SM_v2.2.4_10W", cmd.getDeviceVersionAgain());
    }

    @Test
    public void aSmallVideoIsCutFromTheRecordingAndCopied() throws Exception {
        ISmallVideoBack back = new ISmallVideoBack() {
            public void success(String filePath) {
                events.add("clip " + filePath);
            }

            public void fail(int code, String msg) {
                events.add("clip fail " + code);
            }

            public void downloadProgress(float progress) {
            }
        };
        events.clear();
        VideoDownloadManager.getInstance().setDownloadDir(RuntimeEnvironment.getApplication().getCacheDir() + "/clips");
        // With 0 as its second argument, the clip request fails at once as too short.
        VideoDownloadManager.getInstance().recordSmallVideo(true, 0, back);
        assertEquals("clip fail " + Cmd_Const.SMALL_VIDEO_DURATION_TOO_SMALL, next());
        assertTrue(cmd.startSmallVideo(back));
        awaitState(1, 1);
        // A second start while a clip is running returns false and tells the callback
        // SMALL_VIDEO_RECORDING.
        assertFalse(cmd.startSmallVideo(back));
        assertEquals("clip fail " + Cmd_Const.SMALL_VIDEO_RECORDING, next());
        // Ending the clip copies it into the clips directory with a ch0_ name and H.264 start
        // bytes. Recording is still on afterwards, so the test stops it to leave the camera idle.
        cmd.endSmallVideo();
        String clip = next();
        assertTrue(clip, clip.matches("clip .*/clips/ch0_\\d{14}_\\d{14}\\.mp4"));
        byte[] data = Files.readAllBytes(new File(clip.substring(5)).toPath());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(data, 5));
        awaitState(1, 1);
        assertTrue(cmd.recToggle(Cmd_Const.STOP_RECORD));
        awaitState(1, 0);
    }
}
