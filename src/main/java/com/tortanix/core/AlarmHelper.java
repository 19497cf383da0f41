/*
 * Schedules and cancels alarms that deliver AlarmReceiver broadcasts with action "AlarmAction",
 * using one PendingIntent per notification id. scheduleNotification attaches the title, text, id
 * and time of day as extras and keys the PendingIntent by the id plus REQUEST_CODE_BASE.
 * cancelAlarm, cancelAll and unScheduleNotification rebuild PendingIntents with the same action
 * and request code, so the system matches them to the scheduled alarms.
 */
package com.tortanix.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class AlarmHelper {

    /**
     * Added to every notification id to form the PendingIntent request code, both when scheduling
     * and when cancelling. Changing it would stop cancels from matching alarms already scheduled
     * under the old value.
     */
    private final int REQUEST_CODE_BASE = 1000;
    /**
     * Inclusive range swept by unScheduleNotification, which covers ids 1 to 16 (request codes
     * 1001 to 1016). Alarms scheduled with ids outside it survive that sweep.
     */
    private final int NOTIFICATION_ID_BEGIN = 1;
    private final int NOTIFICATION_ID_END = 16;
    private static final String TAG = "LocalNotification";
    private Context ctx;
    public AlarmHelper(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Returns true once the cancel call is made, and false if alarmId is not an integer or any
     * step throws. For example, "5" targets request code 1005. Extras do not count in
     * PendingIntent matching, so the bare Intent here still finds the alarm.
     */
    public boolean cancelAlarm(String alarmId)
    {
        boolean result = false;
        try {
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            // The same action and request code as scheduleNotification, so this matches its alarm.
            intent.setAction("AlarmAction");
            PendingIntent pi =
                    PendingIntent.getBroadcast(ctx,Integer.parseInt(alarmId) + REQUEST_CODE_BASE,intent,PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = this.getAlarmManager();
            am.cancel(pi);
            result = true;
        }catch(Exception ex)
        {
        }
        return result;
    }

    public boolean cancelAll(SharedPreferences alarmSettings)
    {
        // Every preference key is taken as an alarm id. A non-numeric key only makes cancelAlarm
        // return false, and this method returns true whatever the individual results are.
        Map<String, ?> allAlarms = alarmSettings.getAll();
        Set<String> alarmIds = allAlarms.keySet();
        for (String alarmId:alarmIds)
        {
            boolean ret = cancelAlarm(alarmId);
            Log.d("alarmhelper","Canceling notification with id: " + alarmId + " result: "+ret);
        }
        return true;
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleNotification(int notifyId, String alarmTitle, String alarmText, Calendar cal, long intervalMillis) {
        if (ctx == null) {
            Log.i(TAG, "scheduleNotification end, context is null.");
            return;
        }
        // Wall-clock instant in milliseconds, used with RTC_WAKEUP below so the device wakes for
        // it.
        long triggerTime = cal.getTimeInMillis();
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        intent.setAction("AlarmAction");
        intent.putExtra("ALARM_TITLE", alarmTitle);
        intent.putExtra("ALARM_TICKER", alarmText);
        intent.putExtra("NOTIFICATION_ID", String.valueOf(notifyId));
        intent.putExtra("HOUR_OF_DAY",hour);
        intent.putExtra("MINUTES",min);
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per id and swaps in the new extras.
        // Scheduling the same id again (id 3, request code 1003) therefore replaces the earlier
        // alarm and its text.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(ctx,
                notifyId + REQUEST_CODE_BASE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A zero interval means a single alarm. Any other value repeats inexactly, so the system
        // may shift each delivery near its interval.
        if (intervalMillis == 0)//not repeat alarm
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, mAlarmSender);
        else
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalMillis, mAlarmSender);
        Log.i(TAG, "scheduleNotification end. " + triggerTime);
    }

    public void unScheduleNotification() {
        Log.i(TAG, "unScheduleNotification start");
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, before the alarms themselves are
        // cancelled.
        nm.cancelAll();

        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);

        // The + 1 makes NOTIFICATION_ID_END inclusive.
        for (int i = NOTIFICATION_ID_BEGIN;i<NOTIFICATION_ID_END + 1;i++)
        {
            // A new Intent for each id: scheduleNotification reuses these PendingIntents with new
            // extras, and a host that keeps the given Intent in each (Robolectric does) would
            // otherwise give every id the extras put in last.
            Intent intent = new Intent(ctx, AlarmReceiver.class);

            intent.setAction("AlarmAction");

            PendingIntent mAlarmSender = PendingIntent.getBroadcast(ctx,
                    i + REQUEST_CODE_BASE,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(mAlarmSender!=null){
                am.cancel(mAlarmSender);
            }
        }
        Log.i(TAG, "unScheduleNotification end.");
    }
}
