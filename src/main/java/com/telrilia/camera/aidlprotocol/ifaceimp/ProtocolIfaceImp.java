/*
 * Handles parsed remote commands by forwarding them. Almost every ProtocolIface method optionally
 * writes a debug log and then passes the RequestBean to add on the RemoteCmdManager obtained
 * through getInstance with this object's context and callback. Two methods differ. error only
 * writes a log line. setSurface gives a non-null Surface directly to the UvcCamera singleton and
 * leaves RemoteCmdManager out. The stored context and callback are reused on every call, so each
 * getInstance call receives the same pair.
 */
package com.telrilia.camera.aidlprotocol.ifaceimp;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import com.telrilia.camera.IAidlDataCallback;
import com.telrilia.camera.aidlprotocol.RemoteCmdManager;
import com.telrilia.camera.aidlprotocol.bean.RequestBean;
import com.telrilia.camera.aidlprotocol.iface.ProtocolIface;
import com.telrilia.camera.utils.LogUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

//远程操作
public class ProtocolIfaceImp implements ProtocolIface {
    /**
     * Stored exactly as given by the constructor and passed to every getInstance call; it is never
     * null-checked here.
     */
    private IAidlDataCallback mAidlDataCallback;
    private Context mContex;

    /**
     * Only stores both arguments; nothing is contacted until a command method runs.
     */
    public ProtocolIfaceImp(Context context, IAidlDataCallback aidlDataCallback) {
        this.mContex = context;
        this.mAidlDataCallback = aidlDataCallback;
    }

    /**
     * 打开录像
     */
    @Override
    public void openRec(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令打开录像");
        // Each forwarding method repeats this getInstance call instead of keeping a reference, so
        // the bean goes to whatever instance getInstance returns at that moment.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 关闭录像
     */

    @Override
    public void closeRec(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令关闭录像");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }


    /**
     * 打开录音
     */
    @Override
    public void openRecSound(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令打开录音");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 关闭录音
     */
    @Override
    public void closeRecSound(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令关闭录音");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 录像加锁
     */
    @Override
    public void videoLock(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令视频加锁");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 录像解锁
     */
    @Override
    public void videoUnlock(RequestBean requestBean) {
        // Forwards exactly like videoLock, but without writing a log line first.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 打开APP
     */
    @Override
    public void openApp(RequestBean requestBean) {

        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 退出APP
     */
    @Override
    public void exitApp(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令退出APP");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 拍照
     */
    @Override
    public void takePhoto(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令拍照");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 同步状态
     */
    @Override
    public void syncDevState(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令同步状态");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 前后摄像切换
     */
    @Override
    public void toggleCamera(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令前后录切换");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 前摄像
     */
    @Override
    public void toggleFrontCamera(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令切换前录");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 后摄像
     */
    @Override
    public void toggleAfterCamera(RequestBean requestBean) {
        LogUtils.d("RemoteCmdManager", "收到指令切换后录");
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 录制小视频开启
     */
    @Override
    public void startRecSmallVideo(RequestBean requestBean) {
        // The option value already on the bean is the only thing that separates start from stop,
        // since both go through the same add call.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    /**
     * 录制小视频关闭
     */
    @Override
    public void stopRecSmallVideo(RequestBean requestBean) {
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    @Override
    public void recSmallVideo(RequestBean requestBean) {
        // The parser has already set duration on the bean, or -1 when "duration" was missing from
        // the JSON.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    /**
     * 获取视频文件列表
     */
    @Override
    public void getVideoList(RequestBean requestBean) {
        // videoType is already on the bean, or -1 when the JSON lacked "videoType".
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }

    @Override
    public void loadVideoForName(RequestBean requestBean) {
        // videoName is already on the bean, or null when "videoName" could not be read.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    @Override
    public void error(int errorCode, String errorMsg) {
        // This is the only method with no forwarding at all. ProtocolSpeech calls it with code 0
        // for any option no case matches, so the raw command text ends up in this log line.
        LogUtils.e("RemoteCmdManager", "errorCode " + errorCode + " errorMsg " + errorMsg);
    }

    @Override
    public void adasState(RequestBean requestBean) {
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);

    }

    @Override
    public void setSurface(RequestBean requestBean, Surface surface) {
        Log.d("---surface---", "imp");
        // requestBean is ignored here. A null Surface is only logged, and the camera is not
        // called.
        if (surface != null) {
            Log.d("---surface---", "surface != null");
            // The display surface is applied by a direct call on the caller's thread, outside the
            // RemoteCmdManager path that every other command takes.
            UvcCamera.getInstance().setDisplaySurface(surface);
        } else {
            Log.d("---surface---", "surface == null");
        }
    }

    /**
     * 悬浮窗控制
     */
    @Override
    public void controlFloatWindow(RequestBean requestBean) {
        // The float-window fields are either all parsed values or all defaults (hidden, zero size
        // and position), because the parser sets them together.
        RemoteCmdManager.getInstance(mContex, mAidlDataCallback).add(requestBean);
    }
}
