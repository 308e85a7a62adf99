// Stand-in for the sign-in service's availability check: a plain stand-in written for this
// project. The stand-in service is always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real check can return codes such as SERVICE_MISSING.
        return ConnectionResult.SUCCESS;
    }
}
