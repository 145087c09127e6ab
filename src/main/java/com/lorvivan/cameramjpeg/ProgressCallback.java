/*
 * Declares a callback that receives progress as an integer.
 */
package com.lorvivan.cameramjpeg;

public interface ProgressCallback {
    void onProgress(int progress);
}
