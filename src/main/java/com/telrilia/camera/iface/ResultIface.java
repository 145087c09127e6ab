package com.telrilia.camera.iface;

/**
 * The result of a job done on a worker thread: success, its code (0 ok, -1 failed) and its text (a file path).
 */
public interface ResultIface {
    void result(boolean success, int errorCode, String msg);
}
