// Stand-in for Google Maps' MapsInitializer: there is nothing to initialize, so this does nothing.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Never throws, even without Play services.
     */
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
