package com.telrilia.camera.adas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;
import com.telrilia.camera.adas.bean.AdasConfig;
import com.telrilia.camera.adas.bean.DrawInfo;
import com.telrilia.camera.adas.ui.SVDrawRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdasTest {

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
        overlay.getHandler().sendEmptyMessage(153);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, reported[0], 1e-6);
        assertEquals(0.45f, reported[1], 1e-6);

        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 75, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 150, 0));
        overlay.setIsDraw(true);
        overlay.getHandler().sendEmptyMessage(153);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.75f, reported[0], 1e-6);
        assertEquals(0.5f, reported[1], 1e-6);
    }
}
