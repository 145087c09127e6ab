/*
 * Ties a ForegroundService to the UVC camera, the command layer and location updates. startCamera
 * checks storage permission, registers the callback, resets the device file-name list and starts
 * camera initialization on a worker thread. Snapshot methods also run on worker threads: one
 * reports through a ResultIface callback, the other through a toast posted to the main thread via
 * mainHandler. transmitYUVData forwards frames to the GDArCameraService singleton, initLocation
 * turns each GPS fix into a km/h speed sent through CmdManager, and serviceSyncTime records its
 * outcome in GlobalData.syncTimeLog.
 */
package com.telrilia.camera.presenter;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.autonavi.amapauto.gdarcameraservicedemo.GDArCameraService;
import com.telrilia.camera.R;
import com.telrilia.camera.bean.DevFileName;
import com.telrilia.camera.iface.DevInfo;
import com.telrilia.camera.iface.ICoreClientCallback;
import com.telrilia.camera.iface.ResultIface;
import com.telrilia.camera.location.MyLocationManager;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.DevFileNameManager;
import com.telrilia.camera.manager.PermissionsChecker;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.utils.Const;
import com.telrilia.camera.utils.GlobalData;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.ToastUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServicePresenter {

    private String TAG = ServicePresenter.class.getSimpleName();
    private ForegroundService mService;
    /**
     * Bound to the main Looper so showTaost can be called from worker threads.
     */
    private Handler mainHandler = null;
    private PermissionsChecker mPermissionsChecker;
    /**
     * The only permission checked before startCamera proceeds.
     */
    static final String[] PERMISSIONS = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public ServicePresenter(ForegroundService foregroundService) {
        this.mService = foregroundService;
        this.mPermissionsChecker = new PermissionsChecker(mService);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Cached frame consumer, fetched lazily and fetched again after a non-zero result.
     */
    GDArCameraService gdArCameraService;
    public void transmitYUVData(byte[] data, int width, int height, int mat_type) {
        int result = -1;
        try {
            if(gdArCameraService != null){
                result = gdArCameraService.inputYuvDataD(data, width, height, mat_type);
                // A non-zero result re-reads the singleton before the retry below, e.g. a first
                // call returning 3 leads to exactly one more call with the same frame.
                if(result != 0){
                    gdArCameraService=GDArCameraService.getInstance();
                }
                Log.e(TAG,"transmitYUVData result: "+result);
            }
            else{
                gdArCameraService=GDArCameraService.getInstance();
            }

            // result is still -1 when the instance was only just fetched, so a freshly obtained
            // instance also receives this frame.
            if (result != 0 && gdArCameraService != null) {
                result = gdArCameraService.inputYuvDataD(data, width, height, mat_type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on a new thread, and the callback is invoked on that thread with code 0 on success or
     * -1 on failure, plus the path either way.
     */
    public void takePicture_screen(ResultIface iface) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // With "kk" the hour runs 1–24, so the midnight hour appears as 24; milliseconds
                // keep names distinct for shots within one second.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS");//设置日期格式
                String filename = df.format(new Date())+".jpg";// new Date()为获取当前系统时间
                String path = Const.JPG_PATH+filename;
                boolean result = UvcCamera.getInstance().takeSnapshot(path);
                if(iface != null) {
                    iface.result(result,result?0:-1,path);
                }
            }
        }).start();
    }
    public void takePicture() {
        // Without an SD card in the camera, a toast is shown and no thread is started.
        if (!CmdManager.getInstance().getCurrentState().isCam_sd_state()) {
            ToastUtils.showLongToast(mService, R.string.please_insert_tf_card);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // snapShot runs off the calling thread; showTaost then moves the toast onto the
                // main thread.
                if (CmdManager.getInstance().snapShot()) {
                    showTaost(mService.getString(R.string.capture_success));
                } else {
                    showTaost(mService.getString(R.string.capture_failed));
                }
            }
        }).start();
    }
    /**
     * Ends the whole app process, so all in-memory state, including the singletons, is lost.
     */
    public void pull_usb() {
        LogUtils.d("pull_usb()");
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    public void startCamera(ICoreClientCallback coreClientCallback){
        // When the permission is missing, it records false in GlobalData and returns before the
        // callback is added or the camera is initialized.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            Log.e(TAG,"没有权限，无法初始化");
            GlobalData.isHavePermission = false;
            return ;
        } else {
            GlobalData.isHavePermission = true;
        }
        UvcCamera.getInstance().addListener(coreClientCallback);
        ArrayList<DevFileName> devFileNameList = DevFileNameManager.getInstance().getDevList();
        // Cleared before refilling, so repeated calls leave exactly these two entries instead of
        // duplicates.
        devFileNameList.clear();
        devFileNameList.add(new DevFileName("df","fvlog","com.dofun.recorder"));
        devFileNameList.add(new DevFileName("fv","fvlog","com.telrilia.camera"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker thread, so an already initialized camera is not
                // initialized again.
                if (UvcCamera.getInstance().isInit()) {
                    return;
                }
                Log.d(TAG, "initUvccamera()");
                UvcCamera.getInstance().initUvccamera();
            }
        }).start();
    }
    /**
     * Only tries to sync when the camera is initialized; on failure the log also holds the last
     * successful sync time and the current time.
     */
    public void serviceSyncTime() {
        if (UvcCamera.getInstance().isInit()) {
            if (CmdManager.getInstance().syncTime()) {
                GlobalData.syncTimeLog = "同步时间成功 " + CameraStateUtil.longToString(System.currentTimeMillis(), null);
            } else {
                GlobalData.syncTimeLog = "同步时间失败! " +
                        "上一次同步时间："+ CameraStateUtil.longToString(CmdManager.getInstance().getLastSyncTime(),null)+
                        " 车机时间:"+CameraStateUtil.longToString(System.currentTimeMillis(),null);
            }
        } else {
            GlobalData.syncTimeLog = "同步时间失败! " + "车机未初始化";
        }
    }

    public void showTaost(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLongToast(mService, msg);
            }
        });
    }


    public void initLocation() {
        // Goes through MyLocationManager.init, so once registration has succeeded, a repeated call
        // is ignored and the first listener stays in place.
        MyLocationManager.getIntance().init(mService, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix gets its own thread, so the CmdManager calls never block the thread
                // that delivers location callbacks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (location != null) {
                            // Converts m/s to km/h and truncates, e.g. 10 m/s → 36, and 4.9 m/s →
                            // 17.64 → 17.
                            int speed =(int)(location.getSpeed() * 3.6f);
                            DevInfo devInfo = CmdManager.getInstance().getDevVersionInfo();
                            // When CmdManager.pkgIsContain("gps") is false, it logs the speed, the
                            // firmware version and both UvcCamera error fields, and sends nothing.
                            if(!CmdManager.getInstance().pkgIsContain("gps")){
                                LogUtils.write("版本不支持设置速度或未插入记录仪 "+speed);
                                String fd_error = "pre:"+UvcCamera.getInstance().fd_error;
                                String cmd_error = "cmd:"+UvcCamera.getInstance().cmd_fd_error;
                                LogUtils.write((devInfo != null ?"固件版本号:" + devInfo.getVersionName():"固件版本号: null")+" "+fd_error+" "+ cmd_error);
                                return;
                            }
                            boolean result = CmdManager.getInstance().setSpeed(speed);
                            LogUtils.write("设置速度 " + speed + " 设置结果:" + result);
                            // A failed setSpeed logs the same diagnostic line as the branch above.
                            if(!result){
                                String fd_error = "pre:"+UvcCamera.getInstance().fd_error;
                                String cmd_error = "cmd:"+UvcCamera.getInstance().cmd_fd_error;
                                LogUtils.write((devInfo != null ?"固件版本号:" + devInfo.getVersionName():"固件版本号: null")+" "+fd_error+" "+ cmd_error);
                            }
                        } else {
                            LogUtils.write("service location == null ");
                        }
                    }
                }).start();

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        });
    }
}
