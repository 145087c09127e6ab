/*
 * Holds the process-wide Application instance and the SD card folder paths built under the
 * external storage root. It also has helpers that create those folders, set the Beta upgrade state
 * listener, and start or stop EdogService.
 */
package com.telrilia.camera;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.hdsc.edog.EdogService;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.io.File;

/**
 * The application: its folders on the SD card, the upgrade listener and the edog service.
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the framework has created the
     * application.
     */
    private static App instance;

    public static boolean isShowDebugText = false;

    /**
     * Computed once when the class loads; each path ends in a slash so a file name can be appended
     * directly, as in JPG_PATH + name.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uvccameramjpeg/";
    public static String JPG_PATH = ROOT_PATH + "JPG/";
    public static String LOG_PATH = ROOT_PATH + "LOG/";
    public static String EDOG_PATH = ROOT_PATH + "EDOG/";

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void createDir() {
        new File(JPG_PATH).mkdirs();
        new File(LOG_PATH).mkdirs();
        new File(EDOG_PATH).mkdirs();
    }

    public static void setOnUpgradeListener(UpgradeStateListener listener) {
        Beta.upgradeStateListener = listener;
    }

    /**
     * Starts the edog (speed camera warning) service.
     */
    public void startTuzhiService() {
        startService(new Intent(this, EdogService.class));
    }

    public void stopTuzhiService() {
        stopService(new Intent(this, EdogService.class));
    }
}
