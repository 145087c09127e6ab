/*
 * Sends broadcasts on the LORVIVAN_BROADCAST_RECV action: a text reply under "ReplyBean", or
 * CmdManager's current state frame under "state" with its last two bytes set to ADAS and
 * connection values.
 */
package com.telrilia.camera.external;

import android.content.Context;
import android.content.Intent;

import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.LogUtils;

/**
 * 外部广播的发送
 */
public class ExternalBroadCast {
    /**
     * 发送回复广播
     * 
     * @param reply 回复内容
     */
    public static void sendReplyBroadcast(Context context, String reply) {
        Intent intent = new Intent();
        intent.setAction("LORVIVAN_BROADCAST_RECV");
        intent.putExtra("ReplyBean", reply);
        // Lets the broadcast also reach apps that are in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);

    }

    /**
     * 发送设备状态广播
     */
    public static void sendRemoteStateBroadcast(Context context, boolean isConnected, int adasState) {
        LogUtils.d("LorviVan", "发送返回状态广播");
        Intent intent = new Intent();
        intent.setAction("LORVIVAN_BROADCAST_RECV");
        byte[] statusFrame = CmdManager.getInstance().getCurrentState().getStateFrame();
        // Needs at least two bytes; the last byte ends as 1 when connected and 0 otherwise,
        // whatever the first byte holds.
        if (statusFrame != null) {
            if (statusFrame[0] == 0x01) {
                statusFrame[statusFrame.length - 1] = 0x01;
            }
            statusFrame[statusFrame.length - 1] = (byte) (isConnected ? 0x01 : 0x00);
            // Keeps only the low eight bits of adasState, so 257 becomes 1.
            statusFrame[statusFrame.length - 2] = (byte) (adasState);
        }
        intent.putExtra("state", CmdManager.getInstance().getCurrentState().getStateFrame());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
