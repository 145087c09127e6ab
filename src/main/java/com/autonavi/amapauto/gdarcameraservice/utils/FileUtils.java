package com.autonavi.amapauto.gdarcameraservice.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the AMap AR camera service side.
 */
public class FileUtils {

    /**
     * Creates dir (and its parents) and the file fileName in it; with recreate, an existing file is
     * replaced by an empty one. Returns the file's path, or "" when it could not be made.
     */
    public static String createMkdirsAndFiles(String dir, String fileName, boolean recreate) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return "";
        }
        File file = new File(folder, fileName);
        if (recreate && file.exists() && !file.delete()) {
            return "";
        }
        if (!file.exists() && !file.createNewFile()) {
            return "";
        }
        return file.getAbsolutePath();
    }
}
