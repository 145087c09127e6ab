package com.telrilia.camera.manager;

import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.iface.ICameraStateChange;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the device's state frames (the camera driver hands each new one to onStateFrame), keeps the latest in
 * CmdManager.getCurrentState(), and tells its listeners when the state changed: the main slot (the screen in
 * front, which also hears the state held when it is set), the custom slot (a running job), the once slot
 * (cleared before it is called) and the added list.
 * Listeners are called on the thread that delivered the frame.
 */
public class CameraStateIml {
    private static CameraStateIml instance;

    private volatile ICameraStateChange mainListener;
    private volatile ICameraStateChange customListener;
    private volatile ICameraStateChange onceListener;
    private final CopyOnWriteArrayList<ICameraStateChange> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CameraStateIml getInstance() {
        if (instance == null) {
            instance = new CameraStateIml();
        }
        return instance;
    }

    public void setOnCameraStateListner(ICameraStateChange listener) {
        mainListener = listener;
        // the screen now in front hears the state already held, which came before it
        if (listener != null && CmdManager.getInstance().getCurrentState().getStateFrame() != null) {
            listener.stateChange();
        }
    }

    public void setOnCameraStateCustomListner(ICameraStateChange listener) {
        customListener = listener;
    }

    public void setOnCameraStateOnlyOnceListner(ICameraStateChange listener) {
        onceListener = listener;
    }

    public void addListener(ICameraStateChange listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void delListener(ICameraStateChange listener) {
        listeners.remove(listener);
    }

    /**
     * A new state frame from the device.
     */
    public void onStateFrame(byte[] frame) {
        boolean changed;
        synchronized (this) {
            CameraStateBean state = CmdManager.getInstance().getCurrentState();
            changed = state.getStateFrame() == null || state.isMainStateChange(frame);
            state.setStateFrame(frame);
        }
        if (changed) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        ICameraStateChange main = mainListener;
        ICameraStateChange custom = customListener;
        ICameraStateChange once;
        synchronized (this) {
            once = onceListener;
            onceListener = null;
        }
        if (main != null) {
            main.stateChange();
        }
        if (custom != null) {
            custom.stateChange();
        }
        if (once != null) {
            once.stateChange();
        }
        for (ICameraStateChange listener : listeners) {
            listener.stateChange();
        }
    }
}
