/*
 * Mutable holder for one integer option, with no other state.
 */
package com.telrilia.camera.aidlprotocol.bean;

public class CmdBean {
    int option;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }
}
