/*
 * Shows a progress dialog while an AdController loads an ad for the application id in the launch
 * extras, then hands over to this app's own entry activity. When the ad fails or is closed,
 * launchMainActivity looks up the activities in this package that match a fixed action and
 * category, starts one of them and finishes this activity. If the launch intent has no extras,
 * nothing is loaded and the activity stays open.
 */
package com.bellezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class ReEngagementActivity extends Activity {

    private ProgressDialog progressDialog;

    /**
     * setPackage limits the query to this app. Every match is tried, and each successful
     * Class.forName overwrites the previous one, so the last loadable match is started. A match
     * whose class fails to load is skipped. If none loads, nothing starts, but this activity still
     * finishes.
     */
    private void launchMainActivity() {
        PackageManager manager = getPackageManager();
        Intent intent = new Intent(AdJSInterface.decryptString(""),
                null);
        intent.addCategory(AdJSInterface.decryptString(""));
        intent.setPackage(getPackageName());
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        AdLog.i("", AdJSInterface.decryptString("") + list.size());
        Class mainActivity = null;
        for (ResolveInfo info : list) {
            try {
                String className = info.activityInfo.name;
                mainActivity = Class.forName(className);
            } catch (Exception e) {
                //No Worries
            }
        }
        if (mainActivity != null) {
            Intent i = new Intent(this, mainActivity);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String applicationId = bundle.getString(AdJSInterface.decryptString(""));
                AdLog.d("", AdJSInterface.decryptString("") + applicationId);
                // The dialog is indeterminate, so it stays up until one of the load, fail or close
                // callbacks below dismisses it.
                progressDialog = ProgressDialog.show(this, "", AdJSInterface.decryptString(""), true);
                AdController adController = new AdController(this, applicationId, new AdListener() {
                    @Override
                    public void onAdCached() {

                    }

                    @Override
                    public void onAdLoaded() {
                        // A loaded ad only removes the dialog; the handoff to the main activity
                        // waits for onAdClosed.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onAdFailed() {
                        progressDialog.dismiss();
                        launchMainActivity();
                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdClosed() {
                        progressDialog.dismiss();
                        launchMainActivity();
                    }
                });
                // Results arrive only through the listener above; any exception thrown while
                // setting up the load is swallowed, leaving the activity open.
                adController.loadAd();
            }
        } catch (Exception e) {
            //No Worries
        }
    }

}
