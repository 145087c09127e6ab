/*
 * Paints a driver-assistance overlay onto a camera frame bitmap. When `state` is -1 it draws a
 * mounting guide line with localized text. Otherwise it draws lane lines, a shaded road area
 * between the first two lanes with animated cross rungs, and boxes with distance labels around
 * vehicles. One shared instance from `getInstance` owns a `Timer` that steps a frame counter every
 * 300 ms. The same timer clears warning flags a few seconds after a lane or vehicle warning.
 * `Draw` reads those flags on every call, so a warning keeps colouring later frames until its
 * reset task runs. `releaseTimer` stops the timer and drops the shared instance.
 */
package com.fenrino.adas;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DrawLane {

    private Paint paint;
    private Context mContext;
    private boolean Debug = false;
    private boolean m_bDrawSpeed = true;
    /**
     * Set when any lane reports a warning; a timer task clears it 2000 ms later. It turns lane
     * lines, the road fill and the rungs red.
     */
    private boolean isOffLane = false;
    /**
     * Set when any vehicle reports a warning; a timer task clears it 3000 ms later. While set, the
     * road area blinks instead of showing the growing rungs.
     */
    private boolean isDanger = false;
    private float mlane1left = 0;
    private float mlane2right = 0;
    protected double WarningTimeSpan;
    protected double minShowDist;
    private Timer mTimer;
    /**
     * Six sampled points per lane along lanes 0 and 1, captured in `Draw` and used as the
     * endpoints of the cross rungs.
     */
    private float[] mlane1x;
    private float[] mlane1y;
    private float[] mlane2x;
    private float[] mlane2y;
    /**
     * Animation step in 0..6, advanced by the timer; it sets how many rungs are drawn and the
     * blink phase in danger mode.
     */
    private int count=1;
    /**
     * `volatile` so the unsynchronized first null check in `getInstance` sees a fully constructed
     * instance.
     */
    private volatile static DrawLane drawLane;
    private DrawLane(Context context) {
        // Only the application context is kept, so the long-lived singleton does not pin the
        // caller's context.
        mContext = context.getApplicationContext();
        initWb();
        mTimer=new Timer();
        TimerTask timerTask=new TimerTask() {
            @Override
            public void run() {
                // Sequence 2,3,4,5,6,0,1,… one step every 300 ms, so a full cycle of seven values
                // takes 2.1 s.
                count=(count+1)%7;
            }
        };
        mTimer.schedule(timerTask,0, 300);
    }

    /**
     * Double-checked locking: the context is used only when the instance is first created; later
     * calls ignore their argument.
     */
    public static DrawLane getInstance(Context context) {
        if (drawLane == null) {
            synchronized (DrawLane.class) {
                if (drawLane == null) {
                    drawLane = new DrawLane(context);
                }
            }
        }
        return drawLane;
    }

    /**
     * Draws directly into `bitmapOut`. Lanes at index 0 and 1 are treated as the left and right
     * road edges. `offset_factor` packs a crosshair position as x*1000+y. `state` -1 selects the
     * guide screen and values ≥ 0 the normal overlay.
     */
    public void Draw(Bitmap bitmapOut, List<ADASLane> lanes, List<ADASVehicle> vehicles, double nowSpeed, int offset_factor, int state) {
        int xlen = bitmapOut.getWidth();
        int ylen = bitmapOut.getHeight();
        Canvas cv = new Canvas(bitmapOut);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);
        if (state == -1) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4);
            float guideY = ylen * 0.8f;
            cv.drawLine(0, guideY, xlen, guideY, paint);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.YELLOW);
            // Text scales with frame height: 480 px gives 32, 720 px gives 48.
            textPaint.setTextSize((ylen / 480f) * 32);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (isZh()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                cv.drawText("车身请勿高于上方红线", 5, ylen * 0.88f, textPaint);
            } else if (isVN()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                cv.drawText("Thân xe không được cao hơn vạch đỏ bên trên", 5, ylen * 0.88f, textPaint);
            } else {
                textPaint.setTextAlign(Paint.Align.LEFT);
                cv.drawText("Keep the vehicle", 5, ylen * 0.88f, textPaint);
                cv.drawText("below the red line", 5, ylen * (0.95f), textPaint);
            }
        } else {
            paint.setStrokeWidth(4);
            float[] x1=new float[6];
            float[] x2=new float[6];
            float[] y1=new float[6];
            float[] y2=new float[6];
            float lane1EndX = 0;
            float lane1StartX = 0;
            float lane2EndX = 0;
            float lane2StartX = 0;
            float startY = 0;
            float endY = 0;
            float roadStartY = 0;
            float roadEndY = 0;
            Paint pathWarningPaint = new Paint();
            for(int i=0;i<lanes.size();i++){
                ADASLane lane = lanes.get(i);
                // Every frame with a warning lane schedules another reset task, so the flag clears
                // 2 s after the earliest pending task rather than after the last warning.
                if (lane.warning) {
                    isOffLane = true;
                    pathWarningPaint.setColor(Color.argb(40, 255, 0, 0));
                    TimerTask offLaneTask=new TimerTask() {
                        @Override
                        public void run() {
                            isOffLane = false;
                            pathWarningPaint.setColor(Color.argb(80, 0, 255, 255));
                        }
                    };
                    if(mTimer!=null){
                        mTimer.schedule(offLaneTask, 2000);
                    }
                }
                if(isDanger||isOffLane){
                    paint.setColor(Color.argb(60,255,0,0));
                }else
                    paint.setColor(Color.argb(40,0,255,255));
                // The drawn start point is moved 17% of `start_y` up the frame: `start_y` 300
                // gives y 249, with x taken from the lane at that height.
                float startX = lane.getX((int) (lane.start_y - lane.start_y *0.17));
                startY = (float) (lane.start_y - lane.start_y * 0.17);
                float endX = lane.end_x;
                endY = lane.end_y;
                cv.drawLine(startX, startY, endX, endY, paint);
                // Only the first two lanes feed the road polygon and rungs; any further lanes are
                // drawn as lines only.
                if(i==0){
                    for(int k=0;k<6;k++) {
                        // Samples six points stepping up from the lane end by the truncated sixth
                        // of its height. For example, endY 480 and startY 249 give a step of 38
                        // and y values 480, 442, 404, 366, 328 and 290.
                        x1[k] = lane.getX(lane.end_y-(int)((endY -startY) / 6)*k);
                        y1[k] = lane.end_y-(int)((endY -startY) / 6)*k;
                    }
                    mlane1x=x1;
                    mlane1y=y1;
                    lane1EndX=endX;
                    lane1StartX=startX;
                }else if(i==1){
                    for(int k=0;k<6;k++){
                        x2[k] = lane.getX(lane.end_y-(int)((endY -startY) / 6)*k);
                        y2[k] = lane.end_y-(int)((endY -startY) / 6)*k;
                    }
                    mlane2x=x2;
                    mlane2y=y2;
                    lane2EndX=endX;
                    lane2StartX=startX;
                    roadStartY=startY;
                    roadEndY=endY;
                }
            }
            //画路面
            if(isDanger||isOffLane){
                pathWarningPaint.setColor(Color.argb(60, 255, 0, 0));
            }else
                pathWarningPaint.setColor(Color.argb(40, 0, 255, 255));
            mlane1left=lane1StartX;
            mlane2right=lane1EndX;
            // The road area is drawn only when lane 0's end x and lane 1's start x are non-zero.
            // With fewer than two lanes, `lane2StartX` stays 0 and shading is skipped.
            if (lane1EndX != 0 && lane2StartX != 0) {
                pathWarningPaint.setStrokeWidth(10);
                pathWarningPaint.setStyle(Paint.Style.FILL);
                pathWarningPaint.setAntiAlias(true);
                Paint mPaint=new Paint();
                mPaint.setStrokeWidth(10);
                mPaint.setStyle(Paint.Style.STROKE);
                // Normal mode draws the quad from lane 0's end to lane 1's end, then lane 1's
                // start, then lane 0's start. It adds `count` rungs, so the rungs grow from 0 to 6
                // across the timer cycle.
                if(!isDanger){
                    Path line = new Path();
                    line.moveTo(lane1EndX, roadEndY);
                    line.lineTo(lane2EndX, roadEndY);
                    line.lineTo(lane2StartX, roadStartY);
                    line.lineTo(lane1StartX, roadStartY);
                    line.lineTo(lane1EndX, roadEndY);
                    line.close();
                    cv.drawPath(line, pathWarningPaint);
                    if(isOffLane){
                        mPaint.setColor(Color.argb(80,255,0,0));
                    }else{
                        mPaint.setColor(Color.argb(80,0,255,255));
                    }
                    for(int k=0;k<count;k++){
                        cv.drawLine(mlane1x[k],mlane1y[k],mlane2x[k],mlane1y[k],mPaint);
                    }
                }else {
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    mPaint.setColor(Color.argb(80,255,0,0));
                    // blink the danger overlay on every other timer tick
                    if(count%2==0){
                        Path line = new Path();
                        line.moveTo(lane1EndX, roadEndY);
                        line.lineTo(lane2EndX, roadEndY);
                        line.lineTo(lane2StartX, roadStartY);
                        line.lineTo(lane1StartX, roadStartY);
                        line.lineTo(lane1EndX, roadEndY);
                        line.close();
                        cv.drawPath(line, pathWarningPaint);
                        for(int k=0;k<6;k++){
                            cv.drawLine(mlane1x[k],mlane1y[k],mlane2x[k],mlane1y[k],mPaint);
                        }
                        // The warning icon is decoded from assets on every visible blink frame.
                        // Its top-left corner is at the horizontal centre, 120 px above the bottom
                        // edge.
                        try {
                            AssetManager am = mContext.getAssets();
                            InputStream is = am.open("ic_warning.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            cv.drawBitmap(bitmap, xlen / 2, ylen - 120, new Paint());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < vehicles.size(); ++i) {
                ADASVehicle v = vehicles.get(i);
                // Lanes were already drawn earlier in this call, so a vehicle warning changes the
                // road colouring only from the next frame; each warning frame schedules another 3
                // s reset.
                if (v.warning) {
                    isDanger = true;
                    TimerTask vehicleWarningTask = new TimerTask() {
                        @Override
                        public void run() {
                            isDanger=false;
                        }
                    };
                    if(mTimer!=null){
                        mTimer.schedule(vehicleWarningTask,3000);
                    }
                }

                // A box is red only for a host-lane vehicle nearer than the speed threshold. At 70
                // km/h the threshold is 30 m, so a vehicle at 25 m is red and one at 35 m is
                // yellow.
                if (v.distance < getThreshold(nowSpeed) && v.inHostLane) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.YELLOW);
                }

                float leftx = v.x;
                float rightx = leftx + v.width;
                float topy = v.y;
                float bottomy = topy + v.height;
                // Label size follows box width with a floor of 5: width 100 gives 30, width 10
                // gives 5.
                double font_s = Math.max(5.0, v.width * 0.3);
                double distance = v.distance;
                // The cast truncates, so 12.7 m shows as "12m".
                String s_distance = (int) distance + "m";
                paint.setStyle(Paint.Style.STROKE);
                cv.drawRect(leftx, topy, rightx, bottomy, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize((float) font_s);

                // At or below `minShowDist` (5 m from `initWb`), a half-size "too close" warning
                // replaces the number.
                if (distance > minShowDist) {
                    cv.drawText(s_distance, leftx + 2, bottomy - 2, paint);
                } else {
                    paint.setTextSize((float) font_s * 0.5f);
                    cv.drawText((isZh()) ? "距离过近" : "too close", leftx + 2, bottomy - 2, paint);
                }
            }
            // The speed readout and crosshair appear only when `Debug` is true; in state 0 the
            // crosshair is red, otherwise yellow.
            if (state >= 0 && Debug) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.YELLOW);
                paint.setTextSize(32);
                if (m_bDrawSpeed) {
                    cv.drawText(nowSpeed + " Km/h", xlen * 0.75f, ylen - 10, paint);
                }
                // Unpacks x*1000+y: 320240 gives `offset_x` 320 and `offset_y` 240, and the
                // crosshair arms extend 20 px each way.
                int offset_x = offset_factor / 1000;
                int offset_y = offset_factor - offset_x * 1000;
                if (state == 0) {
                    paint.setColor(Color.RED);
                }
                paint.setStyle(Paint.Style.STROKE);
                cv.drawLine(offset_x - 20, offset_y, offset_x + 20, offset_y, paint);
                cv.drawLine(offset_x, offset_y - 20, offset_x, offset_y + 20, paint);
            }
        }
    }

    private void initWb() {
        paint = new Paint();
        WarningTimeSpan=5000;
        minShowDist=5;
    }

    /**
     * The check uses a suffix of the locale's language code; anything other than Chinese or
     * Vietnamese falls back to English text.
     */
    protected boolean isZh() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    protected boolean isVN() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("vi");
    }

    /**
     * Once the timer is cancelled, count and all pending flag resets stop; the next getInstance
     * builds a new instance with its own timer.
     */
    public void releaseTimer(){
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer=null;
        }
        drawLane = null;
    }

    /**
     * Maps speed in km/h to a distance threshold in metres: above 80 → 40, above 60 → 30, above 30
     * → 20, else 10; for example, exactly 30 gives 10.
     */
    private double getThreshold(double s) {
        double d_max = 10;
        if (s > 80) d_max = 40;
        else if (s > 60.0) d_max = 30;
        else if (s > 30) d_max = 20;
        return d_max;
    }
}
