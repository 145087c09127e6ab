package com.telrilia.camera.iface;

/**
 * Result of a small video clip: the local path of the clip, or a Cmd_Const.SMALL_VIDEO_* code.
 */
public interface ISmallVideoBack {
    void success(String filePath);

    void fail(int code, String msg);

    void downloadProgress(float progress);
}
