package com.telrilia.camera.iface;

/**
 * Frames out of DecodeManager: position -1 with decoded YUV, otherwise the encoded frame with DecodeManager's
 * state or error code.
 */
public interface IDecodeCallBack {
    void onFrame(byte[] data, int position);
}
