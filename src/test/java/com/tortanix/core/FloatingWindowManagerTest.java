/*
 * Checks the floating window through its public static calls on a launcher activity that
 * Robolectric builds. The show helper creates a window, drains the main looper and takes the last
 * view the window manager holds. Tests then read the window's text and images, click its buttons
 * or send it touch events. Afterwards they check which activity was started, with which extras,
 * and whether the window is still showing. The last two tests call the small view's static helpers
 * directly.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.spacegame.golf.ace.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating window, as Unity opens it on its current activity. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {

    private Activity activity;

    @Before
    public void startUnity() {
        // setupActivity runs onCreate, which makes this activity UnityPlayer.currentActivity; show
        // passes that field, as Unity would.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    private View show(String json) {
        FloatingWindowManager.createSmallWindow(UnityPlayer.currentActivity, "Golf Ace", "Your ball waits", json, "1700000000");
        // Draining the main looper lets any work that createSmallWindow posted run before the
        // window manager's views are read.
        ShadowLooper.idleMainLooper();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Each call to show adds a view, and one test calls show three times, so the newest view
        // is the one just created.
        View window = views.get(views.size() - 1);
        assertTrue(window.isAttachedToWindow());
        return window;
    }

    private static int imageOf(View window, int id) {
        // Drawables are compared by the resource id they were created from, which the Robolectric
        // shadow records.
        return shadowOf(((ImageView) window.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A launch from the window must start UnityPlayerActivity and set the flag extra to the string
     * "true". It must echo the json's image and the time string in extra_strJson, and leave the
     * window closed. optString gives "" when the json passed to show had no image key.
     */
    private void assertLaunchedFromWindow(String image) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("true", intent.getStringExtra("extra_isLaunchFromThis"));
        JSONObject sent = new JSONObject(intent.getStringExtra("extra_strJson"));
        assertEquals(image, sent.optString("image"));
        assertEquals("1700000000", sent.getString("notificationTime"));
        assertFalse(FloatingWindowManager.isWindowShowing());
    }

    @Test
    public void showsTitleTextIconAndTheNamedImageInTheGivenLanguage() {
        View window = show("{\"image\":\"icon\",\"language\":\"de\"}");

        assertTrue(FloatingWindowManager.isWindowShowing());
        assertEquals("Golf Ace", ((TextView) window.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Your ball waits", ((TextView) window.findViewById(R.id.content_text)).getText().toString());
        assertEquals(R.drawable.icon, imageOf(window, R.id.title_icon));
        assertEquals(R.drawable.icon, imageOf(window, R.id.content_anim_img));
        // The json's language is expected to change the activity's configuration locale, besides
        // choosing the image.
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());

        // updateTextView is expected to reset the content text to the string "This is a window",
        // replacing the text given to show.
        FloatingWindowManager.updateTextView(activity);
        assertEquals("This is a window", ((TextView) window.findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void showsPushLevelForAnImageNoDrawableHasNoImageOrNoJson() {
        // There are three ways to fall back to push_level: a name with no matching drawable, a
        // string that is not JSON, and JSON without an image key. In the last case the language is
        // still applied.
        assertEquals(R.drawable.push_level, imageOf(show("{\"image\":\"no_such_image\"}"), R.id.content_anim_img));
        assertEquals(R.drawable.push_level, imageOf(show("not json"), R.id.content_anim_img));
        assertEquals(R.drawable.push_level, imageOf(show("{\"language\":\"fr\"}"), R.id.content_anim_img));
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void closeButtonRemovesTheWindow() {
        View window = show("{\"image\":\"icon\"}");

        window.findViewById(R.id.title_close_button).performClick();
        // Draining the looper lets any removal posted by the click finish before the window is
        // checked.
        ShadowLooper.idleMainLooper();

        assertFalse(FloatingWindowManager.isWindowShowing());
        assertFalse(window.isAttachedToWindow());
        // Closing must start nothing, unlike the play button and a tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playButtonOpensTheLaunchActivityWithTheJson() throws Exception {
        View window = show("{\"language\":\"en\"}");

        window.findViewById(R.id.content_play_button).performClick();

        // The json had no image key, so the echoed image is the empty string.
        assertLaunchedFromWindow("");
    }

    @Test
    public void dragMovesTheWindowAndATapOpensTheLaunchActivity() throws Exception {
        View window = show("{\"image\":\"icon\"}");

        // The finger goes down at x 40 and moves to x 500. The window's x is expected to follow it
        // minus the grab offset: 500 - 40 = 460. A move this far counts as a drag, so the up
        // neither launches nor closes.
        touch(window, MotionEvent.ACTION_DOWN, 40, 10);
        touch(window, MotionEvent.ACTION_MOVE, 500, 300);
        touch(window, MotionEvent.ACTION_UP, 500, 300);
        assertEquals(460, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        assertTrue(FloatingWindowManager.isWindowShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Down and up at the same point count as a tap, which launches the activity and closes the
        // window.
        touch(window, MotionEvent.ACTION_DOWN, 40, 10);
        touch(window, MotionEvent.ACTION_UP, 40, 10);
        assertLaunchedFromWindow("icon");
    }

    @Test
    public void imageCropTakesTheCentreSquare() {
        // A 200x300 bitmap gets red at row 49 and green at row 50. The centre square starts at
        // (300 - 200) / 2 = 50, so the crop's top-left pixel must be green.
        Bitmap tall = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        tall.setPixel(0, 49, 0xFFFF0000);
        tall.setPixel(0, 50, 0xFF00FF00);

        Bitmap square = FloatingWindowSmallView.ImageCrop(tall);

        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        assertEquals(0xFF00FF00, square.getPixel(0, 0));
        // A null bitmap gives null instead of throwing.
        assertNull(FloatingWindowSmallView.ImageCrop(null));
    }

    @Test
    public void getResIdReadsTheStaticIdOrGivesMinusOne() {
        // getResId is expected to read a static int field by name from the given class, as
        // R.drawable holds, and give -1 when no field matches.
        assertEquals(R.drawable.push_level, FloatingWindowSmallView.getResId("push_level", R.drawable.class));
        assertEquals(-1, FloatingWindowSmallView.getResId("missing", R.drawable.class));
    }
}
