/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
