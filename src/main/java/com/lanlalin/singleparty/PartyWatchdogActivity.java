/*
 * Watches the party the user has joined, as a base for activities. An activity registers with the
 * shared watchdog timer for its whole life and with the location service only while it is in the
 * foreground. On each timer tick with a registered party, it asks the backend whether the party is
 * still active, passing itself as the callback. onPartyStateReceived handles that answer, and an
 * inactive party leads to onPartyEnded. Each location fix asks the backend for nearby parties, and
 * onPartiesReceived matches them against the registered party id, storing the result in a static
 * flag that all subclasses share. Subclasses supply resetApp and a log tag.
 */
package com.lanlalin.singleparty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lanlalin.singleparty.models.Party;

import java.util.ArrayList;

public abstract class PartyWatchdogActivity extends AppCompatActivity
        implements BackendPartyStateInterface, BackendPartySearchInterface, PartyWatchdogTimer.PartyWatchdogTimerTickSubscriber,
        LocationService.LocationServiceSubscriber {

    /**
     * True between onResume and onPause. onPartyEnded checks it so that only the foreground
     * activity shows the party-ended dialog.
     */
    private boolean isActivityVisible = false;
    /**
     * Static, so every subclass instance reads the same value. It starts as true, so the party
     * counts as in range until the first parties-in-range answer arrives. Only onPartiesReceived
     * changes it.
     */
    private static boolean isPartyStillInRange = true;
    /**
     * Holds the single dialog this activity shows. Each show method dismisses the previous dialog
     * before replacing it, and the button handlers set it back to null.
     */
    protected AlertDialog currentAlertDialog;
    private static final String TAG = "PartyWatchdogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister call in onDestroy. Without that call, the singleton timer's
        // set would keep this activity and keep ticking it after it is destroyed.
        PartyWatchdogTimer.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PartyWatchdogTimer.getInstance().unregister(this);
        if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates are wanted only while the activity is visible. The flag is set first,
        // so any callback that follows already sees the activity as visible.
        setActivityVisible(true);
        ((FlirtPartyApplication) getApplication()).getLocationService().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityVisible(false);
        ((FlirtPartyApplication) getApplication()).getLocationService().unregister(this);
    }

    protected abstract void resetApp();

    protected abstract String getSubclassLogTag();

    @Override
    public void onTick() {
        // Network failures go to handleNetworkError, which shows nothing. Any other exception is
        // only logged, so a tick never throws back into the timer. With no party registered, the
        // tick does nothing.
        try {
            if (isAnyPartyRegistered()) {
                BackendService.getInstance().checkIfPartyIsStillActive(this, this);
            }
        } catch (BackendService.NetworkException e) {
            handleNetworkError();
        } catch (Exception e) {
            Log.e(getTag(), "Unknown exception occurred: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, and no backend request is made for it.
        if (location != null) {
            try {
                BackendService.getInstance().getPartiesInRange(this, this, location);
            } catch (BackendService.NetworkException e) {
                handleNetworkError();
            } catch (Exception e) {
                Log.e(getTag(), "Unknown exception occurred: " + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationPermissionError() {
    }

    @Override
    public void onPartyStateReceived(Boolean isActive, String error) {

        // There are three outcomes. A non-empty error is logged and reported, and nothing else
        // happens. isActive equal to true changes nothing. Any other case counts as the party
        // ending, including false or null with no error. For example, (null, "") has an empty
        // error and a null isActive, so it reaches onPartyEnded.
        if (error != null && !error.isEmpty()) {
            Log.e(getTag(), "Party state error occurred: " + error);
            BackendService.getInstance().sendErrorLog(this, getTag(), "Party state error occurred: " + error);
        } else if (isActive != null && isActive == true) {
            Log.d(getTag(), "Party is still active");
            return;
        } else {
            Log.d(getTag(), "Party is not active any more!!!");
            BackendService.getInstance().sendErrorLog(this, getTag(), "Party is not active any more!!!");
            onPartyEnded();
        }
    }

    @Override
    public void onPartiesReceived(ArrayList<Party> parties, String error) {

        Log.d(getTag(), "Parties in range response callback");

        if (error != null && !error.isEmpty()) {
            Log.e(getTag(), "Parties in range error occurred: " + error);
            BackendService.getInstance().sendErrorLog(this, getTag(), "Parties in range error occurred: " + error);
        } else {
            boolean isInRange = false;

            // Ids are compared by their int values, and the loop stops at the first match. An
            // exception while comparing one party, such as a null id, is swallowed, and that party
            // simply does not match.
            for (Party party:parties) {
                try {
                    if (party.getPartyId().intValue() == BackendService.getInstance().getPartyId().intValue()) {
                        isInRange = true;
                        break;
                    }
                }  catch (Exception e) {}
            }

            Log.d(getTag(), "Party is in range: " + isInRange);

            // The result is stored even when it is false. For example, with parties 3 and 7 and
            // registered id 7, the flag becomes true. With parties 3 and 5, it becomes false and
            // an error log is sent.
            setPartyStillInRange(isInRange);

            if (!isInRange) {
                BackendService.getInstance().sendErrorLog(this, getTag(), "OnPartiesReceived(): no party!");
            }
        }
    }

    private void handleNetworkError() {
        // no dialog
    }

    protected void showUnknownErrorDialog() {
        showSimpleDialog(R.string.error_dialog_unknown_error_title, R.string.error_dialog_unknown_error_text);
    }

    protected void showUnknownErrorDialogAndResetApp() {
        showSimpleDialogAndResetApp(R.string.error_dialog_unknown_error_title, R.string.error_dialog_unknown_error_text);
    }

    protected void showLocationErrorDialogAndResetApp() {
        showSimpleDialogAndResetApp(R.string.error_dialog_location_error_title, R.string.error_dialog_location_error_text);
    }

    protected void showPartyEndedDialogAndResetApp() {
        showSimpleDialogAndResetApp(R.string.error_dialog_party_ended_title, R.string.error_dialog_party_ended_text);
    }

    protected void showPartyNotInRangeDialog() {
        showSimpleDialog(R.string.error_dialog_location_too_far_title, R.string.error_dialog_location_too_far_text);
    }

    protected void showNetworkErrorDialog() {
        showSimpleDialog(R.string.error_dialog_network_error_title, R.string.error_dialog_network_error_text);
    }

    /**
     * Replaces any dialog that is open. The button only clears the field and leaves the activity
     * as it is. If building or showing the dialog throws, the exception is logged and the field
     * keeps its previous value.
     */
    private synchronized void showSimpleDialog(int errorTitleRessourceId, int errorMessageRessourceId) {

        try {
            if (currentAlertDialog != null) {
                currentAlertDialog.dismiss();
            }

            currentAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(errorTitleRessourceId)
                    .setMessage(errorMessageRessourceId)
                    .setNeutralButton(R.string.error_dialog_general_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentAlertDialog = null;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(PartyWatchdogActivity.this.getTag(), "Error while showing error dialog (simple dialog). Error" + e.getMessage());
        }
    }

    /**
     * The button sets RESULT_CANCELED with an empty Intent and then finishes this activity, so an
     * activity that started it for a result receives a cancel.
     */
    protected synchronized void showSimpleDialogAndCloseActivity(int errorTitleRessourceId, int errorMessageRessourceId) {

        try {
            if (currentAlertDialog != null) {
                currentAlertDialog.dismiss();
            }

            currentAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(errorTitleRessourceId)
                    .setMessage(errorMessageRessourceId)
                    .setNeutralButton(R.string.error_dialog_general_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentAlertDialog = null;
                            Intent resultIntent = new Intent();
                            setResult(RESULT_CANCELED, resultIntent);
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(PartyWatchdogActivity.this.getTag(), "Error while showing error dialog (close activity). Error" + e.getMessage());
        }
    }

    /**
     * The button hands off to the subclass's resetApp only after clearing the field, so the reset
     * never finds a stale dialog reference.
     */
    private synchronized void showSimpleDialogAndResetApp(int errorTitleRessourceId, int errorMessageRessourceId) {

        try {
            if (currentAlertDialog != null) {
                currentAlertDialog.dismiss();
            }

            currentAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(errorTitleRessourceId)
                    .setMessage(errorMessageRessourceId)
                    .setNeutralButton(R.string.error_dialog_general_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentAlertDialog = null;
                            resetApp();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(PartyWatchdogActivity.this.getTag(), "Error while showing error dialog (reset app). Error" + e.getMessage());
        }
    }

    private void handleLocationError() {
        showLocationErrorDialogAndResetApp();
    }

    public synchronized boolean isActivityVisible() {
        return isActivityVisible;
    }

    private synchronized void setActivityVisible(boolean activityVisible) {
        isActivityVisible = activityVisible;
    }

    /**
     * Static, so code outside any particular activity instance can read the last in-range result.
     */
    public static synchronized boolean isPartyStillInRange() {
        return isPartyStillInRange;
    }

    private static synchronized void setPartyStillInRange(boolean partyStillInRange) {
        isPartyStillInRange = partyStillInRange;
    }

    protected boolean isAnyPartyRegistered() {
        return BackendService.getInstance().isAnyPartyRegistered();
    }

    protected void onPartyOutOfRange() {
    }

    /**
     * The dialog and app reset happen only when this activity is visible. A hidden activity does
     * nothing when the party ends.
     */
    protected void onPartyEnded() {
        if (isActivityVisible()) {
            showPartyEndedDialogAndResetApp();
        }
    }

    /**
     * For example, a subclass tag of "Main" gives "Main (PartyWatchdogActivity)".
     */
    private String getTag() {
        return getSubclassLogTag() + " (" + TAG + ")";
    }
}
