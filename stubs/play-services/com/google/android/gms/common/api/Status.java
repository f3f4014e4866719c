/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /* The stand-in answers no status that a settings dialog could resolve. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
