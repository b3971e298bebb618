/*
 * Started service that first sets a boolean flag in private shared preferences, then asks an
 * AdController built on the application context to load re-engagement content for the application
 * id it was given. It returns START_STICKY, so the system may restart it with a null intent, which
 * handleIntent skips. In every case the wake lock taken by the receiver is released at the end.
 */
package com.bellezo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

public class ReEngagementService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        try {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // If the intent has no extras, bundle is null, and the resulting exception is
                // caught; the finally block still releases the wake lock.
                String applicationId = bundle.getString(AdController.decryptString(""));
                AdLog.d("", AdController.decryptString("") + applicationId);
                SharedPreferences preferences = getApplicationContext().getSharedPreferences(AdController.decryptString(""),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(AdController.decryptString(""), true);
                AdUtils.apply(editor);
                AdController controller = new AdController(getApplicationContext(), applicationId);
                controller.loadReEngagement();
            }
        } catch (Exception e) {
            //NOP
        } finally {
            AdWakeLock.release();
        }
    }

}
