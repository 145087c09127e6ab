/*
 * Turns a JSON command string into exactly one call on the configured ProtocolIface. It reads
 * "option" and "requestType" first and builds a RequestBean from them. It then switches on option,
 * and a few cases read extra JSON fields into the bean before dispatching. Parse failures are
 * logged and replaced by default values, so every string still reaches a handler.
 */
package com.telrilia.camera.aidlprotocol.protocol;

import android.view.Surface;

import com.telrilia.camera.aidlprotocol.bean.RequestBean;
import com.telrilia.camera.aidlprotocol.util.ProtocolConst;
import com.telrilia.camera.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolSpeech extends Protocol {

    @Override
    public void parsingProtocolImp(String protocol, Surface surface) {
        // With no handler set, nothing can be dispatched, so the command is dropped after one log
        // line.
        if (protocolIface == null) {
            LogUtils.e("RemoteCmdManager", "protocolIface == null");
            return;
        }
        // Declared outside the try so that the per-option cases below can read further fields from
        // the same parsed object.
        JSONObject jsonObject = null;

        int option = -1;
        int requestType = -1;

        // A missing "option" throws before "requestType" is read, so both stay -1. For example,
        // {"requestType":1} yields option -1 and requestType -1.
        try {
            jsonObject = new JSONObject(protocol);
            option = jsonObject.getInt("option");
            requestType = jsonObject.getInt("requestType");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e("RemoteCmdManager", "option 解析异常:" + e.getStackTrace().toString());
        }

        // The bean is built even after a failed parse and carries the -1 defaults.
        RequestBean requestBean = new RequestBean();
        requestBean.setOption(option);
        requestBean.setRequestType(requestType);

        // Each case calls one handler method and then breaks. Any option not listed falls to
        // default.
        switch (option) {
            case ProtocolConst.REMOTE_CMD_OPEN_REC:
                protocolIface.openRec(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_CLOSE_REC:
                protocolIface.closeRec(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_OPEN_SOUND_REC:
                protocolIface.openRecSound(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_CLOSE_SOUND_REC:
                protocolIface.closeRecSound(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_VIDEO_LOCK:
                protocolIface.videoLock(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_VIDEO_UNLOCK:
                protocolIface.videoUnlock(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_OPEN_APP:
                protocolIface.openApp(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_EXIT_APP:
                protocolIface.exitApp(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA:
                protocolIface.toggleCamera(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_FRONT:
                protocolIface.toggleFrontCamera(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_AFTER:
                protocolIface.toggleAfterCamera(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_SYNC_STATE:
                protocolIface.syncDevState(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_START_REC_VIDEO:
                protocolIface.startRecSmallVideo(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_END_REC_VIDEO:
                protocolIface.stopRecSmallVideo(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_GET_VIDEO_LIST:
                // -1 marks a missing or unreadable "videoType"; getVideoList is still called with
                // that value.
                int videoType = -1;
                try {
                    videoType = jsonObject.getInt("videoType");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoType 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setVideoType(videoType);
                protocolIface.getVideoList(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_LOAD_VIDEO_FOR_NAME:
                // Stays null when "videoName" is absent, and loadVideoForName is still called.
                String videoName = null;
                try {
                    videoName = jsonObject.getString("videoName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoName 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setVideoName(videoName);
                protocolIface.loadVideoForName(requestBean);

                break;
            case ProtocolConst.REMOTE_CMD_REC_VIDEO_FOR_DURATION:
                // -1 when "duration" cannot be read; recSmallVideo still receives the bean.
                long duration = -1;
                try {
                    duration = jsonObject.getLong("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoType 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setDuration(duration);
                protocolIface.recSmallVideo(requestBean);
                break;
            case ProtocolConst.REMOTE_CMD_SURFACE:
                // This is the only case that uses the Surface argument; the bean itself carries no
                // surface.
                protocolIface.setSurface(requestBean, surface);
                break;
            case ProtocolConst.REMOTE_CMD_ADAS_STATE:
                protocolIface.adasState(requestBean);
                break;
            // 10 与 21 都按拍照处理
            case ProtocolConst.REMOTE_CMD_TAKE_PHOTO:
            case ProtocolConst.REMOTE_CMD_TAKE_PHOTO2:
                protocolIface.takePhoto(requestBean);
                break;
            case ProtocolConst.REMOTE_CONTROL_FLOATWIDNOW:
                // These defaults reach the bean only through its own initial values, because the
                // setters below run inside the try.
                boolean floatWindowIsShow = false;
                int floatWindowWidth = 0;
                int floatWindowHight = 0;
                int floatWindowX = 0;
                int floatWindowY = 0;
                // The setters run only after all five reads succeed. One missing key, such as
                // "floatWindowY", therefore leaves every float-window field at its default, and
                // controlFloatWindow is still called.
                try {
                    floatWindowIsShow = jsonObject.getBoolean("floatWindowIsShow");
                    floatWindowWidth = jsonObject.getInt("floatWindowWidth");
                    floatWindowHight = jsonObject.getInt("floatWindowHight");
                    floatWindowX = jsonObject.getInt("floatWindowX");
                    floatWindowY = jsonObject.getInt("floatWindowY");
                    requestBean.setFloatWindowIsShow(floatWindowIsShow);
                    requestBean.setFloatWindowWidth(floatWindowWidth);
                    requestBean.setFloatWindowHight(floatWindowHight);
                    requestBean.setFloatWindowX(floatWindowX);
                    requestBean.setFloatWindowY(floatWindowY);

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoType 解析异常:" + e.getStackTrace().toString());
                }

                protocolIface.controlFloatWindow(requestBean);
                break;

            default:
                // Code 0 plus the raw input text are sent for any option that no case matches.
                protocolIface.error(0, "无法解析 " + protocol);

                break;
        }
    }

}
