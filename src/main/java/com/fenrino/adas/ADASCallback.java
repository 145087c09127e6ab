package com.fenrino.adas;

/**
 * Events of the ADAS engine, handed to the app through setCallback.
 */
public interface ADASCallback {
    /** A calibration round has begun. */
    void onCalibStart();

    /** The vanishing point is calibrated. */
    void onCalibSuccess();

    /** Lane departure warning. */
    void onLDW();

    /** Forward collision warning. */
    void onFCW();

    /** The vehicle ahead has moved off. */
    void onFVD();
}
