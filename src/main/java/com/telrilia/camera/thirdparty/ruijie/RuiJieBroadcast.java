/*
 * Builds and sends the two outgoing broadcasts on the REGLINK_BROADCAST_RECV action: a status
 * report with KEY_TYPE 1002 and a command reply with KEY_TYPE 1004. The status report combines the
 * connection flag from DeviceConnectManager with the recording flag from CmdManager's current
 * state. The reply copies sequence, outcome, reason and error id from a ReplyBean and derives a
 * media type from its file path. Both intents set FLAG_INCLUDE_STOPPED_PACKAGES so that apps in
 * the stopped state still receive them.
 */
package com.telrilia.camera.thirdparty.ruijie;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.autonavi.amapauto.gdarcameraservicedemo.DeviceConnectManager;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.thirdparty.ReplyBean;
import com.telrilia.camera.utils.LogUtils;

/**
 * 广播发送 回复
 */

public class RuiJieBroadcast {
    static String TAG = "RuiJieBroadcast";

    /**
     * 发送记录仪状态广播
     *
     * @param context
     */
    public static void recvState(Context context) {


        Intent intent = new Intent();
        intent.setAction(RuiJieBroadConst.REGLINK_BROADCAST_RECV);
        intent.putExtra(RuiJieBroadConst.KEY_TYPE, 1002);

        boolean connect = DeviceConnectManager.getInstance().isConnect();

        // Only 2 (connected) or 0 is sent from here; the value 1 described in the log line is
        // never produced by this method.
        intent.putExtra(RuiJieBroadConst.EXTRA_STATUS_INT, connect ? 2 : 0);


        intent.putExtra(RuiJieBroadConst.EXTRA_PACKAGE, "com.telrilia.camera");
        intent.putExtra(RuiJieBroadConst.EXTRA_VENDOR, "LorviVan");
        intent.putExtra(RuiJieBroadConst.EXTRA_MODEL, "ShengMai");

        // Recording is reported as 1 while the current state says the camera records, otherwise 0.
        int cam_rec_state = CmdManager.getInstance().getCurrentState().isCam_rec_state() ? 1 : 0;
        intent.putExtra(RuiJieBroadConst.EXTRA_RECORD_STATUS, cam_rec_state);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);

        LogUtils.writeLogToName(TAG, "向锐捷发送记录仪状态 status(0:记录仪硬件未连接 1:记录仪已连接但是不\uf967可\u2f64用 2:可\u2f64用) "
                + (connect?2:0) + " 录像状态(0:未录像 1:录像中) " + cam_rec_state, RuiJieBroadConst.LOG_NAME);


    }


    /**
     * 回复客户端
     */
    public static void replyClient(Context context, ReplyBean replyBean) {

        // A null replyBean fails here with a NullPointerException before any intent is built.
        LogUtils.writeLogToName(TAG, "向锐捷回复 " + replyBean.toString(), RuiJieBroadConst.LOG_NAME);


        Intent intent = new Intent();
        intent.setAction(RuiJieBroadConst.REGLINK_BROADCAST_RECV);
        intent.putExtra(RuiJieBroadConst.KEY_TYPE, 1004);

        intent.putExtra(RuiJieBroadConst.EXTRA_CMD_SEQ, replyBean.getSeq());

        // This boolean shares the extra name used by the int status in the 1002 broadcast.
        intent.putExtra(RuiJieBroadConst.EXTRA_STATUS_BOOLEAN, replyBean.isSuccess());
        intent.putExtra(RuiJieBroadConst.EXTRA_REASON, replyBean.getReason());
        intent.putExtra(RuiJieBroadConst.EXTRA_ERROR_CODE, replyBean.getErrorId());

        String filePath = replyBean.getFilePath();


        int type;

        // Media type comes from substring checks in this order: null or empty path gives -1,
        // ".jpg" anywhere gives 0, ".mp4" gives 1, anything else -2; for example "a.mp4.jpg"
        // yields 0 because the jpg check runs first.
        if (TextUtils.isEmpty(filePath)) {
            type = -1;
        } else if (filePath.contains(".jpg")) {
            type = 0;
        } else if (filePath.contains(".mp4")) {
            type = 1;
        } else {
            type = -2;
        }

        intent.putExtra(RuiJieBroadConst.EXTRA_MEDIA_TYPE, type);
        // The time is the moment the reply is sent, not when the file was captured.
        intent.putExtra(RuiJieBroadConst.EXTRA_TIME, System.currentTimeMillis());
        intent.putExtra(RuiJieBroadConst.EXTRA_FILE, replyBean.getFilePath());
        // Duration, longitude and latitude are always sent as int 0.
        intent.putExtra(RuiJieBroadConst.EXTRA_DURATION, 0);
        intent.putExtra(RuiJieBroadConst.EXTRA_LNG, 0);
        intent.putExtra(RuiJieBroadConst.EXTRA_LAT, 0);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);


    }


}
