/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /* LocationManager is always there, so a connection never fails. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /* The location listeners of this client, each with the LocationManager listener it hands on to. */
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connecting;
    private boolean connected;

    private final Runnable connection = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public Map<LocationListener, android.location.LocationListener> getListeners() {
        return listeners;
    }

    /* Reports onConnected on the main thread, as the real client does once it is connected. */
    public void connect() {
        if (!connecting && !connected) {
            connecting = true;
            handler.post(connection);
        }
    }

    /* A disconnected client receives no more locations. */
    public void disconnect() {
        handler.removeCallbacks(connection);
        connecting = false;
        connected = false;
        LocationServices.FusedLocationApi.removeAll(this);
    }

    public boolean isConnected() {
        return connected;
    }
}
