package com.telrilia.camera.aidlprotocol.iface;

import android.view.Surface;

import com.telrilia.camera.aidlprotocol.bean.RequestBean;

/**
 * Actions the protocol parser dispatches to, one per option code. Every method except error takes
 * the decoded RequestBean. setSurface also receives the surface separately because the parser does
 * not put it in the bean.
 */
public interface ProtocolIface {
    /**
     * 打开录像
     */
    void openRec(RequestBean requestBean);

    /**
     * 关闭录像
     */
    void closeRec(RequestBean requestBean);

    /**
     * 打开录音
     */
    void openRecSound(RequestBean requestBean);

    /**
     * 关闭录音
     */
    void closeRecSound(RequestBean requestBean);


    /**
     * 加锁
     *
     * @param requestBean
     */
    void videoLock(RequestBean requestBean);

    /**
     * 解锁
     *
     * @param requestBean
     */
    void videoUnlock(RequestBean requestBean);

    /**
     * 打开APP
     *
     * @param requestBean
     */
    void openApp(RequestBean requestBean);

    /**
     * 退出APP
     *
     * @param requestBean
     */
    void exitApp(RequestBean requestBean);

    /**
     * 拍照
     *
     * @param requestBean
     */
    void takePhoto(RequestBean requestBean);

    /**
     * 同步状态
     *
     * @param requestBean
     */
    void syncDevState(RequestBean requestBean);


    /**
     * 前后录切换
     *
     * @param requestBean
     */
    void toggleCamera(RequestBean requestBean);

    /**
     * 只出前景
     *
     * @param requestBean
     */
    void toggleFrontCamera(RequestBean requestBean);

    /**
     * 只出后景
     *
     * @param requestBean
     */
    void toggleAfterCamera(RequestBean requestBean);

    /**
     * 录制小视频 开启
     *
     * @param requestBean
     */
    void startRecSmallVideo(RequestBean requestBean);

    /**
     * 录制小视频 关闭
     *
     * @param requestBean
     */
    void stopRecSmallVideo(RequestBean requestBean);

    /**
     * 按指定时长录制小视频
     *
     * @param requestBean
     */
    void recSmallVideo(RequestBean requestBean);


    /**
     * 获取视频文件列表和 视频缩略图列表
     *
     * @param requestBean
     */
    void getVideoList(RequestBean requestBean);

    /**
     * 根据 文件名获取视频文件
     *
     * @param requestBean
     */
    void loadVideoForName(RequestBean requestBean);

    /**
     * 错误日志
     *
     * @param errorCode
     * @param errorMsg
     */
    void error(int errorCode, String errorMsg);

    /**
     * ADAS 开关
     *
     * @param requestBean
     */
    void adasState(RequestBean requestBean);

    /**
     * 设置 预览的 surface
     *
     * @param requestBean
     */
    void setSurface(RequestBean requestBean, Surface surface);

    /**
     * 是否显示悬浮窗
     *
     * @param requestBean
     */
    void controlFloatWindow(RequestBean requestBean);

}
