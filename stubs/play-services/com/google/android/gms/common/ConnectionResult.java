/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /* LocationManager needs no app to be installed or updated, so there is nothing to resolve. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
