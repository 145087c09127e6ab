/*
 * Stand-in for AMap's location SDK fix type (com.amap.api.location.AMapLocation), which no package
 * registry serves: a platform Location, as GuideLoaction hands it on.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }
}
