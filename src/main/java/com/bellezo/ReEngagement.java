package com.bellezo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReEngagement extends BroadcastReceiver {

    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        AdWakeLock.acquire(context);
        AdLog.i("", AdEncryption.decryptString(""));
        String applicationId =
                intent.getExtras().getString(AdEncryption.decryptString(""));
        Intent reEngagementService = new Intent(context, ReEngagementService.class);
        reEngagementService.putExtra(AdEncryption.decryptString(""), applicationId);
        context.startService(reEngagementService);
    }
}
