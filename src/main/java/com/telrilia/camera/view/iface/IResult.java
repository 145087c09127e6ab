package com.telrilia.camera.view.iface;

/**
 * Result of an operation that ends on another thread (the ADAS activation).
 */
public interface IResult {

    void onSuccess();

    void onFail(int errorCode, String error);
}
