/*
 * Stand-in for Google Play services' fused location, which needs the Play services app that no
 * machine here has. It hands on to Android's LocationManager; only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/* A result that is already known, handed to its callback on the main thread. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
