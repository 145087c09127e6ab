/*
 * Starts GPS updates through the platform LocationManager and hands each fix, wrapped as an
 * AMapLocation, to whichever AMap listener was set last. One shared instance comes from
 * getInstance. startLocation fetches the manager itself when initLocation was not called first.
 * Updates are delivered on the main looper, so the listener runs on the main thread. With no
 * listener set, fixes are dropped.
 */
package com.telrilia.camera.loactionguide;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.telrilia.camera.App;
import com.telrilia.camera.utils.LogUtils;

/**
 * GPS fixes for the navigation guide, handed to an AMap location listener.
 */
public class GuideLoaction {

    private static final String TAG = "GuideLoaction";

    private static GuideLoaction instance;

    private LocationManager mLocationManager;
    private AMapLocationListener mListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Reads the field once so the null check and the call use the same listener, even if
            // another thread changes it in between.
            AMapLocationListener listener = mListener;
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(location));
            }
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
    };

    public static synchronized GuideLoaction getInstance() {
        if (instance == null) {
            instance = new GuideLoaction();
        }
        return instance;
    }

    public void initLocation() {
        mLocationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GPS updates every second; without the location permission nothing starts.
     */
    public void startLocation() {
        if (mLocationManager == null) {
            initLocation();
        }
        try {
            // Asks for a fix every 1000 ms with no minimum distance. Requesting again with the
            // same LocationListener object replaces the earlier request rather than adding a
            // second one.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A missing permission is only logged: no updates start, and the listener never hears
            // anything.
            LogUtils.e(TAG, "no location permission: " + e.getMessage());
        }
    }

    public void setOnLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }
}
