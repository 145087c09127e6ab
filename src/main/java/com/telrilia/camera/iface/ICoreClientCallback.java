package com.telrilia.camera.iface;

import android.hardware.usb.UsbDevice;

/**
 * What the camera driver tells its clients (UvcCamera.addListener), on the driver's own threads. Codes are
 * Cmd_Const.INIT_*.
 */
public interface ICoreClientCallback {
    /**
     * The command channel opened (or failed).
     */
    void onInit(boolean success, int errorCode, String msg);

    /**
     * The preview channel opened (or failed).
     */
    void OnInitPreview(boolean success, int errorCode, String msg);

    void onDeviceAttached(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
