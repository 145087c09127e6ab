package com.telrilia.camera.thirdparty.ruijie;

import android.content.Context;
import android.content.Intent;

import com.telrilia.camera.thirdparty.CmdProcessIface;
import com.telrilia.camera.thirdparty.ReplyBean;
import com.telrilia.camera.thirdparty.RequestBean;
import com.telrilia.camera.utils.LogUtils;

public class RuiJieCmdProcessImp implements CmdProcessIface {
    String TAG  = "RuiJieCmdProcessImp";


    @Override
    public void syncState(Context context) {
        RuiJieBroadcast.recvState(context);
    }

    @Override
    public void replyClient(Context context, ReplyBean replyBean) {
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
        requestBean.setRequestType(2);

        int keyType = intent.getIntExtra(RuiJieBroadConst.KEY_TYPE, -1);

        switch (keyType) {
            case 1003:

                LogUtils.writeLogToName(TAG, "onReceive: " + intent.getAction(), RuiJieBroadConst.LOG_NAME);

                int op = intent.getIntExtra(RuiJieBroadConst.EXTRA_OP, -1);
                requestBean.setSeq(intent.getStringExtra(RuiJieBroadConst.EXTRA_CMD_SEQ));
                switch (op) {
                    case RuiJieBroadConst.OP_OPEN_FRONT_CAMERA: //打开前后摄像头，音频录制；后摄像头，带ADAS带DMS

                        requestBean.setOption(8);

                        break;
                    case RuiJieBroadConst.OP_OPEN_AFTER_CAMERA:

                        requestBean.setOption(9);

                        break;
                    case RuiJieBroadConst.OP_CLOSE_CAMERA:

                        requestBean.setOption(6);
                        break;
                    case RuiJieBroadConst.OP_CAPTURE_PHOTO:

                        requestBean.setOption(10);

                        break;
                    case RuiJieBroadConst.OP_START_CAPTURE_VIDEO:  //快拍录像

                        requestBean.setOption(13);
                        break;
                    case RuiJieBroadConst.OP_STOP_CAPTURE_VIDEO:

                        requestBean.setOption(14);
                        break;

                    case RuiJieBroadConst.OP_START_REC:

                        requestBean.setOption(1);
                        break;
                    case RuiJieBroadConst.OP_STOP_REC:

                        requestBean.setOption(2);
                        break;
                    case RuiJieBroadConst.OP_CLOSE_VOICE:

                        requestBean.setOption(4);
                        break;
                    case RuiJieBroadConst.OP_OPEN_VOICE:

                        requestBean.setOption(3);
                        break;
                }
                break;

            case 1001:
                LogUtils.writeLogToName(TAG, "onReceive: " + intent.getAction(), RuiJieBroadConst.LOG_NAME);

                requestBean.setOption(11);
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

        return requestBean;
    }
}
