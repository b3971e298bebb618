/*
 * Keeps at most one screen-waking wake lock in a static field, so one component can turn the
 * screen on and a different one can let it go later. acquire releases any lock already held, then
 * creates and holds a fresh one. release lets go of the held lock and clears the field. Both
 * methods log failures instead of throwing. decryptString is a character transform used for the
 * logged texts and the lookup names here.
 */
package com.bellezo;

import android.content.Context;
import android.os.PowerManager;

public abstract class AdWakeLock {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Needs the Context only to reach the PowerManager. The flags make taking the lock switch the
     * screen on and keep it lit for a moment after release.
     */
    public static void acquire(Context context) {
        AdLog.d("LBAdController", decryptString(""));
        // Releasing the old lock first means repeated calls never stack holds on the screen.
        if (wakeLock != null) wakeLock.release();
        try {
            AdLog.d("LBAdController",
                    AdController.decryptString(""));
            PowerManager pm = (PowerManager) context.getSystemService(decryptString(""));
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, AdController.decryptString(""));
            wakeLock.acquire();
        } catch (Exception e) {
            AdLog.e("LBAdController",
                    decryptString("") + e.getMessage());
            AdLog.printStackTrace("LBAdController", e);
        }
    }

    public static void release() {
        AdLog.d("LBAdController",
                decryptString(""));
        try {
            if (wakeLock != null) wakeLock.release();
            // Clearing the field here and in the catch means a second release sees null and skips
            // the release call.
            wakeLock = null;
        } catch (Exception e) {
            AdLog.e("LBAdController",
                    AdController.decryptString("") + e.getMessage());
            AdLog.printStackTrace("LBAdController", e);
            wakeLock = null;
        }
    }

    // Walks the string from the end, XOR-ing characters alternately with 'm' and 'j'
    public static String decryptString(String string) {
        int order = string.length();
        char[] revised = new char[order];
        // Each pass handles a pair of positions counted from the end. For length 3, index 2 is
        // XOR-ed with 'm', index 1 with 'j' and index 0 with 'm', and the loop then breaks.
        for (int i = order - 1; i >= 0; i--) {
            revised[i] = (char) (string.charAt(i) ^ 'm');
            if (--i < 0) break;
            revised[i] = (char) (string.charAt(i) ^ 'j');
        }
        return new String(revised);
    }
}
