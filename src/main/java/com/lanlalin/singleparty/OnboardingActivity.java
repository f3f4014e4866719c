/*
 * Walks a first-time user through onboarding. The steps are location permission, a location fix
 * from the fused location provider, a backend search for nearby parties, and registration for the
 * first party returned. It then hands off to ConnectionsActivity. A single state field records the
 * current step, and performStateMachineStep advances it, using switch fall-through to chain steps
 * that need no user input. Button clicks, permission results, Google API callbacks and location
 * updates all re-enter that method. Location updates are registered and removed under a lock on
 * the activity together with a flag, and most failures go through one dialog whose button returns
 * the screen and state to INITIAL.
 */
package com.lanlalin.singleparty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanlalin.singleparty.models.Party;
import com.lanlalin.singleparty.models.RegisterResponse;

import java.util.ArrayList;

public class OnboardingActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, BackendPartySearchInterface,
        BackendPartyRegisterInterface {

    /**
     * Request code for the location permission; onRequestPermissionsResult reacts only to this
     * code and ignores any other.
     */
    private final int REQUEST_PERMISSION_LOCATION = 1;
    /**
     * Passed to setInterval: updates are wanted every 10 s.
     */
    private static final int LOCATION_INTERVAL = 10000; // milliseconds
    /**
     * Passed to setFastestInterval: updates may still arrive as often as every 2 s when fixes come
     * in faster.
     */
    private static final int LOCATION_MIN_INTERVAL = 2000; // milliseconds
    /**
     * Current onboarding step; performStateMachineStep reads and advances it,
     * resetActivityToInitialState puts it back to INITIAL, and showErrorAndResetActivity parks it
     * at ERROR_DIALOG.
     */
    OnboardingActivityState currentActivityState = OnboardingActivityState.INITIAL;
    /**
     * True only between a successful requestLocationUpdates and the next removeLocationUpdates;
     * both change it while holding the lock on this, so a removal is issued only when a
     * registration exists.
     */
    boolean isRegisteredForLocationUpdates = false;
    TextView mainTextView;
    TextView permissionTextView;
    Button startButton;
    ProgressBar progressBar;
    /**
     * Most recent fix from onLocationChanged; null until the first update arrives, which the
     * SEARCHING step and searchForParty both check.
     */
    Location lastLocation;

    /**
     * Request codes passed to startResolutionForResult; onActivityResult dispatches on them, and
     * any other code produces the unknown-error dialog.
     */
    private static final int REQUEST_CONNECTION_FAILURE_RESOLUTION = 9000;
    private static final int REQUEST_CHECK_LOCATION_SETTINGS_RESOLUTION = 9001;
    /**
     * Built in onCreate, connected only when a search starts or a resolution succeeds, and
     * disconnected in onPause and onStop.
     */
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    protected static final String TAG = "OnboardingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the layout, views and API client below are still set
        // up; onPause and onStop dereference googleApiClient, so it must exist even when the
        // activity is leaving at once.
        if(BackendService.getInstance().isAnyPartyRegistered()) {
            Log.d(TAG, "Party is already registered. Starting ConnectionsActivity...");
            Intent intent = new Intent(this, ConnectionsActivity.class);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_onboarding);

        mainTextView = (TextView) findViewById(R.id.main_text);
        permissionTextView = (TextView) findViewById(R.id.onboarding_permission_text);
        startButton = (Button) findViewById(R.id.start_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Runs before googleApiClient is built; this works only because
        // isRegisteredForLocationUpdates is still false, so removeLocationUpdates never touches
        // the client. The views must be bound first because setViewToInitialMode writes to them.
        resetActivityToInitialState();

        PushService.getInstance().clearAllNotifications();
        PushService.getInstance().init(this);

        // prepare the location request for Google API
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_INTERVAL)
                .setFastestInterval(LOCATION_MIN_INTERVAL);
        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are removed before disconnecting because removal goes through the client; the
        // block shares the lock on this with requestLocationUpdates and removeLocationUpdates.
        if (googleApiClient.isConnected()) {
            synchronized (this) {
                removeLocationUpdates();
                googleApiClient.disconnect();
            }
        }

        // Unlike onPause, stopping also returns the view and state to the welcome step, so a
        // search in progress is abandoned.
        resetActivityToInitialState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The state is kept here. For example, the settings-resolution dialog pauses the activity,
        // which disconnects the client; RESULT_OK then finds it disconnected and calls connect,
        // and onConnected repeats the settings check before requesting updates.
        if (googleApiClient.isConnected()) {
            synchronized (this) {
                removeLocationUpdates();
                googleApiClient.disconnect();
            }
        }
    }

    /* Handle the state machine steps in this function */
    public void onStartButtonClick(View v) {
        performStateMachineStep();
    }

    /**
     * Cases fall through on purpose. With permission already granted, one call from INITIAL sets
     * the permit view, then falls into the permission case and marks it FINISHED. It then falls
     * into the search case, switching to the search view, SEARCHING, and connect. Without
     * permission, the first click only shows the explanation, and a second click asks the system.
     */
    public void performStateMachineStep() {
        switch (currentActivityState) {
            case INITIAL:
                setViewToPermitLocationMode();
                currentActivityState = OnboardingActivityState.PERMIT_LOCATION_SHOW_USER_QUERY;
                // Stopping here lets the user read the permission explanation before the system
                // prompt appears; with permission present the code continues into the next case.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            case PERMIT_LOCATION_SHOW_USER_QUERY:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult, which calls this method
                    // again while the state is still PERMIT_LOCATION_SHOW_USER_QUERY; permission
                    // is now granted, so control falls through to the search step.
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSION_LOCATION);
                    return;
                } else {
                    currentActivityState = OnboardingActivityState.PERMIT_LOCATION_FINISHED;
                }
            case PERMIT_LOCATION_FINISHED:
                setViewToSearchMode();
                currentActivityState = OnboardingActivityState.SEARCHING;
                // A connected client can register at once; otherwise connect leads to onConnected,
                // which checks location settings first.
                if(googleApiClient.isConnected()) {
                    requestLocationUpdates();
                } else googleApiClient.connect();
                // Stops before the SEARCHING case; that case is reached only later, from
                // onLocationChanged.
                break;
            // Entered from onLocationChanged once a fix has arrived. Updates stop here, so later
            // fixes start no second search.
            case SEARCHING:
                if(lastLocation != null) {
                    removeLocationUpdates();
                    searchForParty();
                } else {
                    showLocationErrorAndResetActivity();
                    // Overwrites the ERROR_DIALOG state that showLocationErrorAndResetActivity has
                    // just set, while its dialog is still on screen.
                    currentActivityState = OnboardingActivityState.INITIAL;
                }
                break;
            // While the error dialog is up, clicks do nothing; the dialog's button resets the
            // state.
            case ERROR_DIALOG:
                break;
            // Reached by any state without a case of its own, such as FINISHED.
            default:
                showUnknownErrorAndResetActivity();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-enters the state machine in PERMIT_LOCATION_SHOW_USER_QUERY, which now
                    // sees the granted permission and falls through to the search.
                    performStateMachineStep();
                } else showLocationErrorAndResetActivity();
                return;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // The permission is checked again because connect can also be reached from
        // onActivityResult and onConnectionSuspended, not only from the state machine.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Google API - onConnected: Location access permission not granted!");
            showLocationErrorAndResetActivity();
        } else {
            Log.d(TAG, "Google API - onConnected: Setting up the LocationRequest");
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            // The check runs asynchronously. SUCCESS registers updates; RESOLUTION_REQUIRED shows
            // a system dialog whose outcome comes back to onActivityResult under
            // REQUEST_CHECK_LOCATION_SETTINGS_RESOLUTION; SETTINGS_CHANGE_UNAVAILABLE shows the
            // location error. Any other status code takes no action.
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                            builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.d(TAG, "Google API - onConnected: Location settings are OK.");
                            // Everything is ready to request location updates.
                            requestLocationUpdates();
                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.d(TAG, "Google API - onConnected: Location settings are NOT " +
                                    "OK - starting user request!");
                            // If the resolution cannot be started, the failure is only logged, and
                            // the screen stays in search mode with no updates registered.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(OnboardingActivity.this,
                                        REQUEST_CHECK_LOCATION_SETTINGS_RESOLUTION);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                                Log.e(TAG, "Google API - onConnected: Resolution result error!");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e(TAG, "Google API - onConnected: Location settings are NOT OK " +
                                    "- no resolution available!");
                            showLocationErrorAndResetActivity();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks permission, then connection, and shows a different error dialog for each. Only when
     * both pass does it register, setting the flag under the same lock that removeLocationUpdates
     * uses.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "requestLocationUpdates: Location permission not granted!");
            showLocationErrorAndResetActivity();
        } else if (!googleApiClient.isConnected()) {
            Log.e(TAG, "requestLocationUpdates: Google API Client is not connected!");
            showGoogleApiErrorAndResetActivity();
        } else {
            Log.d(TAG, "requestLocationUpdates: perform request...");
            synchronized (this) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                        locationRequest, this);
                isRegisteredForLocationUpdates = true;
            }
        }
    }

    /**
     * A no-op while nothing is registered, so the reset and error paths can call it at any time,
     * including before the client is connected.
     */
    private void removeLocationUpdates() {
        synchronized (this) {
            if (isRegisteredForLocationUpdates) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                isRegisteredForLocationUpdates = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This first switch only logs; all decisions are taken in the switch on requestCode below.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Log.d(TAG, "onActivityResult: OK; Request code: " + requestCode);
                break;
            case Activity.RESULT_CANCELED:
                Log.d(TAG, "onActivityResult: Canceled!; Request code: " + requestCode);
                break;
            default:
                break;
        }
        switch (requestCode) {
            case REQUEST_CONNECTION_FAILURE_RESOLUTION:
                // Result codes other than OK and CANCELED leave everything as it is.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user resolved the connection problem, so the connection attempt is
                        // repeated; success leads to onConnected.
                        googleApiClient.connect();
                        break;
                    case Activity.RESULT_CANCELED:
                        showGoogleApiErrorAndResetActivity();
                        break;
                }
                break;
            case REQUEST_CHECK_LOCATION_SETTINGS_RESOLUTION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Settings were fixed; the client may have been disconnected by onPause
                        // while the dialog was shown, so connect again if needed.
                        if(googleApiClient.isConnected()) {
                            requestLocationUpdates();
                        } else googleApiClient.connect();
                        break;
                    case Activity.RESULT_CANCELED:
                        showLocationErrorAndResetActivity();
                        break;
                }
                break;
            // The imprint screen is opened with plain startActivity, so only these two resolution
            // codes should appear here.
            default:
                Log.e(TAG, "onActivityResult: wrong requestCode!");
                showUnknownErrorAndResetActivity();
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Google API - onConnectionFailed: ConnectionResult.getErrorCode() = " +
                connectionResult.getErrorCode());
        // Check if a resolution is possible
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the connection failure
                connectionResult.startResolutionForResult(this,
                        REQUEST_CONNECTION_FAILURE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                showGoogleApiErrorAndResetActivity();
            }
        } else {
            Log.e(TAG, "There is no resolution for this Google API problem!");
            showGoogleApiErrorAndResetActivity();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnect to the Google API
        Log.d(TAG, "Google API - onConnection suspended -> reconnect");
        // isRegisteredForLocationUpdates is left unchanged here.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is stored, but only the SEARCHING state passes it on to the application's
        // location service and advances the search.
        lastLocation = location;
        Log.d(TAG, "onLocationChanged: " + lastLocation.toString());
        if (currentActivityState == OnboardingActivityState.SEARCHING) {
            ((FlirtPartyApplication) getApplication()).getLocationService().setNewLocation(lastLocation);
            // Runs the SEARCHING case, which removes updates and starts the party search; the
            // state stays SEARCHING, but no further fixes are delivered.
            performStateMachineStep();
        }
    }

    /**
     * Returns to the welcome step without disconnecting the client; a later click therefore
     * requests updates directly if the client is still connected.
     */
    private void resetActivityToInitialState() {
        Log.d(TAG, "Activity reset called.");
        setViewToInitialMode();
        currentActivityState = OnboardingActivityState.INITIAL;
        removeLocationUpdates();

        PushService.getInstance().clearAllNotifications();
        PushService.getInstance().init(OnboardingActivity.this);
    }

    private void setViewToInitialMode() {
        mainTextView.setText(R.string.onboarding_welcome_text);
        permissionTextView.setVisibility(View.GONE);
        startButton.setText(R.string.onboarding_button_start_text);
        startButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The main text is left unchanged, so the welcome text stays above the permission explanation.
     */
    private void setViewToPermitLocationMode() {
        permissionTextView.setVisibility(View.VISIBLE);
        permissionTextView.setText(getText(R.string.onboarding_permission_location));
        startButton.setText(R.string.onboarding_button_permit_location_text);
        startButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Hiding the start button keeps clicks from re-entering the state machine while a search is
     * running.
     */
    private void setViewToSearchMode() {
        permissionTextView.setVisibility(View.GONE);
        String text = getResources().getString(R.string.onboarding_search_text);
        mainTextView.setText(text);
        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setViewToRegisteringMode(String eventName) {
        // The message puts the event name between two string resources, each joined with a single
        // space.
        String text = getResources().getString(R.string.onboarding_register_text_a) + " "
                + eventName + " " + getResources().getString(R.string.onboarding_register_text_b);
        mainTextView.setText(text);
        startButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The backend reports its result through onPartiesReceived. A NetworkException thrown by the
     * call itself is turned into the network error dialog.
     */
    private void searchForParty() {
        if(lastLocation == null) {
            Log.e(TAG, "Error: Location not available!");
            showLocationErrorAndResetActivity();
        } else {
            Log.d(TAG, "Start party searching request");
            try {
                BackendService.getInstance().getPartiesInRange(this, this, lastLocation);
            } catch (BackendService.NetworkException e) {
                showNetworkErrorAndResetActivity();
            }
        }
    }

    @Override
    public void onPartiesReceived(ArrayList<Party> parties, String errorDescription) {
        Log.d(TAG, "Party list has been received");
        // A non-empty error description takes priority over any list that came with it.
        if(errorDescription != null && !errorDescription.isEmpty()) {
            Log.e(TAG, "Error receiving parties. Error: " + errorDescription);
            showNoPartyErrorAndResetActivity();
        } else if(parties == null || parties.isEmpty() || parties.get(0) == null) {
            Log.d(TAG, "Party List is Empty. Resetting App!");
            showNoPartyErrorAndResetActivity();
        } else {
            // Only the first party in the list is used; the view shows its location name, and the
            // registration result arrives in onPartyRegisterReceived.
            Party selectedParty = parties.get(0);
            setViewToRegisteringMode(selectedParty.getLocationName());
            Log.d(TAG, "Registering for a party: " + selectedParty.getPartyName());
            try {
                BackendService.getInstance().register(this, this, selectedParty);
            } catch (BackendService.NetworkException e) {
                showNetworkErrorAndResetActivity();
            }
        }
    }

    @Override
    public void onPartyRegisterReceived(RegisterResponse registerResponse, String errorDescription) {
        // On success, the response object is not examined; it is enough to move on to
        // ConnectionsActivity.
        if(errorDescription != null && !errorDescription.isEmpty()) {
            Log.e(TAG, "Party registration error: " + errorDescription);
            showErrorAndResetActivity(R.string.error_dialog_party_registration_error_title,
                    R.string.error_dialog_party_registration_error_text);
        } else {
            Log.d(TAG, "Party registration response received");
            Intent intent = new Intent(this, ConnectionsActivity.class);
            startActivity(intent);
            // Finishing removes this activity from the back stack, so Back from
            // ConnectionsActivity does not return to onboarding.
            finish();
        }
    }

    public void onCopyrightTextClick(View v) {
        Intent intent = new Intent(this, ImprintActivity.class);
        startActivity(intent);
    }

    /**
     * This helper and the four after it pair a title and text resource for one kind of failure and
     * pass them to showErrorAndResetActivity.
     */
    public void showUnknownErrorAndResetActivity() {
        showErrorAndResetActivity(R.string.error_dialog_unknown_error_title,
                R.string.error_dialog_unknown_error_text);
    }

    public void showLocationErrorAndResetActivity() {
        showErrorAndResetActivity(R.string.error_dialog_location_error_title,
                R.string.error_dialog_location_error_text);
    }

    public void showGoogleApiErrorAndResetActivity() {
        showErrorAndResetActivity(R.string.error_dialog_google_api_title,
                R.string.error_dialog_google_api_text);
    }

    public void showNetworkErrorAndResetActivity() {
        showErrorAndResetActivity(R.string.error_dialog_network_error_title,
                R.string.error_dialog_network_error_text);
    }

    public void showNoPartyErrorAndResetActivity() {
        showErrorAndResetActivity(R.string.error_dialog_no_party_title,
                R.string.error_dialog_no_party_text);
    }

    /**
     * Switches to ERROR_DIALOG and removes updates before the dialog appears, so neither clicks
     * nor fixes advance the state while it is shown. The reset happens only when the dialog's
     * neutral button is pressed.
     */
    private void showErrorAndResetActivity(int errorTitleRessourceId, int errorMessageRessourceId) {
        currentActivityState = OnboardingActivityState.ERROR_DIALOG;
        removeLocationUpdates();
        new AlertDialog.Builder(this)
                .setTitle(errorTitleRessourceId)
                .setMessage(errorMessageRessourceId)
                .setNeutralButton(R.string.error_dialog_general_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetActivityToInitialState();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Steps in the order the state machine normally moves through them; ERROR_DIALOG holds while
     * an error dialog is waiting for the user.
     */
    enum OnboardingActivityState {
        INITIAL,
        PERMIT_LOCATION_SHOW_USER_QUERY,
        PERMIT_LOCATION_FINISHED,
        SEARCHING,
        ERROR_DIALOG,
        FINISHED
    }
}
