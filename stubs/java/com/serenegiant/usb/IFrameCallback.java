package com.serenegiant.usb;

/**
 * Stand-in for the frame sink interface of the camera maker's driver library (not served by any registry): the
 * driver hands each frame to it, encoded video (H.264 Annex-B) or 16-bit PCM audio blocks.
 */
public interface IFrameCallback {
    void onFrame(byte[] frame);
}
