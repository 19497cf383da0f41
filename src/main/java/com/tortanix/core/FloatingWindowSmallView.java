/*
 * Draggable view shown by FloatingWindowManager, showing a title, content text and an image; a tap
 * or the play button launches the app's launcher activity. The constructor parses the JSON
 * payload, switches the locale if the payload names a language, and stamps notificationTime into
 * it. It stores the result in the static strJson, which the launch passes on as extra_strJson.
 * Touch handling records where the finger went down within the view, then moves the window through
 * the shared LayoutParams so that point stays under the finger, so setParams must be called before
 * the first drag. A launch starts the activity and then removes the window.
 */
package com.tortanix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spacegame.golf.ace.R;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowSmallView extends LinearLayout {

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;


    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;


    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;


    private final String TAG = "FloatingWindowSmallView";


    /**
     * Static, so it is shared by every instance: each constructor overwrites it, and both launch
     * paths read the latest value.
     */
    public static String strJson = "";
    /**
     * 小悬浮窗的构造函数
     *
     * @param context
     * 可传入应用程序上下文。
     */
    public FloatingWindowSmallView(Context context,String titleText,String contentText,String strJsonParam
            ,String notificationTime) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // A missing "image" key leaves the name empty. Bad JSON throws, which skips language and
        // notificationTime; strJson then stays as passed, and the default image is used.
        strJson = strJsonParam;
        String imageName = "";
        try{
            JSONObject obj = new JSONObject(strJson);
            imageName =  obj.optString("image");
            if(obj.has("language")){
                String lang = obj.getString("language");
                // This runs before the layout is inflated below, so strings loaded from resources
                // during inflation follow the payload's language.
                changeLocale(context,lang);
            }
            // Adds the time so the launched activity receives it inside extra_strJson.
            obj.put("notificationTime",notificationTime);
            strJson = obj.toString();
        }
        catch (JSONException e)
        {
            Log.e("Notification","Float Window onCreate Exception: cant parse strJsonParam "+strJsonParam);
        }
        LayoutInflater.from(context).inflate(R.layout.small_window_port, this);
        View view = findViewById(R.id.float_window_port);

        // Static values read from the root view's declared layout size, so the manager can size
        // the window from them. Each new view overwrites them.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        setTitleInfo(titleText);
        setContentInfo(contentText,imageName);
        setButtonListener();
    }

    /**
     * Sets the locale on the given context's resource configuration. A failure is only logged.
     */
    public static void changeLocale(Context context,String locale){
        try{
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }catch(Exception e){
            Log.e("Notification","ChangeLocale Exception"+e.getMessage());
        }
    }

    public void setTitleInfo(String titleText){

        ImageView img = findViewById(R.id.title_icon);
        img.setImageResource(R.drawable.icon);

        TextView titleTextView = findViewById(R.id.title_text);
        titleTextView.setText(titleText);

    }

    private ImageView mImageView;

    public void setContentInfo(String contentText,String imageName ){
        TextView contentTextView = findViewById(R.id.content_text);
        contentTextView.setText(contentText);


        mImageView = findViewById(R.id.content_anim_img);
        // Falls back to push_level when the name is empty or names no drawable in this package.
        if(imageName.length() > 0){
            int resourceid = getResourceId(imageName);
            if(resourceid != 0){
                mImageView.setImageResource(resourceid);
            }
            else{
                mImageView.setImageResource(R.drawable.push_level);
            }
        }
        else{
            mImageView.setImageResource(R.drawable.push_level);
        }


    }

    public int getResourceId(String imageName){
        // getIdentifier returns 0 when no drawable has that name, which setContentInfo treats as
        // missing.
        return getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
    }

    /**
     * Reads the static int field named variableName from class c by reflection; the object
     * argument is ignored for static fields. Any failure, such as no such field or a non-static
     * one, prints the trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * bitmap crop
     *
     * @param bitmap
     *            target
     * @return Bitmap
     */
    public static Bitmap ImageCrop(Bitmap bitmap) {
        // Null input returns null; otherwise a new square bitmap cut from the centre is returned.
        Bitmap bmp = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Crops the centre square with side min(w, h). 300x200 gives x offset 50, y 0. 200x300
            // gives x 0, y offset 50.
            int wh = w > h ? h : w;

            int retX = w > h ? (w - h) / 2 : 0;
            int retY = w > h ? 0 : (h - w) / 2;
            bmp = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
        }
        return bmp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Removing the status bar height puts the screen coordinates in the same space as
                // the window's y position, which updateViewPosition sets.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，与按下位置的横纵距离都不超过15像素，则视为触发了单击事件。
                if (Math.abs(xDownInScreen - xInScreen) <= 15 && Math.abs(yDownInScreen - yInScreen) <= 15) {
                    Intent intent = new Intent (getContext(),getActivityClass());

                    // NEW_TASK lets startActivity work from a context that is not an activity,
                    // such as the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_isLaunchFromThis","true");
                    intent.putExtra("extra_strJson",strJson);
                    getContext().startActivity(intent);

                    FloatingWindowManager.removeSmallWindow(getContext());
                }
                break;
            default:
                break;
        }
        // Every touch is consumed, including actions not handled above.
        return true;
    }

    public void setButtonListener(){
        Button closeButton = findViewById(R.id.title_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes the window without launching anything.
                FloatingWindowManager.removeSmallWindow(getContext());
            }
        });

        Button playButton = findViewById(R.id.content_play_button);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as a tap in onTouchEvent, followed by removing the window.
                Intent intent = new Intent (getContext(),getActivityClass());

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_isLaunchFromThis","true");
                intent.putExtra("extra_strJson",strJson);
                getContext().startActivity(intent);

                FloatingWindowManager.removeSmallWindow(getContext());
            }
        });
    }


    public Class<?> getActivityClass() {
        // Resolves this package's launcher activity by class name. A failed class lookup is logged
        // and yields null.
        String mainActivityClassName = getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName()).getComponent().getClassName();
        Class<?> activityClass;
        if (mainActivityClassName == null) {
            Log.e(TAG,"main activity class name is null.");
            return null;
        }
        activityClass = null;
        try {
            activityClass = Class.forName(mainActivityClassName);
        } catch (Exception e) {
            Log.e(TAG, "can not find the main activity class.");
        }
        if (activityClass == null) {

            Log.e(TAG,"main activity class is null.");
            return null;
        }
        return activityClass;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Subtracting the finger's position within the view keeps the grabbed point under the
        // finger. For example, a finger at screen x 300 that grabbed the view 40 px in gives x
        // 260.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // Zero means the height has not been read yet, so after a failed lookup every call retries
        // and returns 0. The platform's internal status_bar_height dimension id is read through
        // reflection.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int statusBarHeightId = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }



}
