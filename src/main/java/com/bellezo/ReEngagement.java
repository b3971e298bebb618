/*
 * Broadcast receiver that copies an application id from the incoming intent into a start request
 * for ReEngagementService, then takes the shared wake lock. That service releases the lock once it
 * has handled the request.
 */
package com.bellezo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReEngagement extends BroadcastReceiver {

    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        AdLog.i("", AdEncryption.decryptString(""));
        String applicationId =
                intent.getStringExtra(AdEncryption.decryptString(""));
        Intent reEngagementService = new Intent(context, ReEngagementService.class);
        reEngagementService.putExtra(AdEncryption.decryptString(""), applicationId);
        context.startService(reEngagementService);
        // held only once the service, which releases it, is on its way
        AdWakeLock.acquire(context);
    }
}
