/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /* The enabled providers that make fixes of their own: all but the passive one. */
    static List<String> activeProviders(GoogleApiClient client) {
        List<String> providers = locationManager(client).getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    public static class FusedLocationProviderApi {
        /* Fixes of every enabled provider reach the listener, on the main thread. */
        @SuppressWarnings("MissingPermission")
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener handOn = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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
            client.getListeners().put(listener, handOn);
            for (String provider : activeProviders(client)) {
                locationManager(client).requestLocationUpdates(provider, request.getFastestInterval(), 0, handOn, Looper.getMainLooper());
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener handOn = client.getListeners().remove(listener);
            if (handOn != null) {
                locationManager(client).removeUpdates(handOn);
            }
        }

        public void removeAll(GoogleApiClient client) {
            for (LocationListener listener : new ArrayList<>(client.getListeners().keySet())) {
                removeLocationUpdates(client, listener);
            }
        }
    }

    public static class SettingsApi {
        /* Location is on when any provider other than the passive one is enabled. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            int code = activeProviders(client).isEmpty() ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE : LocationSettingsStatusCodes.SUCCESS;
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    }
}
