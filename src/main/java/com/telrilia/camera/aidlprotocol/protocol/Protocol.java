/*
 * Base for protocol parsers. A caller first sets the ProtocolIface handler, then calls
 * parsingProtocol, which passes the string and the Surface unchanged to the subclass's
 * parsingProtocolImp.
 */
package com.telrilia.camera.aidlprotocol.protocol;

import android.view.Surface;

import com.telrilia.camera.aidlprotocol.iface.ProtocolIface;

public abstract class Protocol {

    ProtocolIface protocolIface;


    /**
     * 统一进入协议解析接口
     * 最好以字符串的形式传入
     * protocol 协议数据
     */
    public void parsingProtocol(String protocol, Surface surface) {

        //解析协议，请子类重写
        parsingProtocolImp(protocol, surface);
    }


    /**
     * 重写该方法进行协议判断和解析
     * protocol 协议数据
     */
    public abstract void parsingProtocolImp(String protocol, Surface surface);


    /**
     * 设置协议字段接口实现
     */
    public void setOnProtocolIface(ProtocolIface protocolIface) {
        // Must be called before parsing, because ProtocolSpeech drops commands while this is null.
        this.protocolIface = protocolIface;
    }
}
