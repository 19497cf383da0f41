/*
 * Checks the Utils calls that read device facts, build the device id, send an e-mail and open the
 * store page. Each runs against a launcher activity set up by Robolectric, which fills
 * UnityPlayer.currentActivity.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Device facts, e-mail and rating, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceFacts() {
        ShadowBuild.setModel("Pixel 9");
        Robolectric.setupActivity(UnityPlayerActivity.class);

        assertEquals("fr", Utils.getLanguage());
        assertEquals("CA", Utils.getCountryCode());
        assertEquals("Pixel 9", Utils.getDeviceName());
        assertEquals("15", Utils.getOSVersion());
    }

    @Test
    public void udidIsThePassedIdUntilUnityHasAnActivity() {
        // Clearing the static field makes the no-activity case hold whatever an earlier test left
        // in it, so the passed id is returned.
        UnityPlayer.currentActivity = null;
        assertEquals("passed-id", Utils.getUDID("passed-id"));

        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Once an activity exists, the secure ANDROID_ID setting is expected to replace the passed
        // id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.getUDID("passed-id"));
    }

    @Test
    public void sendEmailOpensMailtoViewWithSubjectAndText() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

        Utils.sendEmail("Score", "I made 3 under par", "friend@example.com");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address is expected in a mailto URI under ACTION_VIEW, with subject and body as
        // extras.
        assertEquals("mailto:friend@example.com", intent.getDataString());
        assertEquals("Score", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I made 3 under par", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAppOpensTheStore() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

        Utils.rateApp("com.spacegame.golf.ace");

        assertEquals("market://details?id=com.spacegame.golf.ace",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateAppFallsBackToTheWebPageWithoutAStoreApp() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // checkActivities makes startActivity throw when nothing resolves the intent. The market
        // URI therefore fails, and the https page, resolved by the registered browser, is expected
        // to be started.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        Utils.rateApp("com.spacegame.golf.ace");

        assertEquals("https://play.google.com/store/apps/details?id=com.spacegame.golf.ace",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
