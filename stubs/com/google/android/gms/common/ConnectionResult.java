// Stand-in for the sign-in service's connection result: a plain stand-in written for this
// project. A failure carries the activity that can resolve it, if any.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final Intent mResolution;

    public ConnectionResult(Intent resolution) {
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Starts the intent directly with startActivityForResult, whereas the real one sends its
        // PendingIntent through startIntentSenderForResult.
        activity.startActivityForResult(mResolution, requestCode);
    }
}
