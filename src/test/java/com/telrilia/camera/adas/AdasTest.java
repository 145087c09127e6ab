/*
 * Checks three ADAS pieces under Robolectric's native graphics mode: DrawLane's road fill and its
 * singleton after releaseTimer, CommandUtil.exec on a shell command with large output, and
 * SVDrawRectangle's MSG_CHECK report of the calibration point. Native graphics is what lets
 * Bitmap.getPixel return the pixels Draw actually painted.
 */
package com.telrilia.camera.adas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;
import com.fenrino.adas.CommandUtil;
import com.fenrino.adas.DrawLane;
import com.telrilia.camera.adas.bean.AdasConfig;
import com.telrilia.camera.adas.bean.DrawInfo;
import com.telrilia.camera.adas.ui.SVDrawRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdasTest {

    /**
     * UpdataParam runs after all four coordinates are set, so whatever it derives from them sees
     * the final values.
     */
    private static ADASLane lane(int startX, int startY, int endX, int endY) {
        ADASLane lane = new ADASLane();
        lane.start_x = startX;
        lane.start_y = startY;
        lane.end_x = endX;
        lane.end_y = endY;
        lane.UpdataParam();
        return lane;
    }

    @Test
    public void theRoadLiesBetweenTheFirstTwoLanesAndDrawingGoesOnAfterTheTimerIsReleased() {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        DrawLane drawLane = DrawLane.getInstance(app);
        // a third, far lane must not move the road drawn between the first two
        drawLane.Draw(bitmap, Arrays.asList(lane(250, 360, 100, 480), lane(390, 360, 540, 480), lane(600, 100, 620, 200)),
                new ArrayList<ADASVehicle>(), 50, 0, AdasConfig.CALIB_CREDIBLE);
        // At y = 435 the left lane lies at x ≈ 250 − 150·75/120 ≈ 156 and the right lane at x ≈
        // 484, so (320, 435) is inside the road and must be painted.
        assertNotEquals(0, bitmap.getPixel(320, 435));

        ADASVehicle close = new ADASVehicle();
        close.width = 100;
        close.height = 80;
        close.warning = true;
        // Draw must still run after releaseTimer, and assertNotSame then shows that the release
        // drops the cached instance, so getInstance builds a new one.
        drawLane.releaseTimer();
        drawLane.Draw(bitmap, new ArrayList<ADASLane>(), Arrays.asList(close), 50, 0, AdasConfig.CALIB_CREDIBLE);
        assertNotSame(drawLane, DrawLane.getInstance(app));
    }

    @Test(timeout = 60000)
    public void aShellCommandWithMoreOutputThanThePipeHoldsEnds() {
        // seq 1 30000 prints about 169 KB (9·2 + 90·3 + 900·4 + 9000·5 + 20001·6 bytes), more than
        // a pipe buffer holds. The 60 s timeout turns a hang into a failure.
        CommandUtil.CommandResult result = CommandUtil.exec("seq 1 30000", false);
        assertEquals(0, result.result);
        // The output ends in 2999930000, so the last two lines are joined without a separator and
        // none of the tail was lost.
        assertTrue(result.successMsg.endsWith("2999930000"));
    }

    @Test
    public void theCheckMessageReportsTheDraggedPoint() {
        Application app = RuntimeEnvironment.getApplication();
        SVDrawRectangle overlay = new SVDrawRectangle(app, null);
        overlay.layout(0, 0, 400, 300);
        final float[] reported = new float[2];
        overlay.setListener(new SVDrawRectangle.IAdasConfigListener() {
            @Override
            public void setAdasConfigXY(float x, float y) {
                reported[0] = x;
                reported[1] = y;
            }
        });
        overlay.processResult(new DrawInfo(10f, new AdasConfig(AdasConfig.CALIB_CREDIBLE, 0.4f, 0.45f), 640, 480,
                new ArrayList<ADASLane>(), new ArrayList<ADASVehicle>()));

        // calibrating starts from the engine's point
        overlay.setIsDraw(false);
        // With isDraw false, MSG_CHECK reports the engine's calibrated point (0.4, 0.45) that
        // processResult passed in.
        overlay.getHandler().sendEmptyMessage(SVDrawRectangle.MSG_CHECK);
        // idle runs the queued message on the main looper before the values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, reported[0], 1e-6);
        assertEquals(0.45f, reported[1], 1e-6);

        // A drag from (100, 75) to (300, 150) on the 400×300 view: 300/400 = 0.75 and 150/300 =
        // 0.5, the fractions reported once isDraw is true.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 75, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 150, 0));
        overlay.setIsDraw(true);
        overlay.getHandler().sendEmptyMessage(SVDrawRectangle.MSG_CHECK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.75f, reported[0], 1e-6);
        assertEquals(0.5f, reported[1], 1e-6);
    }
}
