// Stand-in for the ad SDK's AdListener: the callbacks an ad load reports to.
package com.bellezo;

public interface AdListener {

    void onAdCached();

    void onAdLoaded();

    void onAdFailed();

    void onAdClicked();

    void onAdClosed();
}
