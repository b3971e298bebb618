// Stand-in for the ad SDK's AdUtils: apply() saves a SharedPreferences edit in the background.
package com.bellezo;

import android.content.SharedPreferences;

public final class AdUtils {

    private AdUtils() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
