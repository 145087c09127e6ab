/*
 * Turns an ADAS warning code into one broadcast. Codes 0 and 1 become a lane-departure action
 * carrying a side value, and codes 2 and 3 become the STOPGO and CAR actions with no extras.
 */
package com.telrilia.camera.thirdparty.dofun;

import android.content.Context;
import android.content.Intent;

/**
 * ADAS 预警广播：车道偏离与前方车辆预警
 */

public class DofunBroadcast {

    static String TAG = "DofunBroadcast";


    public static void sendAdasState(Context context, int warning) {
        Intent intent = new Intent();
        String action = DofunBroadConst.ADAS_WARNING_LANE;
        // Only codes 0 to 3 pick an action; for example, warning 1 sends ADAS_WARNING_LANE with
        // STATUS_VALUE 2.
        switch (warning) {
            case 0:
                //左侧偏离
                intent.putExtra(DofunBroadConst.EXTRA_STATUS_VALUE, DofunBroadConst.STATUS_VALUE_LEFT);
                break;
            case 1:
                //右侧偏离
                intent.putExtra(DofunBroadConst.EXTRA_STATUS_VALUE, DofunBroadConst.STATUS_VALUE_RIGHT);
                break;
            case 2:
                action = DofunBroadConst.ADAS_WARNING_STOPGO;
                break;
            case 3:
                action = DofunBroadConst.ADAS_WARNING_CAR;
                break;
            default:
                action = null;
                break;
        }


        intent.setAction(action);
        //同时发送给已停止的应用
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

}
