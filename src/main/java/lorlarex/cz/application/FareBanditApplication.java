/*
 * Keeps a static reference to itself, set in onCreate, and one lazily made Volley queue. Callers
 * add requests under a tag and can cancel every request with that tag.
 */
package lorlarex.cz.application;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import lorlarex.cz.singleton.SecuritySingleton;

/**
 * The application: holds the one Volley request queue every server call goes through.
 */
public class FareBanditApplication extends Application {

    private static FareBanditApplication sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static FareBanditApplication getInstance() {
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The queue is made on the first request from the application context, so it is not tied
        // to any activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public void cancelPendingRequests(String tag) {
        // Before the first request there is no queue and nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public SecuritySingleton getSecuritySingleton() {
        return SecuritySingleton.getInstance(this);
    }
}
