package com.telrilia.camera.utils;

import com.telrilia.camera.App;

public class Const {

    /**
     * Folder of the snapshots: the same folder that playback downloads photos to.
     */
    public static String JPG_PATH = App.JPG_PATH;
}
