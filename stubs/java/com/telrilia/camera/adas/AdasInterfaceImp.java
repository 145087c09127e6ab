/*
 * Stand-in for the ADAS SDK's engine and its licence (a native library that can't be had here). Its licence check
 * refuses every activation code, as the SDK does without the maker's licence data: getVerifyResult() stays <= 0,
 * there is no config and process() returns nothing. Behind the licence it finds lane markings in the frame's luma,
 * calibrates the vanishing point from them and raises lane warnings through WarningBehavior and ADASCallback.
 */
package com.telrilia.camera.adas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrino.adas.ADASCallback;
import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;
import com.fenrino.adas.WarningBehavior.WarningBehavior;
import com.fenrino.adas.WarningBehavior.WarningBehaviorFactory;
import com.telrilia.camera.adas.bean.AdasConfig;
import com.telrilia.camera.adas.bean.DrawInfo;

import java.util.ArrayList;
import java.util.List;

public class AdasInterfaceImp {

    /** Verify results: no code given, code refused. Only a positive result means licensed. */
    public static final int VERIFY_NO_CODE = -2;
    public static final int VERIFY_REFUSED = -1;

    private static final int MARK_LUMA = 200;
    private static final int CALIB_FRAMES = 30;

    private final WarningBehavior wb;
    private ADASCallback mCallback;
    private boolean soundLoaded;
    private int verifyResult = 0;
    private int calibState = AdasConfig.CALIB_NONE;
    private float vpX = 0.5f, vpY = 0.5f;
    private int calibFrames;
    private boolean calibStarted;

    public AdasInterfaceImp(Context context) {
        wb = WarningBehaviorFactory.createWarningBehavior("common", context, 640, 480);
    }

    /**
     * Verifies the activation (UUID) code and returns the result. The maker's licence data can't be had, so every
     * code is refused.
     */
    public synchronized int init(String uuidCode) {
        verifyResult = uuidCode == null || uuidCode.isEmpty() ? VERIFY_NO_CODE : VERIFY_REFUSED;
        return verifyResult;
    }

    /** > 0 when licensed; 0 before init. */
    public synchronized int getVerifyResult() {
        return verifyResult;
    }

    /** The calibration, or null while not licensed. */
    public synchronized AdasConfig getAdasConfig() {
        return verifyResult > 0 ? new AdasConfig(calibState, vpX, vpY) : null;
    }

    /**
     * Sets the vanishing point chosen by the user, as a fraction (0..1) of the picture; it counts as credible.
     */
    public synchronized void setVpoint(float x, float y) {
        if (verifyResult <= 0) {
            return;
        }
        vpX = x;
        vpY = y;
        calibState = AdasConfig.CALIB_CREDIBLE;
    }

    public synchronized void setCallback(ADASCallback callback) {
        mCallback = callback;
        wb.setCallback(callback);
    }

    /**
     * Loads the warning sounds (WarningCommon's positions: 0 voice, other beeps); warnings then play them.
     */
    public synchronized void setSoundType(int position) {
        wb.setSoundType(position);
        soundLoaded = true;
    }

    /**
     * Processes one YUV frame (luma plane first); speed in m/s, negative when unknown. Null while not licensed.
     */
    public synchronized DrawInfo process(byte[] yuv, int width, int height, float speed) {
        if (verifyResult <= 0 || yuv == null || yuv.length < width * height) {
            return null;
        }
        List<ADASLane> lanes = new ArrayList<ADASLane>();
        List<ADASVehicle> vehicles = new ArrayList<ADASVehicle>();
        ADASLane left = findLane(yuv, width, height, 0);
        ADASLane right = findLane(yuv, width, height, 1);
        if (left != null && right != null) {
            lanes.add(left);
            lanes.add(right);
        }
        calibrate(lanes, width, height);
        double[] param = new double[260];
        for (int i = 0; i < lanes.size(); i++) {
            ADASLane l = lanes.get(i);
            if (l.warning && !wb.LaneTimeSpan()) {
                l.warning = false;
            }
            param[i * 5] = l.start_x;
            param[i * 5 + 1] = l.start_y;
            param[i * 5 + 2] = l.end_x;
            param[i * 5 + 3] = l.end_y;
            param[i * 5 + 4] = l.warning ? 1 : 0;
        }
        double kmh = Math.max(0, speed * 3.6);
        if (soundLoaded) {
            wb.play(kmh, param);
        } else {
            wb.UpdateAlarmTag(kmh, lanes, vehicles, param);
        }
        return new DrawInfo(speed, new AdasConfig(calibState, vpX, vpY), width, height, lanes, vehicles);
    }

