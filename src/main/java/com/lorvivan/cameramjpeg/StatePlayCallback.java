/*
 * Declares a callback that receives a state code as an integer.
 */
package com.lorvivan.cameramjpeg;

public interface StatePlayCallback {
    void OnStateCall(int state);
}
