package com.telrilia.camera.view.iface;

import com.telrilia.camera.base.IBaseView;

/**
 * The main screen as its presenter sees it.
 */
public interface IMainView extends IBaseView {

    /**
     * The camera's state changed: redraw the state icons.
     */
    void resrefhView();

    /**
     * A USB storage path was inserted (state 0) or removed (any other state).
     */
    void usbStateChange(String path, int state);
}
