package com.telrilia.camera.iface;

/**
 * Result of a longer device job (entering playback, a download).
 */
public interface IProgressBack {
    void onSuccess(String result);

    void onFail(int code, String msg);

    void onProgress(float progress);
}
