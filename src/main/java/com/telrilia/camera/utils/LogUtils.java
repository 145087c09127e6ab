package com.telrilia.camera.utils;

import android.text.format.DateFormat;
import android.util.Log;

import com.telrilia.camera.App;

import java.io.File;
import java.io.FileWriter;

/**
 * Logs to logcat and, while the debug page has turned logging on (the day's log file exists), to files in
 * {@link App#LOG_PATH}.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void write(String msg) {
        write(TAG, msg);
    }

    /**
     * Logs and appends to log&lt;date&gt;.txt when that file exists.
     */
    public static void write(String tag, String msg) {
        d(tag, msg);
        append("log" + today() + ".txt", tag, msg, false);
    }

    /**
     * AMap (gaode) log: logGaoDe&lt;date&gt;.txt when that file exists.
     */
    public static void gaodeLog(String tag, String msg) {
        d(tag, msg);
        append("logGaoDe" + today() + ".txt", tag, msg, false);
    }

    /**
     * Log of a third-party interface, in its own file (logName.txt) while logging is on.
     */
    public static void writeLogToName(String tag, String msg, String logName) {
        d(tag, msg);
        if (new File(App.LOG_PATH + "log" + today() + ".txt").exists()) {
            append(logName + ".txt", tag, msg, true);
        }
    }

    protected static String today() {
        return DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
    }

    /**
     * Appends a line to a file of the log folder; a missing file is created only when create is set.
     */
    protected static void append(String fileName, String tag, String msg, boolean create) {
        File file = new File(App.LOG_PATH + fileName);
        if (!create && !file.exists()) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, true);
            writer.write(DateFormat.format("HH:mm:ss", System.currentTimeMillis()) + " " + tag + ": " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "write log failed " + e.getMessage());
        }
    }
}
