/*
 * Callback contract for a view: show and close a loading indicator, show a toast, or close loading
 * after a given time.
 */
package com.telrilia.camera.base;

public interface IBaseView {
    void showLoading();

    void showToast(String msg);

    void closeLoading();

    void timerCloseLoading(long time);
}
