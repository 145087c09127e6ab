package com.telrilia.camera.iface;

/**
 * Told by CameraStateIml when the device's state frame changed; called on the thread that delivered the frame.
 */
public interface ICameraStateChange {
    void stateChange();
}
