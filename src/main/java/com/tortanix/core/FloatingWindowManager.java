/*
 * Keeps at most one floating notification window on screen, held in static fields shared by all
 * callers. createSmallWindow first removes any current window, then builds a
 * FloatingWindowSmallView. It gives the view a LayoutParams object created on the first call and
 * reused afterwards, and adds it through a WindowManager cached from the first context passed in.
 * The view calls removeSmallWindow itself when it is tapped or closed. isWindowShowing reports
 * whether a window reference is currently held.
 */
package com.tortanix.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.spacegame.golf.ace.R;

public class FloatingWindowManager {

    /**
     * 小悬浮窗View的实例
     */
    private static FloatingWindowSmallView smallWindow;

    /**
     * 小悬浮窗View的参数
     */
    private static LayoutParams smallWindowParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    private static ActivityManager mActivityManager;

    private static AnimationDrawable anim;

    /**
     * 创建一个小悬浮窗。初始位置为屏幕的顶部。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    @SuppressWarnings("deprecation")
    public static void createSmallWindow(Context context,String titleText,
                                         String contentText,String strJson,String notificationTime) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Removal always clears smallWindow, so the null check below passes and each call replaces
        // the old window with a new one.
        removeSmallWindow(context);
        if (smallWindow == null) {
            smallWindow = new FloatingWindowSmallView(context,titleText,contentText,strJson,notificationTime);
            // Params are built only once, so width and height come from the screen and view height
            // seen on the first call. Later calls reuse them, including any position left by
            // dragging.
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                smallWindowParams.type = LayoutParams.TYPE_PHONE;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Not focusable keeps key input with other windows, and not touch modal lets
                // touches outside this window pass through to the windows behind it.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = screenWidth;
                // The view's constructor has already set viewHeight from its inflated layout,
                // which is why the view is built before this line.
                smallWindowParams.height = FloatingWindowSmallView.viewHeight;
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight * 0;
            }
            // This must come before any drag, because the view moves itself by editing this same
            // params object.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    /**
     * 将小悬浮窗从屏幕上移除。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void removeSmallWindow(Context context) {
        try {
            if (smallWindow != null) {
                WindowManager windowManager = getWindowManager(context);
                // Any exception from removeView is swallowed. The finally block clears the
                // reference anyway, so isWindowShowing returns false afterwards even if removal
                // failed.
                windowManager.removeView(smallWindow);
                smallWindow = null;
            }
        } catch (Exception e) {

        } finally {
            smallWindow = null;
        }

    }

    public static void updateTextView(Context context) {
        if (smallWindow != null) {
            // Replaces the content text of the current window with a fixed string. Does nothing
            // when no window is held.
            TextView tv = smallWindow.findViewById(R.id.content_text);
            tv.setText("This is a window");
        }
    }

    /**
     * 是否有小悬浮窗显示在屏幕上。
     *
     * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
     */
    public static boolean isWindowShowing() {
        return smallWindow != null;
    }


    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        // Cached from the first context given; later contexts are not consulted.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }
}
