package com.telrilia.camera.view.h264;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.telrilia.camera.Config;

import java.util.HashMap;

/**
 * Facts about this head unit and the apps on it.
 */
public class Utils {

    /**
     * The camera's vendor as last read; -1 and -2 mean not read yet.
     */
    public static int venDor = -1;

    /**
     * versionCode (Integer) and versionName of an installed app, or null when it is not installed.
     */
    public static HashMap<String, Object> getAppInfo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            HashMap<String, Object> map = new HashMap<>();
            map.put("versionCode", info.versionCode);
            map.put("versionName", info.versionName);
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether this head unit offers AMap AR navigation.
     */
    public static boolean isSupperGDAR() {
        return !Config.isHideAr();
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }

    public static String getProductModel() {
        return Build.MODEL;
    }
}