    /**
     * The lane marking on one side (0 left, 1 right) of the vanishing point: the first bright pixel of each scanned
     * row below the horizon, fitted with a line x = a*y + b. It warns when its near end is under the car's middle.
     */
    private ADASLane findLane(byte[] yuv, int w, int h, int side) {
        int top = Math.max((int) (vpY * h) + h / 10, h / 2);
        int bottom = h * 19 / 20;
        int step = Math.max(1, (bottom - top) / 16);
        int dir = side == 0 ? -1 : 1;
        double sy = 0, sx = 0, syy = 0, sxy = 0;
        int n = 0;
        for (int y = top; y < bottom; y += step) {
            int x = (int) (vpX * w);
            while (x > 0 && x < w - 1 && (yuv[y * w + x] & 0xff) < MARK_LUMA) {
                x += dir;
            }
            if (x > 0 && x < w - 1) {
                sy += y;
                sx += x;
                syy += (double) y * y;
                sxy += (double) x * y;
                n++;
            }
        }
        double d = n * syy - sy * sy;
        if (n < 4 || d == 0) {
            return null;
        }
        double a = (n * sxy - sx * sy) / d;
        double b = (sx - a * sy) / n;
        ADASLane lane = new ADASLane();
        lane.start_y = top;
        lane.start_x = (int) (a * top + b);
        lane.end_y = bottom;
        lane.end_x = (int) (a * bottom + b);
        lane.side = side;
        lane.warning = Math.abs(lane.end_x - w / 2) < w / 10;
        lane.UpdataParam();
        return lane;
    }

    /**
     * Moves the vanishing point toward the lanes' crossing; after CALIB_FRAMES crossings it is credible.
     */
    private void calibrate(List<ADASLane> lanes, int w, int h) {
        if (calibState == AdasConfig.CALIB_CREDIBLE) {
            return;
        }
        if (!calibStarted) {
            calibStarted = true;
            if (mCallback != null) {
                mCallback.onCalibStart();
            }
        }
        if (lanes.size() != 2) {
            return;
        }
        ADASLane l1 = lanes.get(0), l2 = lanes.get(1);
        double a1 = (double) (l1.end_x - l1.start_x) / (l1.end_y - l1.start_y);
        double a2 = (double) (l2.end_x - l2.start_x) / (l2.end_y - l2.start_y);
        if (a1 == a2) {
            return;
        }
        double b1 = l1.start_x - a1 * l1.start_y, b2 = l2.start_x - a2 * l2.start_y;
        double y = (b2 - b1) / (a1 - a2);
        double x = a1 * y + b1;
        if (x < 0 || x >= w || y < 0 || y >= h) {
            return;
        }
        vpX += (x / w - vpX) / 4;
        vpY += (y / h - vpY) / 4;
        calibState = AdasConfig.CALIB_PROVISIONAL;
        if (++calibFrames < CALIB_FRAMES) {
            return;
        }
        calibState = AdasConfig.CALIB_CREDIBLE;
        calibStarted = false;
        if (mCallback != null) {
            mCallback.onCalibSuccess();
        }
        if (soundLoaded) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    wb.throwCalibraMessage();
                }
            });
        }
    }
}
