package com.telrilia.camera.iface;

/**
 * What FroegroundReceiver asks of the foreground service for the broadcasts it takes.
 */
public interface FroegroundIface {
    void showPopuWindow(int width, int height, int x, int y);

    void hidePopuWindow();

    /** Sets the camera's clock from the head unit's. */
    void syncTime();

    /** The camera was unplugged. */
    void pullUsb();

    /** A camera was plugged in, or the USB permission for it granted. */
    void pushUsb();

    void playEdogSound(int rawId);

    void playAdasSound(int rawId);

    /** AMap asked for the camera's id. */
    void sendGdBroadcast();

    void killProcess();
}
