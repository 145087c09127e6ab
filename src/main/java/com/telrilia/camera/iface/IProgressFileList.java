package com.telrilia.camera.iface;

import java.util.List;

/**
 * Result of reading a file list from the device; progress in percent.
 */
public interface IProgressFileList {
    void onSuccess(List<String> files);

    void onFail(int code, String msg);

    void onProgress(float progress);
}
