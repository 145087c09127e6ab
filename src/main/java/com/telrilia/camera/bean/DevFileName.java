package com.telrilia.camera.bean;

/**
 * Names of the preview and command files that a camera shows on its disk, and the app package they belong to.
 */
public class DevFileName {
    private String preView;
    private String cmd;
    private String packageName;

    public DevFileName(String preView, String cmd, String packageName) {
        this.preView = preView;
        this.cmd = cmd;
        this.packageName = packageName;
    }

    public String getPreView() {
        return preView;
    }

    public String getCmd() {
        return cmd;
    }

    public String getPackageName() {
        return packageName;
    }
}
