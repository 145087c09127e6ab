/*
 * Tests the playback path. Each test plugs in a camera profile, switches the camera to playback
 * with goPlayBackModel and waits for the result on a queue. It then opens PlaybackActivityNew or
 * PlaybackActivity according to isSupperSmallVideo and waits until the list has loaded. Helpers
 * read the grid's adapter as a list of FileBeans, find a row view by its displayed file name, tap
 * or long-tap it, and start whatever activity the list asked for with the intent it used. The
 * assertions compare the list with the camera's own file lists, the camera's playback state and
 * the local copies of photos.
 */
package com.telrilia.camera.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telrilia.camera.MainScreenCase.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrilia.camera.App;
import com.telrilia.camera.MainScreenCase.Check;
import com.telrilia.camera.R;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.CmdManagerTest;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapterWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.FrameDecoder;

/**
 * Playback as the app joins it: the camera switched to playback mode (CmdManager.goPlayBackModel, as MainActivity's
 * playback button does), then the lists, the player and the photo screen started as the lists start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * This is the same singleton the screens use, so its lists and playback state reflect what the
     * screens did.
     */
    private final CmdManager cmd = CmdManager.getInstance();

    @After
    public void unplugCamera() {
        // Each test plugs in its own profile in openList, so only unplugging is shared.
        CmdManagerTest.unplug();
    }

    /** The camera of that profile plugged in and switched to playback, then the list MainActivity would open. */
    private Activity openList(String profile) throws Exception {
        // The photo assertions later read files under App.JPG_PATH, and App.createDir runs before
        // the list opens.
        CmdManagerTest.plug(profile, "present", null);
        App.createDir();
        // goPlayBackModel reports through callbacks; the queue hands "ok" or the failure message
        // to the test thread. poll returns null after 5 seconds with no reply, which fails the
        // assertion at 244.
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        cmd.goPlayBackModel(new IProgressBack() {
            public void onSuccess(String result) {
                got.add("ok");
            }

            public void onFail(int code, String msg) {
                got.add(msg);
            }

            public void onProgress(float progress) {
            }
        });
        assertEquals("ok", got.poll(5, TimeUnit.SECONDS));
        // Profiles whose camera reports isSupperSmallVideo get PlaybackActivityNew; the others,
        // such as "old", get PlaybackActivity.
        Class<? extends Activity> screen = cmd.isSupperSmallVideo() ? PlaybackActivityNew.class : PlaybackActivity.class;
        Activity list = Robolectric.buildActivity(screen, new Intent()).setup().get();
        waitForList(list);
        return list;
    }

    /**
     * Waits until three things hold: the grid is shown, it has at least one file, and no
     * ProgressDialog is still showing. It then runs the main looper for another 500 ms so work
     * posted with a delay after loading has finished.
     */
    private static void waitForList(final Activity a) throws Exception {
        await("list loaded", new Check() {
            public boolean done() {
                // shown, and loaded: the loading dialog closes when the list is complete
                Dialog loading = ShadowDialog.getLatestDialog();
                return list(a).getCount() > 0 && a.getWindow().getDecorView().findViewById(R.id.id_Headrs_GridView).isShown()
                        && !(loading instanceof ProgressDialog && loading.isShowing());
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static StickyGridHeadersGridView grid(Activity a) {
        return (StickyGridHeadersGridView) a.findViewById(R.id.id_Headrs_GridView);
    }

    /** The list as the grid shows it: files, and headers over runs of them. */
    private static StickyGridHeadersSimpleAdapterWrapper list(Activity a) {
        // The grid wraps its adapter twice. The inner wrapper counts only files, and its getItem
        // returns FileBeans; headers are counted separately by getNumHeaders.
        return (StickyGridHeadersSimpleAdapterWrapper) ((StickyGridHeadersBaseAdapterWrapper) grid(a).getAdapter()).getWrappedAdapter();
    }

    private static List<FileBean> files(Activity a) {
        List<FileBean> files = new ArrayList<>();
        for (int i = 0; i < list(a).getCount(); i++) {
            files.add((FileBean) list(a).getItem(i));
        }
        return files;
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (FileBean f : files(a)) {
            names.add(f.fileName);
        }
        return names;
    }

    /**
     * executePendingTransactions makes the tab's fragment change happen now, before waitForList
     * checks the grid. The helper returns the same activity so calls can be chained.
     */
    private static Activity tab(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        a.getFragmentManager().executePendingTransactions();
        waitForList(a);
        return a;
    }

    /** The grid's view of the file, as a finger finds it. */
    private static View row(Activity a, String name) {
        StickyGridHeadersGridView grid = grid(a);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            TextView t = (TextView) v.findViewById(R.id.id_list_header_item_tv_Name);
            if (t != null && t.getText().toString().equals(name)) {
                return v;
            }
        }
        throw new AssertionError(name + " not on screen");
    }

    private static void tap(Activity a, String name) {
        View v = row(a, name);
        // The position comes from the grid for that view, so it counts header positions the way
        // the grid's item-click listener expects.
        grid(a).performItemClick(v, grid(a).getPositionForView(v), 0);
    }

    private static void longTap(Activity a, String name) {
        View v = row(a, name);
        // The long-click listener is called directly with the row and its grid position, the way a
        // long press would call it.
        grid(a).onItemLongClick(grid(a), v, grid(a).getPositionForView(v), 0);
    }

    /** Starts the activity the screen asked for, with its intent, as the phone does. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        if (asked == null) {
            Intent plain = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " started", plain);
            asked = new ShadowActivity.IntentForResult(plain, -1, null);
        }
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked.intent).setup();
    }

    private static long time(String stamp) throws Exception {
        // Parses a 14-digit stamp as yyyyMMddHHmmss in the default time zone and returns epoch
        // milliseconds.
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime();
    }

    /**
     * Walks the files header by header. A header's hour is the first file's dayTime divided by
     * 3,600,000, so 7,200,000 and 7,199,999 fall in hours 2 and 1. Each file under the header must
     * be in that hour, have the given type and name prefix, and be no newer than the file before
     * it. The first file after the header must be in an earlier hour, and all headers together
     * must cover every file.
     */
    private static void assertNewestFirstByHour(Activity a, int type, String prefix) {
        List<FileBean> files = files(a);
        StickyGridHeadersSimpleAdapterWrapper l = list(a);
        int at = 0;
        for (int h = 0; h < l.getNumHeaders(); h++) {
            long hour = files.get(at).dayTime / 3600000;
            for (int i = 0; i < l.getCountForHeader(h); i++, at++) {
                FileBean f = files.get(at);
                assertEquals(hour, f.dayTime / 3600000);
                assertTrue(f.fileName, f.fileName.startsWith(prefix) && f.fileType == type);
                assertTrue(at == 0 || files.get(at - 1).dayTime >= f.dayTime);
            }
            assertTrue(at == files.size() || files.get(at).dayTime / 3600000 < hour);
        }
        assertEquals(files.size(), at);
    }

    @Test
    public void theTabsListEachKindNewestFirstByHourWithDurations() throws Exception {
        Activity a = openList("double");
        // The "double" profile reports small videos, so the newer list screen opens and the rear
        // tab is visible.
        assertTrue(a instanceof PlaybackActivityNew);
        assertEquals(View.VISIBLE, a.findViewById(R.id.id_rl_layout_video_after).getVisibility());
        assertEquals("Front", ((TextView) a.findViewById(R.id.id_tv_str0)).getText().toString());
        assertEquals(cmd.getVideoFront(null).size(), files(a).size());
        assertNewestFirstByHour(a, 0, "ch0_");
        FileBean first = files(a).get(0);
        // For this profile the time stamp sits at characters 19 to 33 of the file name, and
        // dayTime is that stamp parsed.
        assertEquals(time(first.fileName.substring(19, 33)), first.dayTime);
        assertEquals(60, first.duration);
        // The row shows the duration in seconds followed by "s".
        assertEquals("60s", ((TextView) row(a, first.fileName).findViewById(R.id.id_list_header_item_tv_Record_Duration)).getText().toString());

        // Each tab must match the camera's list for that kind: rear videos are type 4 with prefix
        // ch1_, locked ones are type 1 from either channel (prefix "ch"), and photos are type 3
        // with prefix ch0_.
        assertEquals(cmd.getVideoAfter(null).size(), files(tab(a, R.id.id_rl_layout_video_after)).size());
        assertNewestFirstByHour(a, 4, "ch1_");
        assertEquals(cmd.getVideoLock(null).size(), files(tab(a, R.id.id_rl_layout_lock)).size());
        assertNewestFirstByHour(a, 1, "ch");
        assertEquals(cmd.getPhoto(null).size(), files(tab(a, R.id.id_rl_layout_pictrue)).size());
        assertNewestFirstByHour(a, 3, "ch0_");
    }

    @Test
    public void wifiNamesGiveTheEndTimeAndTheDuration() throws Exception {
        Activity a = openList("wifi");
        FileBean first = files(a).get(0);
        // A wifi name is ch0_, a 14-digit stamp and a three-digit length, so _060 gives a duration
        // of 60 and characters 4 to 18 give dayTime.
        assertTrue(first.fileName, first.fileName.matches("ch0_\\d{14}_060\\.mp4"));
        assertEquals(time(first.fileName.substring(4, 18)), first.dayTime);
        assertEquals(60, first.duration);
        // This profile has no rear channel, so its tab is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.id_rl_layout_video_after).getVisibility());
    }

    @Test
    public void oldFirmwareListsByIndexAndCopiesThePhotos() throws Exception {
        Activity a = openList("old");
        assertTrue(a instanceof PlaybackActivity);
        // The old list is built from the camera's file count for index 0 rather than from a named
        // list.
        assertEquals(cmd.getFileCount(0), files(a).size());
        assertNewestFirstByHour(a, 0, "ch0_");
        assertEquals(60, files(a).get(0).duration);
        tab(a, R.id.id_rl_layout_pictrue);
        // Opening the photo tab copies every photo to App.JPG_PATH; each copy must be non-empty.
        for (FileBean photo : files(a)) {
            assertTrue(photo.fileName, new File(App.JPG_PATH + photo.fileName).length() > 0);
        }
        tab(a, R.id.id_rl_layout_video);
        tap(a, files(a).get(0).fileName);
        // Tapping a video starts the player for a result, with the file name passed in the
        // FILE_NAME extra.
        assertEquals(files(a).get(0).fileName, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("FILE_NAME"));
    }

    /**
     * Turns a progress value into a touch position on the padded track: x = paddingLeft +
     * trackWidth × progress / max. With no padding, a width of 1000, max 60 and progress 30, x is
     * 500. It presses at the thumb, moves and lifts at the target, 50 ms apart.
     */
    private static SeekBar drag(SeekBar bar, int progress) {
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x0 = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax();
        float x1 = bar.getPaddingLeft() + width * progress / bar.getMax();
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x1, y, 0));
        return bar;
    }

    /**
     * Playback counts as reached when the camera's back state equals backState and the play button
     * shows the given drawable: 1 with the pause icon while playing, 2 with the play icon while
     * paused.
     */
    private void awaitPlayer(String what, final int backState, final VideoPlayActivity player, final int image) throws Exception {
        await(what, new Check() {
            public boolean done() {
                ImageView play = (ImageView) player.findViewById(R.id.iv_play);
                return cmd.getCurrentState().getBackState() == backState
                        && shadowOf(play.getDrawable()).getCreatedFromResId() == image;
            }
        });
    }

    @Test
    public void aRearVideoPlaysPausesResumesSeeksLocksAndStopsOnBack() throws Exception {
        // FrameDecoder.register runs before the list and player are opened.
        FrameDecoder.register();
        Activity a = tab(openList("double"), R.id.id_rl_layout_video_after);
        final FileBean clip = files(a).get(0);
        tap(a, clip.fileName);
        ActivityController<VideoPlayActivity> playing = next(a, VideoPlayActivity.class);
        final VideoPlayActivity player = playing.get();
        View preview = player.findViewById(R.id.id_sv_camera_backplay);
        // Robolectric creates no real surface, so the preview's surfaceCreated callbacks are
        // called by hand to let the player start.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        awaitPlayer("playing", 1, player, R.mipmap.synmoon_play_btn_pause);
        final SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
        // The seek bar's maximum is the clip's duration in seconds, so progress 30 means 30
        // seconds in.
        assertEquals(clip.duration, bar.getMax());
        preview.performClick();
        player.findViewById(R.id.iv_play).performClick();
        awaitPlayer("paused", 2, player, R.mipmap.synmoon_play_btn_play);
        drag(bar, 30);
        // Both the camera and the bar must reach 30; the bar alone could show the drag before the
        // camera has seeked.
        await("seeked", new Check() {
            public boolean done() {
                return cmd.getCurrentState().getBackDuration122() == 30 && bar.getProgress() == 30;
            }
        });
        player.findViewById(R.id.iv_play).performClick();
        awaitPlayer("resumed", 1, player, R.mipmap.synmoon_play_btn_pause);
        // The tolerance of 2 seconds allows for playback moving on between resuming and reading
        // the position.
        assertEquals(30, cmd.getCurrentState().getBackDuration122(), 2);

        player.findViewById(R.id.lock).performClick();
        assertEquals(player.getString(R.string.lock_success), ShadowToast.getTextOfLatestToast());
        // Locking adds the clip to the camera's locked list right away, which is why the player
        // then returns result code 11.
        assertTrue(cmd.getVideoLock(null).contains(clip.fileName));
        player.findViewById(R.id.id_ll_sample_back).performClick();
        await("stopped", new Check() {
            public boolean done() {
                return cmd.getCurrentState().getBackState() == 0;
            }
        });
        assertTrue(player.isFinishing());
        assertEquals(11, shadowOf(player).getResultCode());
        // Result code 11 is handed back to the list as the phone would, which refreshes it: the
        // clip leaves the rear tab and appears under the locked tab.
        shadowOf(a).receiveResult(new Intent(a, VideoPlayActivity.class), 11, shadowOf(player).getResultIntent());
        assertFalse(names(a).contains(clip.fileName));
        assertTrue(names(tab(a, R.id.id_rl_layout_lock)).contains(clip.fileName));
        playing.pause().stop().destroy();
        // After the player is destroyed, its frame callbacks on the UvcCamera singleton must be
        // cleared; the private fields are read by reflection.
        assertNull("the closed player's preview takes no frames", ReflectionHelpers.getField(UvcCamera.getInstance(), "adasFrameCallback"));
        assertNull("nor its sound", ReflectionHelpers.getField(UvcCamera.getInstance(), "frameCallback"));
    }

    @Test
    public void aPhotoIsCopiedThenShownAndOnceCopiedShownAtOnce() throws Exception {
        final Activity a = tab(openList("single"), R.id.id_rl_layout_pictrue);
        String name = files(a).get(0).fileName;
        File local = new File(App.JPG_PATH + name);
        // Deleting the local copy forces the first tap to copy the photo from the camera before
        // PhotoActivity starts.
        local.delete();
        tap(a, name);
        await("photo shown", new Check() {
            public boolean done() {
                // peek leaves the intent in the queue, so next can take it afterwards.
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        PhotoActivity photo = next(a, PhotoActivity.class).get();
        assertEquals(local.getPath(), photo.getIntent().getStringExtra("current_photo"));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable();
        // The copied photo is decoded and shown at its full width of 1280 pixels.
        assertEquals(1280, shown.getBitmap().getWidth());
        long copied = local.lastModified();

        tap(a, name);
        await("photo shown again", new Check() {
            public boolean done() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        assertEquals(local.getPath(), next(a, PhotoActivity.class).get().getIntent().getStringExtra("current_photo"));
        // The second tap finds the copy already there and opens it without writing it again, so
        // its modification time is unchanged.
        assertEquals(copied, local.lastModified());
    }

    @Test
    public void aLongTapDeletesTheFileAfterTheConfirmDialog() throws Exception {
        Activity a = openList("single");
        // The second file is used, and the count is taken before deleting so the list must shrink
        // by exactly one.
        String name = files(a).get(1).fileName;
        int count = files(a).size();
        longTap(a, name);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The file is deleted only when OK in the confirm dialog is clicked; both the camera's
        // list and the screen's list must lose it.
        confirm.findViewById(R.id.ok).performClick();
        assertFalse(cmd.getVideoFront(null).contains(name));
        assertEquals(count - 1, files(a).size());
        assertEquals(a.getString(R.string.delete_sucess), ShadowToast.getTextOfLatestToast());
    }
}
