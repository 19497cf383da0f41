/*
 * Drives Utils.nativeShare against two sharing apps registered with the shadow package manager. It
 * then picks or dismisses an entry in the chooser dialog and checks the started intent and the
 * last message sent to Unity. UnityPlayer.UnitySendMessage here logs object, method and message
 * under the tag Unity, so lastUnityMessage reads the result from the log. The app registered under
 * the FACEBOOK package is expected to receive no image.
 */
package com.tortanix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Native share through the chooser, with the outcome sent back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {

    private static final String CHAT = "com.example.chat";
    private static final String FACEBOOK = "com.facebook.katana";

    private Activity activity;

    @Before
    public void startUnityWithSharingApps() throws Exception {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Each app accepts ACTION_SEND of plain text and of images with the default category, so
        // it is listed whether or not an image is shared.
        for (String app : new String[] {CHAT, FACEBOOK}) {
            ComponentName share = new ComponentName(app, app + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addDataType("image/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
    }

    private Intent pick(String app) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> labels = Arrays.asList(shadowOf(chooser).getItems());
        // No label is registered, so each entry's label is expected to be its activity class name.
        // pick therefore finds the entry by that name instead of by position.
        shadowOf(chooser).clickOnItem(labels.indexOf(app + ".Share"));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void thePickedAppGetsTheTextAndUnityItsPackage() {
        Utils.nativeShare("Hole in one!", "Beat my score", "https://example.com/golf", "");

        Intent sent = pick(CHAT);

        assertEquals(CHAT, sent.getComponent().getPackageName());
        // Title, text and link are expected to be joined by single spaces.
        assertEquals("Hole in one! Beat my score https://example.com/golf", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Result 0 followed by the picked package reports success to the GameRuntime object.
        assertEquals("GameRuntime TortaNix_NativeShareDone 0:" + CHAT, lastUnityMessage());
    }

    @Test
    public void anImageFileOrAssetReachesThePickedAppThroughTheFileProvider() throws Exception {
        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        byte[] pixels = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(pixels);
        }
        Utils.nativeShare("Hi", "", "", shot.getPath());

        Intent sent = pick(CHAT);

        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is expected to be copied under a fixed name served by the app's file provider,
        // with read permission granted. The bytes read back through the content resolver must
        // match the file.
        assertEquals("content://com.spacegame.golf.ace.fileprovider/sharing/shared_img.png", image.toString());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            assertArrayEquals(pixels, in.readAllBytes());
        }

        Utils.nativeShare("Hi", "", "", shot.getPath());
        Intent toFacebook = pick(FACEBOOK);
        // The FACEBOOK package gets no image. The empty text and link still leave their two
        // separating spaces after "Hi".
        assertEquals("Hi  ", toFacebook.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(toFacebook.getParcelableExtra(Intent.EXTRA_STREAM));

        // A bare file name is expected to be read from the app's assets instead of the file
        // system.
        Utils.nativeShare("Hi", "", "", "share.png");
        Uri asset = pick(CHAT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(asset);
                InputStream expected = activity.getAssets().open("share.png")) {
            assertArrayEquals(expected.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void aDismissedChooserTellsUnityUnknown() {
        Utils.nativeShare("Hi", "", "", "");

        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();

        // Dismissing the chooser reports 1:unknown and starts nothing.
        assertEquals("GameRuntime TortaNix_NativeShareDone 1:unknown", lastUnityMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNullArgumentTellsUnityTheNativeError() {
        // A null title is expected to fail inside the share call and reach Unity as a native error
        // naming the exception, instead of throwing into the caller.
        Utils.nativeShare(null, "", "", "");
        ShadowLooper.idleMainLooper();

        assertTrue(lastUnityMessage().startsWith(
                "GameRuntime TortaNix_NativeShareDone 1:native error: java.lang.NullPointerException"));
    }
}
