/*
 * Wraps a Google Play services client that delivers fused location updates and passes each
 * non-null fix on to a set of subscribers. Registering the first subscriber connects the client.
 * Once connected, onConnected either reports a permission error to every subscriber or requests
 * high-accuracy updates with this object as the listener. Each delivered fix is stored as the last
 * valid location, which isLocationEnabled checks for age and getLastValidLocation returns.
 * Unregistering schedules a short-delayed check that disconnects once no subscribers remain.
 */
package com.lanlalin.singleparty;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	interface LocationServiceSubscriber {
		void onLocationChanged(Location location);
		void onLocationPermissionError();
	}

	/**
	 * Extra slack in milliseconds added to the maximum interval before a stored fix counts as
	 * stale.
	 */
	private static final int LOCATION_INTERVAL_TOLERANCE = 10000;
	/**
	 * Passed as the fastest interval, so this listener accepts updates no more often than every 30
	 * s.
	 */
	private static final int LOCATION_MIN_INTERVAL = 30000;
	/**
	 * Preferred update interval of 5 minutes, and also the base of the staleness limit in
	 * isLocationEnabled.
	 */
	private static final int LOCATION_MAX_INTERVAL = 300000;

	/**
	 * Read and changed under this object's monitor in register, unregister and the notify methods;
	 * a HashSet ignores a second registration of the same subscriber.
	 */
	private final HashSet<LocationServiceSubscriber> subscribers = new HashSet<>();
	private final Context context;
	private final GoogleApiClient googleApiClient;
	private Location lastValidLocation;

	private static final String TAG = "LocationService";

	public LocationService(Context context) {
		this.context = context;

		this.googleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
		// The permission is checked again at connect time because requesting updates without it
		// throws a SecurityException, so subscribers are told of the error instead.
		if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "Location access permission not granted!");
			notifySubscribersAboutLocationPermissionError();
		} else {
			Log.d(TAG, "Setting up the LocationRequest");

			LocationRequest locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(LOCATION_MAX_INTERVAL)
					.setFastestInterval(LOCATION_MIN_INTERVAL);

			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
					locationRequest, this);
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

		BackendService.getInstance().sendErrorLog(this.context, TAG, "onConnectionFailed()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Connection suspended");
		// A successful reconnect calls onConnected again, which re-issues the update request.
		googleApiClient.connect();
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null fix is logged and dropped, leaving the stored location and the subscribers
		// untouched.
		if (location == null) {
			Log.e(TAG, "Location is null");

			BackendService.getInstance().sendErrorLog(this.context, TAG, "onLocationChanged: Location is null!");
		} else {
			// Location valid!
			Log.d(TAG, location.toString());

			this.lastValidLocation = location;

			notifySubscribers(location);
		}
	}

	public synchronized void connect() {
		// Connecting is skipped for an already connected client, so repeated calls do not
		// reconnect.
		if (googleApiClient != null &&
				!googleApiClient.isConnected()) {
			googleApiClient.connect();

			BackendService.getInstance().sendTextLog(this.context, TAG, "Connecting to Google API client ...");
		}
	}

	public synchronized void disconnect() {
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();

			BackendService.getInstance().sendTextLog(this.context, TAG, "Disconnecting from Google API client.");
		}
	}

	public boolean isLocationEnabled() {
		boolean result = false;

		// The checks run in order and only the first failure is logged: permission, connection,
		// presence of a fix, then its age.
		if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			// No permission
			BackendService.getInstance().sendErrorLog(this.context, TAG, "isLocationEnabled(): No permission!");

		} else if (!googleApiClient.isConnected()) {

			// Not connected
			BackendService.getInstance().sendErrorLog(this.context, TAG, "isLocationEnabled(): Not connected!");

		} else if (lastValidLocation == null) {

			// Location is null
			BackendService.getInstance().sendErrorLog(this.context, TAG, "isLocationEnabled(): Location is null!");

		} else if ((SystemClock.elapsedRealtimeNanos() - lastValidLocation.getElapsedRealtimeNanos()) / 1000000 >
				(LOCATION_MAX_INTERVAL + LOCATION_INTERVAL_TOLERANCE)) {

			// Location is too old
			BackendService.getInstance().sendErrorLog(this.context, TAG, "isLocationEnabled(): Location is too old!");

		} else {

			// Location valid!
			result = true;

		}

		// Age is measured on the elapsed-realtime clock and divided by 1,000,000 to turn
		// nanoseconds into milliseconds, then compared against 300000 + 10000 = 310000 ms. A fix
		// 320 s old gives 320000 > 310000 and returns false; one 305 s old returns true.
		return result;
	}

	public synchronized Location getLastValidLocation() {
		return this.lastValidLocation;
	}

	/**
	 * Overwrites the stored fix without notifying subscribers, unlike onLocationChanged.
	 */
	public synchronized void setNewLocation(@NonNull Location newLocation) {
		this.lastValidLocation = newLocation;
	}

	public synchronized void register(LocationServiceSubscriber subscriber) {
		// Emptiness is checked before adding, so only the change from zero to one subscriber calls
		// connect.
		boolean firstSubscriber = this.subscribers.isEmpty();

		this.subscribers.add(subscriber);
		if (firstSubscriber) {
			Log.d(TAG, "Starting updates");

			// First subscriber: kick off location updates
			connect();
		}
	}

	public synchronized void unregister(LocationServiceSubscriber subscriber) {
		this.subscribers.remove(subscriber);

		// Delay the check if there are no more subscribers yet.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (subscribers.isEmpty()) {
					// No more subscribers. Shut down location updates.
					disconnect();
					Log.d(TAG, "Shutting down updates!");
				}
			}
		};
		// A registration that arrives within the 200 ms keeps the set non-empty, so the client
		// stays connected. new Handler() binds to the calling thread's Looper, so this must be
		// called on a thread that has one.
		handler.postDelayed(runnable, 200);
	}

	private synchronized void notifySubscribers(Location location) {
		// Runs under this object's monitor, so delivery does not interleave with register or
		// unregister on another thread.
		for (LocationServiceSubscriber subscriber : this.subscribers) {
			try {
				subscriber.onLocationChanged(location);
			} catch (Exception exc) {
				// Failures of a single subscriber are ignored.
			}
		}
	}

	private synchronized void notifySubscribersAboutLocationPermissionError() {
		// The same per-subscriber isolation as notifySubscribers, for the permission-error
		// callback.
		for (LocationServiceSubscriber subscriber : this.subscribers) {
			try {
				subscriber.onLocationPermissionError();
			} catch (Exception exc) {
				// Failures of a single subscriber are ignored.
			}
		}
	}

}
