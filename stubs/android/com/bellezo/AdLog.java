// Stand-in for the ad SDK's AdLog: writes straight to android.util.Log.
package com.bellezo;

import android.util.Log;

public final class AdLog {

    private AdLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void printStackTrace(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
