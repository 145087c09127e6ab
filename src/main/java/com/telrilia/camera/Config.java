package com.telrilia.camera;

/**
 * Build switches of this flavour.
 */
public class Config {

    /**
     * Show the GPS speed and heading on the main screen.
     */
    public static boolean isShowSpeed() {
        return true;
    }

    /**
     * Show the float window button (left menu).
     */
    public static boolean isShowFloatWindow() {
        return true;
    }

    /**
     * Hide everything of the edog.
     */
    public static boolean isHideEdog() {
        return false;
    }

    /**
     * Hide the AMap AR navigation entries.
     */
    public static boolean isHideAr() {
        return false;
    }
}
