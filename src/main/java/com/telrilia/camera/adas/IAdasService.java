package com.telrilia.camera.adas;

import com.telrilia.camera.adas.bean.DrawInfo;

/**
 * Listeners the ADAS service calls back.
 */
public interface IAdasService {

    /** Called with each processed frame's result, on the thread that processed it. */
    interface IDrawInfoListener {
        void onDraw(DrawInfo drawInfo);
    }

    /** Called when the DVR is connected or disconnected. */
    interface IDVRConnectListener {
        void onConnect();

        void onDisConnect();
    }
}
