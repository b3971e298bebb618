// Stand-in for the ad SDK's AdController: there is no ad network, so no ad ever comes. loadAd()
// shows nothing and reports onAdFailed() to the listener, if one was given; loadReEngagement()
// loads nothing; destroyAd() marks the controller destroyed.
package com.bellezo;

import android.content.Context;

public class AdController {

    private static final String TAG = "AdController";

    private final String sectionId;
    private final AdListener listener;
    private boolean destroyed;

    public AdController(Context context, String sectionId) {
        this(context, sectionId, null);
    }

    public AdController(Context context, String sectionId, AdListener listener) {
        this.sectionId = sectionId;
        this.listener = listener;
    }

    public void loadAd() {
        AdLog.d(TAG, "no ad network: no ad for section " + sectionId
                + (destroyed ? " (controller destroyed)" : ""));
        if (listener != null) {
            listener.onAdFailed();
        }
    }

    public void loadReEngagement() {
        AdLog.d(TAG, "no ad network: no re-engagement for section " + sectionId);
    }

    public void destroyAd() {
        destroyed = true;
    }

    // Project rule: the hidden strings stay hidden; the argument is returned unchanged.
    public static String decryptString(String string) {
        return string;
    }
}
