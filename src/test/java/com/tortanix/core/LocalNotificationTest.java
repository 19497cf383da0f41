/*
 * Drives local notifications through the static batch calls on Utils and observes the shadow alarm
 * and notification managers. Each batch runs begin, one add per notification, then end; the
 * schedule helper wraps that sequence. Alarms are found again by their pending intent's request
 * code, which is expected to be the notification id plus 1000. Firing an alarm means sending its
 * pending intent and draining the main looper so the broadcast reaches the receiver.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.spacegame.golf.ace.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Local notifications scheduled, fired and cancelled, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void startUnity() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private ScheduledAlarm alarmOf(int notifyId) {
        for (ScheduledAlarm alarm : alarms()) {
            // With the 1000 offset, id 5 is looked up as request code 1005; null means no
            // scheduled alarm holds that code.
            if (shadowOf(alarm.operation).getRequestCode() == notifyId + 1000) {
                return alarm;
            }
        }
        return null;
    }

    private static void schedule(int... ids) {
        Utils.beginScheduleNotification();
        for (int id : ids) {
            Utils.addNotification(id, 60, "Title " + id, "Text " + id);
        }
        Utils.endScheduleNotification();
    }

    @Test
    public void eachRecordGetsOneAlarmAndALaterBatchReplacesTheEarlier() {
        // The clock readings taken around the batch bound each trigger time: a 60 s delay must
        // land between before + 60000 and after + 60000 ms.
        long before = System.currentTimeMillis();
        Utils.beginScheduleNotification();
        Utils.addNotification(1, 60, "Tee time", "Your round starts");
        Utils.addRepeatNotification(2, 120, "Daily", "Free balls", 86400);
        Utils.endScheduleNotification();
        long after = System.currentTimeMillis();

        assertEquals(2, alarms().size());
        ScheduledAlarm once = alarmOf(1);
        assertTrue(once.triggerAtTime >= before + 60000 && once.triggerAtTime <= after + 60000);
        // A one-shot alarm has interval 0. The repeat interval of 86400 s is expected to arrive as
        // 86400000 ms.
        assertEquals(0, once.interval);
        ScheduledAlarm daily = alarmOf(2);
        assertTrue(daily.triggerAtTime >= before + 120000 && daily.triggerAtTime <= after + 120000);
        assertEquals(86400000L, daily.interval);

        // A new batch is expected to drop the alarms of the previous one, leaving only id 3's.
        schedule(3);
        assertEquals(1, alarms().size());
        assertEquals("Title 3", shadowOf(alarmOf(3).operation).getSavedIntent().getStringExtra("ALARM_TITLE"));
    }

    @Test
    public void aFiredAlarmPostsItsNotification() throws Exception {
        schedule(5, 6);

        // Only id 5's pending intent is sent, so exactly one notification is posted, none for id
        // 6.
        alarmOf(5).operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertEquals("Title 5", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 5", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Text 5", notification.tickerText.toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent is expected to open UnityPlayerActivity, the app's launch activity.
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void unScheduleCancelsIdsOneToSixteenAndPostedNotifications() throws Exception {
        // Ids 1 and 16 fall inside the range unScheduleNotification is expected to cancel. Id 17
        // lies outside it, so its alarm must survive.
        schedule(1, 16, 17);
        alarmOf(1).operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(notificationManager).size());

        Utils.unScheduleNotification();

        assertEquals(1, alarms().size());
        assertEquals(17, Integer.parseInt(
                shadowOf(alarmOf(17).operation).getSavedIntent().getStringExtra("NOTIFICATION_ID")));
        // Notifications already posted are expected to be cleared too, not only the pending
        // alarms.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void cancelAlarmAndCancelAllCancelScheduledAlarms() {
        schedule(7, 8, 9);
        AlarmHelper helper = new AlarmHelper(activity);
        SharedPreferences alarmSettings = activity.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        // cancelAll is expected to act on the stored entry under key "8". So alarm 7 goes through
        // cancelAlarm, alarm 8 through cancelAll, and only alarm 9 remains.
        alarmSettings.edit().putString("8", "Tee time").commit();

        assertTrue(helper.cancelAlarm("7"));
        assertTrue(helper.cancelAll(alarmSettings));

        assertEquals(1, alarms().size());
        assertNotNull(alarmOf(9));
    }
}
