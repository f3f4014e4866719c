/*
 * Walks onboarding through its branches: the two-tap start with explanation and permission
 * request, registering after a location fix, skipping straight on when a party is already
 * registered, and the error dialogs for no party nearby, refused permission, location switched off
 * and no network. askForPermission and answer split the permission step so each test can choose
 * its own answer.
 */
package com.lanlalin.singleparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class OnboardingTest extends AppTest {

    /** Start, explanation, permission asked: returns the onboarding screen waiting for the answer. */
    private OnboardingActivity askForPermission() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Button start = onboarding.findViewById(R.id.start_button);
        start.performClick();
        // The first tap shows the explanation and relabels the button; only the second tap
        // requests the permission.
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.onboarding_permission_text).getVisibility());
        assertEquals(text(R.string.onboarding_button_permit_location_text), start.getText().toString());
        start.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(onboarding).getLastRequestedPermission().requestedPermissions[0]);
        return onboarding;
    }

    private void answer(OnboardingActivity onboarding, boolean granted) {
        // On a grant the app's permission state is set too, so checks after the callback also see
        // it granted.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Delivers the answer straight to the activity's callback instead of through a system
        // dialog.
        onboarding.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void findsThePartyRegistersAndOpensConnections() {
        OnboardingActivity onboarding = askForPermission();
        answer(onboarding, true);
        java.util.List<Runnable> requests = new java.util.ArrayList<>();
        // Queues request tasks instead of running them, so the test can count how many searches
        // the fixes start.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        simulateLocation(LAT + 0.001, LON);
        Location later = location(LAT + 0.001, LON); // a fix 3 s later, while the search runs
        // Three seconds in nanoseconds, added to the elapsed-realtime stamp.
        later.setElapsedRealtimeNanos(later.getElapsedRealtimeNanos() + 3000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(later);
        idle();
        // Two fixes, but only one search was queued.
        assertEquals(1, requests.size());
        // Inline execution is restored before the queued search runs, so any request it starts
        // runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        requests.get(0).run();
        idle();

        ConnectionsActivity connections = startNext(onboarding, ConnectionsActivity.class);
        assertTrue(onboarding.isFinishing());
        // The title is the party's location name from the parties file.
        assertEquals("Town Hall", connections.getTitle().toString());
        assertEquals(partyId, BackendService.getInstance().getPartyId().intValue());
        // The user has a number of zero or more after registering.
        assertTrue(BackendService.getInstance().getUserNumber() >= 0);
    }

    @Test
    public void aRegisteredPartyGoesStraightToConnections() {
        onboard(ConnectionsActivity.class);
        // With a party registered, onboarding finishes itself at once and starts connections.
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(again.isFinishing());
        startNext(again, ConnectionsActivity.class);
    }

    @Test
    public void noPartyNearTheLocationShowsTheNoPartyDialog() {
        OnboardingActivity onboarding = askForPermission();
        answer(onboarding, true);
        simulateLocation(LAT + 0.01, LON); // about 1.1 km away, the party's radius is 300 m

        assertEquals(text(R.string.error_dialog_no_party_text), dialogText());
        // The failed search leaves no party registered.
        assertTrue(!BackendService.getInstance().isAnyPartyRegistered());
    }

    @Test
    public void refusedPermissionShowsTheLocationErrorDialog() {
        OnboardingActivity onboarding = askForPermission();
        answer(onboarding, false);

        assertEquals(text(R.string.error_dialog_location_error_text), dialogText());
        clickDialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
        // Dismissing the dialog sets the button back to the start label.
        assertEquals(text(R.string.onboarding_button_start_text),
                ((Button) onboarding.findViewById(R.id.start_button)).getText().toString());
    }

    @Test
    public void locationSwitchedOffShowsTheLocationErrorDialog() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled before the screen starts, so no fix can be delivered.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        OnboardingActivity onboarding = askForPermission();
        answer(onboarding, true);

        assertEquals(text(R.string.error_dialog_location_error_text), dialogText());
    }

    @Test
    public void noNetworkShowsTheNetworkErrorDialog() {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No next screen is expected, because the network error dialog appears instead.
        onboard(null);

        assertEquals(text(R.string.error_dialog_network_error_text), dialogText());
    }
}
