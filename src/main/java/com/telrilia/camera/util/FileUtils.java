package com.telrilia.camera.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files on the SD card.
 */
public class FileUtils {

    /**
     * The SD card's root, without a trailing "/".
     */
    public static String getSDCardRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Deletes a file given by its path under the SD card's root.
     */
    public static boolean deleteFile(String path) {
        return new File(getSDCardRoot() + "/" + path).delete();
    }

    /**
     * Copies an asset to a file; false when it fails.
     */
    public static boolean Assets2Sd(Context context, String assetName, String destPath) {
        try {
            Assets2Sd1(context, assetName, destPath);
            return true;
        } catch (IOException e) {
            LogUtils.e("Assets2Sd " + assetName + " failed " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies an asset to a file, creating its folder.
     */
    public static void Assets2Sd1(Context context, String assetName, String destPath) throws IOException {
        File dest = new File(destPath);
        dest.getParentFile().mkdirs();
        InputStream in = context.getAssets().open(assetName);
        FileOutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
