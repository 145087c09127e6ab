/*
 * Registers a caller-supplied LocationListener for GPS updates, after logging the Android SDK
 * level, device brand, model and app version. Registration requires fine or coarse location
 * permission, and after it succeeds later init calls do nothing. A separate internal listener
 * drops any fix whose timestamp equals the previous one and hands each other fix to every listener
 * in mLocationListeners.
 */
package com.telrilia.camera.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.utils.LogUtils;

import java.util.List;

import android.support.v4.content.ContextCompat;

public class MyLocationManager {

    /**
     * Single shared instance, created by the first getIntance call and returned by every later
     * one.
     */
    private static MyLocationManager intance;
    private LocationManager mLoctionManager;
    public static MyLocationManager getIntance() {
        if(intance == null){
            intance = new MyLocationManager();
        }
        return intance;
    }
    private Context mContext;
    /**
     * Minimum time between GPS updates, in milliseconds, passed to requestLocationUpdates.
     */
    private final long minTime = 2000;
    /**
     * Minimum movement between GPS updates, in meters, passed to requestLocationUpdates.
     */
    private final float minDistance = 2;
    public float currentSpeed = 0;
    public float bear=0;
    /**
     * Returns at once if an earlier call already registered for updates; the context given on the
     * first successful call is the one kept.
     */
    public void init(Context context, LocationListener locationListener) {
        if(isInit){
            LogUtils.write("定位已经初始化");
            return;
        }
        mContext = context;
        mLoctionManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Drops any existing registration of this same listener, so it holds only the one made
        // below.
        mLoctionManager.removeUpdates(locationListener);
        StringBuffer sb = new StringBuffer();
        String version = "android 版本:"+Build.VERSION.SDK_INT;
        String brand = "厂商:"+Build.BRAND;
        String model = "型号:"+ Build.MODEL;
        String versionName = "App版本:" + CameraStateUtil.getVersionName(mContext);
        sb.append(version + " "+brand+" "+model+"\n");
        sb.append(versionName + "\n");
        LogUtils.write(sb.toString());
        LogUtils.write("定位初始化成功");
        // Stops only when both permissions are denied; isInit stays false, so a later init call
        // tries again.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 沒有定位权限
            LogUtils.write("没有定位权限");
            return;
        }
        // Uses the GPS provider only; this overload delivers callbacks on the calling thread's
        // Looper, so that thread needs one.
        mLoctionManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        isInit = true;
    }
    /**
     * Time of the last forwarded fix; -1 cannot match a real fix time, so the first fix always
     * passes.
     */
    private long lastLocationTime = -1;
    private boolean isInit = false;

    /**
     * Fans out each fix to the listener list, skipping repeats.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LogUtils.write("\n\n\n定位成功 "+location.toString());
            if(mLocationListeners == null){
                LogUtils.write("错误: mLocationListeners == null");
                return;
            }
            // A fix with the same getTime() as the last forwarded one is logged and dropped, e.g.
            // two deliveries stamped T forward only the first.
            if(location.getTime() == lastLocationTime){
                LogUtils.write("错误: 与上次时间一样，过虑");
                return;
            }
            // Recorded before dispatch, so a listener that throws still blocks a repeat of this
            // fix.
            lastLocationTime = location.getTime();
            for (LocationListener listener:mLocationListeners) {
                LogUtils.write("分发位置信息给 "+listener.getClass());
                listener.onLocationChanged(location);
            }
        }

        // Only logs the provider status; no state changes.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            /*
             * OUT_OF_SERVICE　服务区外状态 TEMPORARILY_UNAVAILABLE　暂停服务状态 AVAILABLE　服务可用状态
             */
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    LogUtils.write("当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    LogUtils.write("当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    LogUtils.write("当前GPS状态为可见状态");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Targets of the fan-out; while null, every fix is logged and dropped.
     */
    private List<LocationListener> mLocationListeners;
}
