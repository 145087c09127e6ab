package com.telrilia.camera.iface;

/**
 * The device's package version (opcode 0xA3): a code and a name whose words tell its capabilities.
 */
public class DevInfo {
    private int versionCode;
    private String versionName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
