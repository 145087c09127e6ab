package com.telrilia.camera.adas.bean;

/**
 * The ADAS engine's calibration: its state and the vanishing point, as a fraction (0..1) of the picture's width
 * and height.
 */
public class AdasConfig {

    /** Calibration states: none yet, provisional, credible. */
    public static final int CALIB_NONE = -1;
    public static final int CALIB_PROVISIONAL = 0;
    public static final int CALIB_CREDIBLE = 1;

    private final int calibState;
    private final float vpX;
    private final float vpY;

    public AdasConfig(int calibState, float vpX, float vpY) {
        this.calibState = calibState;
        this.vpX = vpX;
        this.vpY = vpY;
    }

    public int getCalibState() {
        return calibState;
    }

    /**
     * 1 when the calibration can be trusted, otherwise 0.
     */
    public int getIsCalibCredible() {
        return calibState == CALIB_CREDIBLE ? 1 : 0;
    }

    public float getVpX() {
        return vpX;
    }

    public float getVpY() {
        return vpY;
    }
}
