package com.telrilia.camera.view.iface;

import com.telrilia.camera.base.IBaseView;

/**
 * The settings screen as its presenter sees it.
 */
public interface ISettingView extends IBaseView {

    /**
     * The camera's state changed.
     */
    void resrefhView();

    /**
     * The edog switch settled: on when isSuccess, else off with msg shown (may be null). Any thread.
     */
    void edogResult(boolean isSuccess, String msg);
}
