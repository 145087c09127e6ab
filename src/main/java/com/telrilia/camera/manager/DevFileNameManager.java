package com.telrilia.camera.manager;

import com.telrilia.camera.bean.DevFileName;

import java.util.ArrayList;

/**
 * The file names the camera driver looks for on a disk; callers fill the live list.
 */
public class DevFileNameManager {
    private static DevFileNameManager instance;
    private final ArrayList<DevFileName> devList = new ArrayList<>();

    public static synchronized DevFileNameManager getInstance() {
        if (instance == null) {
            instance = new DevFileNameManager();
        }
        return instance;
    }

    public ArrayList<DevFileName> getDevList() {
        return devList;
    }
}
