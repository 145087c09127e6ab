package com.telrilia.camera.util;

/**
 * The logs of the device layer: the same logs as {@link com.telrilia.camera.utils.LogUtils}, plus the init log.
 */
public class LogUtils extends com.telrilia.camera.utils.LogUtils {

    /**
     * Set by the debug page when it turns logging on or off.
     */
    public static boolean isWirteInitLog = false;

    /**
     * Log of the camera's start-up: initLog&lt;date&gt;.txt, created while logging is on.
     */
    public static void writeInitLog(String msg) {
        d("InitLog", msg);
        append("initLog" + today() + ".txt", "InitLog", msg, isWirteInitLog);
    }
}
