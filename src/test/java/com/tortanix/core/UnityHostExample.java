/*
 * Runs as a single Robolectric test with no assertions, so only an exception marks a failure. Each
 * feature is called in order on one launcher activity, and its return value or the intent it
 * started is printed. The order matters in three places. getUDID runs once before the activity
 * exists, alarms are scheduled before one is fired and all are cancelled, and the sharing app is
 * registered before nativeShare builds its chooser. The messages logged under the tag Unity are
 * printed last.
 */
package com.tortanix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.spacegame.golf.ace.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's example, not a test: plays Unity's part. It starts the app's launcher activity, calls
 * each feature once as Unity's C# scripts would, and prints what each gave back or set going.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    /**
     * Each call takes the next start the shadow recorded, so a start is printed once. "nothing"
     * means no activity was started since the last call.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return "nothing";
        }
        Object image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // toUri(0) renders the intent as one string, and the shared image's Uri is appended when
        // there is one.
        return intent.toUri(0) + (image == null ? "" : " with image " + image);
    }

    @Test
    public void run() throws Exception {
        // When the example runs alone, no activity exists yet, so UtilsTest's rule applies and the
        // passed id is expected back.
        print("getUDID before Unity starts", Utils.getUDID("id-from-unity"));
        Activity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        print("UnityPlayer.currentActivity", UnityPlayer.currentActivity);

        // 1. Device facts.
        print("getLanguage", Utils.getLanguage());
        print("getCountryCode", Utils.getCountryCode());
        print("getDeviceName", Utils.getDeviceName());
        print("getOSVersion", Utils.getOSVersion());
        print("getUDID", Utils.getUDID("id-from-unity"));

        // 2. and 3. E-mail and rating.
        Utils.sendEmail("My score", "I made 3 under par", "friend@example.com");
        print("sendEmail started", started(unity));
        Utils.rateApp(unity.getPackageName());
        print("rateApp started", started(unity));

        // 4. and 5. Local notifications.
        Utils.beginScheduleNotification();
        Utils.addNotification(1, 60, "Tee time", "Your round starts");
        Utils.addRepeatNotification(2, 3600, "Daily bonus", "Free balls are waiting", 86400);
        Utils.endScheduleNotification();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            print("alarm set", "at " + alarm.triggerAtTime + ", every " + alarm.interval + " ms, "
                    + shadowOf(alarm.operation).getSavedIntent().toUri(0));
        }
        // Only the first scheduled alarm is fired, so one notification is expected. Ids 1 and 2
        // both lie in the range unScheduleNotification cancels, so the line after it is expected
        // to show 0 alarms and 0 notifications.
        alarms.getScheduledAlarms().get(0).operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            print("alarm fired, notification posted", posted.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        Utils.unScheduleNotification();
        print("after unScheduleNotification", alarms.getScheduledAlarms().size() + " alarms, "
                + shadowOf(notifications).size() + " notifications");

        // 6. Native share, with one sharing app installed; the user picks it.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(chat);
        // The filter accepts only images; that fits because sharing share.png makes this an image
        // share.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(chat, filter);
        Utils.nativeShare("Hole in one!", "Beat my score", "https://example.com/golf", "share.png");
        // The one registered app is the only entry, so it is item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        print("nativeShare started", started(unity));

        // 7. Floating window.
        FloatingWindowManager.createSmallWindow(unity, "Golf Ace", "Your ball waits",
                "{\"image\":\"push_level\",\"language\":\"en\"}", "1700000000");
        ShadowLooper.idleMainLooper();
        print("isWindowShowing", FloatingWindowManager.isWindowShowing());
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(unity.getWindowManager())).getViews();
        View window = views.get(views.size() - 1);
        print("window shows", ((TextView) window.findViewById(R.id.title_text)).getText() + " / "
                + ((TextView) window.findViewById(R.id.content_text)).getText());
        window.findViewById(R.id.content_play_button).performClick();
        print("play button started", started(unity));
        print("isWindowShowing", FloatingWindowManager.isWindowShowing());

        // Every UnitySendMessage call so far, such as the share result, was written to the log
        // under the tag Unity.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            print("message to Unity", message.msg);
        }
    }
}
