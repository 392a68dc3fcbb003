package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' failed connection: its resolution, when it has one, is the
 * screen that opens for result to resolve the failure.
 */
public class ConnectionResult {

    private final Intent resolution;

    public ConnectionResult(Intent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // The real class starts its PendingIntent's IntentSender; this stub starts the Intent
        // directly.
        activity.startActivityForResult(resolution, requestCode);
    }
}
