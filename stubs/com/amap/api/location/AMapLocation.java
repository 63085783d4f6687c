// Stand-in for AMap's location result (com.amap.api:location): a device fix with AMap's error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    AMapLocation(Location fix) {
        super(fix);
    }

    /** 0: a located fix. The stand-in only reports fixes that the device gave. */
    public int getErrorCode() {
        return 0;
    }
}
