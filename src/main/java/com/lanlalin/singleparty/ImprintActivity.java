/*
 * Shows the static imprint layout with its own title and an up button that closes the screen.
 */
package com.lanlalin.singleparty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

/**
 * The ImprintActivity shows the imprint.
 */

public class ImprintActivity extends AppCompatActivity {
    private static final String TAG = "ImprintActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set content view first, important!
        setContentView(R.layout.activity_imprint);

        setTitle(getString(R.string.imprint_activity_title));

        // getSupportActionBar can return null when the theme has no action bar; the resulting
        // exception is logged locally and sent to the backend error log, and the screen still
        // opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "Error while setting ActionBar DisplayHomeAsUpEnabled");
            BackendService.getInstance().sendErrorLog(this, TAG, "Error while setting ActionBar DisplayHomeAsUpEnabled");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up finishes instead of navigating to a parent, so the user returns to whichever
            // screen opened this one.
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
}
