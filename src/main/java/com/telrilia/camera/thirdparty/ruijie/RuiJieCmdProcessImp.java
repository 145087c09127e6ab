/*
 * Adapts the broadcast protocol to CmdProcessIface: state sync and replies delegate to
 * RuiJieBroadcast, and incoming intents become RequestBean commands. Parsing dispatches on
 * KEY_TYPE: 1003 carries an op code in EXTRA_OP plus a sequence string, and each listed op maps to
 * one ProtocolConst remote command; 1001 requests a state sync; any other value yields null. Every
 * request built here is marked as broadcast-originated.
 */
package com.telrilia.camera.thirdparty.ruijie;

import android.content.Context;
import android.content.Intent;

import com.telrilia.camera.thirdparty.CmdProcessIface;
import com.telrilia.camera.thirdparty.ProtocolConst;
import com.telrilia.camera.thirdparty.ReplyBean;
import com.telrilia.camera.thirdparty.RequestBean;
import com.telrilia.camera.utils.LogUtils;

public class RuiJieCmdProcessImp implements CmdProcessIface {
    String TAG  = "RuiJieCmdProcessImp";


    @Override
    public void syncState(Context context) {
        // Answers a sync with the KEY_TYPE 1002 status broadcast.
        RuiJieBroadcast.recvState(context);
    }

    @Override
    public void replyClient(Context context, ReplyBean replyBean) {
        // Replies go back as the KEY_TYPE 1004 broadcast.
        RuiJieBroadcast.replyClient(context, replyBean);
    }

    /**
     * 解析
     *
     * @param intent
     * @return
     */
    @Override
    public RequestBean toRequestBean(Intent intent) {
        LogUtils.writeLogToName(TAG, "解析指令 " + intent.toString(), RuiJieBroadConst.LOG_NAME);

        RequestBean requestBean = new RequestBean();
        requestBean.setRequestType(RequestBean.REQUEST_TYPE_BROADCAST);

        // A missing KEY_TYPE reads as -1 and falls to the default branch, so the method returns
        // null.
        int keyType = intent.getIntExtra(RuiJieBroadConst.KEY_TYPE, -1);

        switch (keyType) {
            case 1003:

                LogUtils.writeLogToName(TAG, "onReceive: " + intent.getAction(), RuiJieBroadConst.LOG_NAME);

                // A missing or unlisted EXTRA_OP matches no case: the bean is still returned, with
                // its sequence but no option set.
                int op = intent.getIntExtra(RuiJieBroadConst.EXTRA_OP, -1);
                // The sequence is read only for 1003 commands; 1001 sync requests carry none.
                requestBean.setSeq(intent.getStringExtra(RuiJieBroadConst.EXTRA_CMD_SEQ));
                switch (op) {
                    // For example, EXTRA_OP 2 maps to REMOTE_CMD_TAKE_PHOTO and 9 to the
                    // rear-camera toggle.
                    case RuiJieBroadConst.OP_OPEN_FRONT_CAMERA: //打开前后摄像头，音频录制；后摄像头，带ADAS带DMS

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_FRONT);

                        break;
                    case RuiJieBroadConst.OP_OPEN_AFTER_CAMERA:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_AFTER);

                        break;
                    case RuiJieBroadConst.OP_CLOSE_CAMERA:

                        // Closing the camera is mapped to the app-exit command.
                        requestBean.setOption(ProtocolConst.REMOTE_CMD_EXIT_APP);
                        break;
                    case RuiJieBroadConst.OP_CAPTURE_PHOTO:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_TAKE_PHOTO);

                        break;
                    case RuiJieBroadConst.OP_START_CAPTURE_VIDEO:  //快拍录像

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_START_REC_VIDEO);
                        break;
                    case RuiJieBroadConst.OP_STOP_CAPTURE_VIDEO:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_END_REC_VIDEO);
                        break;

                    case RuiJieBroadConst.OP_START_REC:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_OPEN_REC);
                        break;
                    case RuiJieBroadConst.OP_STOP_REC:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_CLOSE_REC);
                        break;
                    case RuiJieBroadConst.OP_CLOSE_VOICE:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_CLOSE_SOUND_REC);
                        break;
                    case RuiJieBroadConst.OP_OPEN_VOICE:

                        requestBean.setOption(ProtocolConst.REMOTE_CMD_OPEN_SOUND_REC);
                        break;
                }
                break;

            case 1001:
                LogUtils.writeLogToName(TAG, "onReceive: " + intent.getAction(), RuiJieBroadConst.LOG_NAME);

                requestBean.setOption(ProtocolConst.REMOTE_CMD_SYNC_STATE);
                break;

            default:
                // unknown key type: no request
                requestBean = null;
                break;
        }
        if (requestBean != null)
            LogUtils.writeLogToName(TAG, "解析后: " + requestBean.toString(), RuiJieBroadConst.LOG_NAME);
        else {
            LogUtils.writeLogToName(TAG, "无效指令: keyType " + keyType, RuiJieBroadConst.LOG_NAME);
        }

        // Callers must handle null, which stands for an unknown key type.
        return requestBean;
    }
}
