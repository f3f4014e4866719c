/*
 * Shows the help screen with the user's own heart number, opened from the connections screen
 * through its help action. The pull-to-refresh container in this layout is disabled and its
 * spinner stopped. The up button and the cancel action just finish, while resetApp hands the reset
 * back to the caller as RESULT_FIRST_USER.
 */
package com.lanlalin.singleparty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The HelpActivity is the help view.
 */

public class HelpActivity extends PartyWatchdogActivity {
    private static final String TAG = "HelpActivity";

    String userNumberString;
    TextView heartNumberTextView;
    TextView yourNumberTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view first, important!
        setContentView(R.layout.activity_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Show own random heart number
        userNumberString = BackendService.getInstance().getUserNumber().toString();
        heartNumberTextView = (TextView) findViewById(R.id.help_heart_number);
        yourNumberTextView = (TextView) findViewById(R.id.help_main_1);
        heartNumberTextView.setText(userNumberString);
        yourNumberTextView.setText(getString(R.string.help_write_number_a) + " " + userNumberString + " " + getString(R.string.help_write_number_b));

        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Disabling the container keeps a pull from showing the spinner, as no refresh listener is
        // attached in this activity.
        if (swipeContainer != null) {
            swipeContainer.setEnabled(false);
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected void resetApp() {
        if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
            currentAlertDialog = null;
        }
        Log.d(TAG, "Resetting App!");
        // Report the reset request to the caller instead of starting the onboarding here.
        Intent resultIntent = new Intent();
        // ConnectionsActivity.onActivityResult treats RESULT_FIRST_USER as a reset signal.
        setResult(RESULT_FIRST_USER, resultIntent);
        finish();
    }

    @Override
    protected String getSubclassLogTag() {
        return TAG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without setting a result, so the caller gets a cancel and nothing
        // is reset.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onCopyrightTextClick(View view) {}

    public void onCancelAction(MenuItem menuItem) {
        finish();
    }
}
