/*
 * Sends explicit broadcasts to the one package named by GAODE_PACKAGENAME. Every broadcast uses
 * the action AUTONAVI_STANDARD_BROADCAST_RECV and a KEY_TYPE integer that selects the message: the
 * camera connection state, the display mode, or a description of this camera app with the service
 * action to use. Each public method first checks Utils.isSupperGDAR() and returns without sending
 * when it is false. No state is kept between calls, so each call reads what it needs at that
 * moment and builds a fresh Intent.
 */
package com.autonavi.amapauto;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.autonavi.amapauto.gdarcameraservicedemo.DeviceConnectManager;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.view.h264.Utils;

public class GaoDeBroastCast {
   public static final String GAODE_PACKAGENAME="com.autonavi.amapauto";
    public static final String AUTONAVI_STANDARD_BROADCAST_RECV = "AUTONAVI_STANDARD_BROADCAST_RECV";
    public static final String AUTONAVI_STANDARD_BROADCAST_SEND = "AUTONAVI_STANDARD_BROADCAST_SEND";
    private static String TAG = "GaoDeBroastCast";


    public static void sendCameraState(Context context){
        if (!Utils.isSupperGDAR()) {
            return;
        }

        //Camera连接状态
        int cameraState = 0;
        // The state is read from the DeviceConnectManager singleton at send time, so the broadcast
        // carries 1 only if the device is connected right then and 0 otherwise.
        if (DeviceConnectManager.getInstance().isConnect()) {
            cameraState = 1;
        }
        LogUtils.gaodeLog(TAG, "向高德发送摄像头连接状态 " + (cameraState == 1 ? "连接" : "断开"));

        Intent send = new Intent();
        send.setAction(AUTONAVI_STANDARD_BROADCAST_RECV);
        send.putExtra("KEY_TYPE", 12114);
        send.putExtra("EXTRA_CAMERA_STATE", cameraState);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even while the
        // target app is in the stopped state, and setPackage limits delivery to that one package.
        send.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        send.setPackage(GAODE_PACKAGENAME);
        context.sendBroadcast(send);
    }

    public static void sendSetArModel(Context context){
        if (!Utils.isSupperGDAR()) {
            return;
        }
        LogUtils.gaodeLog(TAG, "设置导航模式为AR模式");
        sendSetModel(context,1);
    }

    public static void sendSetMapModel(Context context){
        if (!Utils.isSupperGDAR()) {
            return;
        }
        LogUtils.gaodeLog(TAG, "设置导航模式为Map模式");
       sendSetModel(context,0);
    }

    /**
     * Puts the same value into both EXTRA_CRUISE_TYPE and EXTRA_NAVI_TYPE, so the two modes always
     * switch together: sendSetArModel passes 1 and sendSetMapModel passes 0.
     */
    private static  void sendSetModel(Context context,int type){
        if (!Utils.isSupperGDAR()) {
            return;
        }
      Intent send = new Intent();
        send.setAction(AUTONAVI_STANDARD_BROADCAST_RECV);
        send.putExtra("KEY_TYPE", 12112);
         send.putExtra("EXTRA_CRUISE_TYPE", type);//自由模式
        send.putExtra("EXTRA_NAVI_TYPE", type);//导航模式
        send.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        send.setPackage(GAODE_PACKAGENAME);
        context.sendBroadcast(send);
    }


    public static void sendCameraId2Gd(Context context) {
        if (!Utils.isSupperGDAR()) {
            return;
        }
        String display = "960x540";

        LogUtils.gaodeLog(TAG, " 向高德发送广播");
        Log.d("gdar", "向高德发送广播");
            Intent send = new Intent();
            send.setAction(AUTONAVI_STANDARD_BROADCAST_RECV);
            send.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            send.setPackage(GAODE_PACKAGENAME);
            send.putExtra("KEY_TYPE", 12116);

            send.putExtra("productName", Utils.getProductName());
            send.putExtra("productModel", Utils.getProductModel());
            send.putExtra("cameraDisplay", display);
            send.putExtra("cameraName", "lorvivan1080");
            send.putExtra("cameraConnect", "usb");

            send.putExtra("imu", "");
            send.putExtra("common", true);
            send.putExtra("apkName", "com.telrilia.camera");
            send.putExtra("serviceAction", "com.autonavi.amapauto.gdarcameraservice");
            context.sendBroadcast(send);

    }


}
