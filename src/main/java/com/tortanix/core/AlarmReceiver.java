/*
 * Turns a fired alarm into a visible notification. onReceive reads the title, ticker text and id
 * that the alarm's intent carries as string extras, and posts an auto-cancelling notification
 * showing that title and text. The same number serves as the pending intent's request code and as
 * the notification id, so a later alarm with that id replaces the earlier notification instead of
 * adding a second one.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.spacegame.golf.ace.R;

/**
 * Receives the alarms that AlarmHelper.scheduleNotification sets and posts their notification,
 * under the id given in NOTIFICATION_ID, which opens the launch activity when touched.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalNotification";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String alarmTitle = intent.getStringExtra("ALARM_TITLE");
        String alarmText = intent.getStringExtra("ALARM_TICKER");
        // The id arrives as a string, so a missing or non-numeric value makes parseInt throw and
        // no notification is posted.
        int notifyId = Integer.parseInt(intent.getStringExtra("NOTIFICATION_ID"));
        Log.i(TAG, "onReceive " + notifyId + "," + alarmTitle);

        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notifyId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(alarmTitle)
                .setContentText(alarmText)
                .setTicker(alarmText)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyId, notification);
    }
}
