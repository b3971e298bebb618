// Stand-in for Google Play services' GooglePlayServicesUtil: always reports the services as
// available, since the map stand-in needs nothing installed.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
