/*
 * Checks that building the onboarding screen on a fresh start leaves the app with a location
 * service and a push user id, and shows the start label on its button.
 */
package com.lanlalin.singleparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTest {

    @Test
    public void appStartsOnOnboardingWithInstallId() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Runs the main looper's pending work so that startup results are in place before the
        // asserts.
        idle();

        assertNotNull(app.getLocationService());
        assertNotNull(PushService.getInstance().getOneSignalUserId());
        assertEquals(text(R.string.onboarding_button_start_text),
                ((Button) onboarding.findViewById(R.id.start_button)).getText().toString());
    }
}
