package com.telrilia.camera.thirdparty;

import com.alibaba.fastjson.JSON;

/**
 * The reply to a third-party command (CmdProcess): the remote protocol's reply with the request's
 * sequence number, which the client matches its request by.
 */
public class ReplyBean extends com.telrilia.camera.aidlprotocol.bean.ReplyBean {
    private String seq;

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
