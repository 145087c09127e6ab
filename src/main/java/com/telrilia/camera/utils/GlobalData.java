package com.telrilia.camera.utils;

/**
 * Values shared between the service, the screens and the debug page.
 */
public class GlobalData {

    public static boolean isHavePermission = true;

    /**
     * The last device time sync, shown on the debug page.
     */
    public static String syncTimeLog = "";

    /**
     * The last GPS speed, in km/h and in mi/h.
     */
    public static int speedKM = 0;
    public static int speedMI = 0;

    /**
     * Time of the last GPS fix; -1 marks no GPS time.
     */
    public static long gpsTime = -1;
}
