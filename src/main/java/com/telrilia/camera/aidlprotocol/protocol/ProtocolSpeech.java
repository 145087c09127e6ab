package com.telrilia.camera.aidlprotocol.protocol;

import android.view.Surface;

import com.telrilia.camera.aidlprotocol.bean.RequestBean;
import com.telrilia.camera.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolSpeech extends Protocol {

    @Override
    public void parsingProtocolImp(String protocol, Surface surface) {
        // Checked before parsing, so a message that arrives before setup is dropped with only a
        // log line.
        if (protocolIface == null) {
            LogUtils.e("RemoteCmdManager", "protocolIface == null");
            return;
        }
        JSONObject jsonObject = null;

        // Left at -1 when the JSON fails to parse. That value falls to the default branch and
        // reports an error.
        int option = -1;
        int requestType = -1;

        try {
            jsonObject = new JSONObject(protocol);
            option = jsonObject.getInt("option");
            // Read after option, so a missing requestType leaves it at -1 while option still
            // dispatches the command.
            requestType = jsonObject.getInt("requestType");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e("RemoteCmdManager", "option 解析异常:" + e.getStackTrace().toString());
        }

        RequestBean requestBean = new RequestBean();
        requestBean.setOption(option);
        requestBean.setRequestType(requestType);

        // jsonObject is non-null in every numbered case. A parse failure keeps option at -1, which
        // only default handles.
        switch (option) {
            case 1:
                protocolIface.openRec(requestBean);
                break;
            case 2:
                protocolIface.closeRec(requestBean);
                break;
            case 3:
                protocolIface.openRecSound(requestBean);
                break;
            case 4:
                protocolIface.closeRecSound(requestBean);
                break;
            case 5:
                protocolIface.videoLock(requestBean);
                break;
            case 51:
                protocolIface.videoUnlock(requestBean);
                break;
            case 61:
                protocolIface.openApp(requestBean);
                break;
            case 6:
                protocolIface.exitApp(requestBean);
                break;
            case 7:
                protocolIface.toggleCamera(requestBean);
                break;
            case 8:
                protocolIface.toggleFrontCamera(requestBean);
                break;
            case 9:
                protocolIface.toggleAfterCamera(requestBean);
                break;
            case 11:
                protocolIface.syncDevState(requestBean);
                break;
            case 13:
                protocolIface.startRecSmallVideo(requestBean);
                break;
            case 14:
                protocolIface.stopRecSmallVideo(requestBean);
                break;
            case 15:
                int videoType = -1;
                try {
                    // A missing videoType is passed on as -1 rather than stopping the request.
                    videoType = jsonObject.getInt("videoType");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoType 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setVideoType(videoType);
                protocolIface.getVideoList(requestBean);
                break;
            case 16:
                String videoName = null;
                try {
                    // videoName stays null when the key is missing, and loadVideoForName is still
                    // called.
                    videoName = jsonObject.getString("videoName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoName 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setVideoName(videoName);
                protocolIface.loadVideoForName(requestBean);

                break;
            case 17:
                long duration = -1;
                try {
                    // Duration becomes -1 when missing; recSmallVideo still runs.
                    duration = jsonObject.getLong("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("RemoteCmdManager", "videoType 解析异常:" + e.getStackTrace().toString());
                }
                requestBean.setDuration(duration);
                protocolIface.recSmallVideo(requestBean);
                break;
            case 18:
                // The surface comes from the caller's argument, not from the JSON.
                protocolIface.setSurface(requestBean, surface);
                break;
            case 19:
                protocolIface.adasState(requestBean);
                break;
            // 10 与 21 都按拍照处理
            case 10:
            case 21:
                protocolIface.takePhoto(requestBean);
                break;
            case 22:
                boolean floatWindowIsShow = false;
                int floatWindowWidth = 0;
                int floatWindowHight = 0;
                int floatWindowX = 0;
                int floatWindowY = 0;
                try {
                    // The setters run only after all five keys parse. One bad key leaves the bean
                    // hidden, with 0 size and position.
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

                // Called even when the float window keys failed to parse.
                protocolIface.controlFloatWindow(requestBean);
                break;

            default:
                // The whole raw message goes into the error text, and the error code is always 0
                // here.
                protocolIface.error(0, "无法解析 " + protocol);

                break;
        }
    }

}
