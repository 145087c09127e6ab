package com.telrilia.camera.iface;

/**
 * The float window's buttons that act on the camera.
 */
public interface FloatWindowIface {
    void takePicture();
}
