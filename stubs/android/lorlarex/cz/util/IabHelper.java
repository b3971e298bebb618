// Stand-in for the in-app billing helper IabHelper: there is no store, so it answers UNPAID.
// Setup succeeds (the helper is usable), every purchase flow finishes at once with a failed
// IabResult and a null Purchase, and no key is made or checked. Only a test's own call to
// setNextPurchaseResultForTest can make one purchase flow answer otherwise.
package lorlarex.cz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    private static IabResult nextPurchaseResult;
    private static Purchase nextPurchase;

    private boolean setUp;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    // Only tests call this: the next purchase flow (one only) answers with this result and purchase,
    // then the helper is back to answering unpaid.
    public static synchronized void setNextPurchaseResultForTest(IabResult result, Purchase purchase) {
        nextPurchaseResult = result;
        nextPurchase = purchase;
    }

    /**
     * The listener runs before startSetup returns; a store-backed helper answers only after the
     * billing service connects.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        setUp = !disposed;
        if (listener != null) {
            listener.onIabSetupFinished(setUp
                    ? new IabResult(RESPONSE_OK, "Setup finished; no store is available here.")
                    : new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Helper was disposed."));
        }
    }

    /**
     * Reports a helper that is not set up as a failure; the sample helper throws
     * IllegalStateException instead.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase;
        synchronized (IabHelper.class) {
            result = nextPurchaseResult;
            purchase = nextPurchase;
            nextPurchaseResult = null;
            nextPurchase = null;
        }
        if (result == null) {
            String reason = setUp && !disposed ? "No store: " + sku + " not purchased."
                    : "Billing helper is not set up.";
            result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, reason);
            purchase = null;
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    // No purchase flow is ever left waiting for an activity result, so none is handled here.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Finishes at once (on the calling thread).
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = purchase != null
                ? new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku() + ".")
                : new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No purchase to consume.");
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    public void dispose() {
        disposed = true;
        setUp = false;
    }
}
