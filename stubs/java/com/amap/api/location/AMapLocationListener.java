/*
 * Stand-in for AMap's location SDK listener (com.amap.api.location.AMapLocationListener), which no
 * package registry serves.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
