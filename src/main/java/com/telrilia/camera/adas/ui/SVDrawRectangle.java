package com.telrilia.camera.adas.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;
import com.fenrino.adas.DrawLane;
import com.telrilia.camera.adas.bean.AdasConfig;
import com.telrilia.camera.adas.bean.DrawInfo;

import java.util.ArrayList;

/**
 * Transparent overlay over the preview: draws the ADAS results, or, while calibrating (isDraw false), the
 * calibration guide and the vanishing point the user drags. Message 153 on its handler commits the point.
 */
public class SVDrawRectangle extends SurfaceView {

    public interface IAdasConfigListener {
        /** The chosen vanishing point, as a fraction (0..1) of the picture's width and height. */
        void setAdasConfigXY(float x, float y);
    }

    /** Sent by the check button: report the dragged point. */
    public static final int MSG_CHECK = 153;

    private boolean isDraw = true;
    private IAdasConfigListener mListener;
    // the engine's vanishing point from the last result, and the point being dragged
    private float vpX = 0.5f, vpY = 0.5f;
    private float pointX = 0.5f, pointY = 0.5f;
    private int frameWidth, frameHeight;
    private Bitmap mBitmap;
    private final Paint mCrossPaint = new Paint();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK && mListener != null) {
                mListener.setAdasConfigXY(pointX, pointY);
            }
        }
    };

    public SVDrawRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCrossPaint.setColor(Color.GREEN);
        mCrossPaint.setStrokeWidth(4);
    }

    /**
     * The overlay's own handler, which takes the check button's message 153.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public boolean isDraw() {
        return isDraw;
    }

    /**
     * false starts calibrating from the engine's current vanishing point; true goes back to drawing results.
     */
    public void setIsDraw(boolean isDraw) {
        if (!isDraw) {
            pointX = vpX;
            pointY = vpY;
        }
        this.isDraw = isDraw;
    }

    public void setListener(IAdasConfigListener listener) {
        mListener = listener;
    }

    public void processResult(DrawInfo drawInfo) {
        AdasConfig config = drawInfo.getConfig();
        int state = AdasConfig.CALIB_NONE;
        if (config != null) {
            state = config.getCalibState();
            vpX = config.getVpX();
            vpY = config.getVpY();
        }
        frameWidth = drawInfo.getWidth();
        frameHeight = drawInfo.getHeight();
        Bitmap bitmap = frameBitmap();
        if (bitmap == null) {
            return;
        }
        DrawLane.getInstance(getContext()).Draw(bitmap, drawInfo.getLanes(), drawInfo.getVehicles(),
                Math.max(0, drawInfo.getSpeed() * 3.6), 0, state);
        show(bitmap, false);
    }

    /**
     * The calibration guide (keep the vehicle below the red line) and the dragged vanishing point.
     */
    public void drawCheckLine() {
        Bitmap bitmap = frameBitmap();
        if (bitmap == null) {
            return;
        }
        DrawLane.getInstance(getContext()).Draw(bitmap, new ArrayList<ADASLane>(), new ArrayList<ADASVehicle>(),
                0, 0, AdasConfig.CALIB_NONE);
        show(bitmap, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDraw || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        pointX = Math.max(0, Math.min(1, event.getX() / getWidth()));
        pointY = Math.max(0, Math.min(1, event.getY() / getHeight()));
        drawCheckLine();
        return true;
    }

    /**
     * A cleared bitmap of the frame's size (the view's until a result came), or null before layout.
     */
    private Bitmap frameBitmap() {
        int w = frameWidth > 0 ? frameWidth : getWidth();
        int h = frameHeight > 0 ? frameHeight : getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        return mBitmap;
    }

    private void show(Bitmap bitmap, boolean cross) {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        if (cross) {
            float x = pointX * getWidth();
            float y = pointY * getHeight();
            canvas.drawLine(x - 30, y, x + 30, y, mCrossPaint);
            canvas.drawLine(x, y - 30, x, y + 30, mCrossPaint);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }
}
