/*
 * Static helpers for a Unity game on Android: they report the locale, device model, OS release and
 * a device identifier, open mail and store pages through the current Unity activity, send messages
 * back to Unity, and batch notification requests. Notifications follow a begin/add/end order:
 * begin empties the shared static list, each add appends a record, and end calls
 * AlarmHelper.unScheduleNotification, then schedules each record relative to now and clears the
 * list. Most methods rely on UnityPlayer.currentActivity being set.
 */
package com.tortanix.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
	
	static final String TAG="Utils";
	public final static String NATIVE_CALL_HANDLER="GameRuntime";

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Returns the Android secure ANDROID_ID when a Unity activity exists; otherwise the caller's
	 * deviceId is returned unchanged as a fallback.
	 */
	public static String getUDID(String deviceId)
	{
		if(UnityPlayer.currentActivity!=null) {
			return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
					Settings.Secure.ANDROID_ID); 
		}
		return deviceId;
	}
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	public static void sendEmail(String subject,String message,String email)
	{
		try {
			// The address becomes a mailto URI opened with ACTION_VIEW; any failure, such as a
			// null current activity or no app to handle it, is printed and swallowed.
			Uri uri=Uri.parse("mailto:"+email);
			Intent intent=new Intent(Intent.ACTION_VIEW,uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			UnityPlayer.currentActivity.startActivity(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
     * 评应用
     * 
     * @param packageName 应用在商店中的 id
     */
	public static void rateApp(String packageName) {  

        String str = "market://details?id=";  
        String weburl = "https://play.google.com/store/apps/details?id=";

        // Tries the store app's market scheme first; if no activity can handle it, the catch opens
        // the same package page on the web.
        try {  
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str + packageName));  
			UnityPlayer.currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {  
            // no store app installed, fall back to the web page
            str = weburl + packageName;  
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));  
			UnityPlayer.currentActivity.startActivity(intent);
        }
    } 
			
	
	public static void runOnUiThread(Runnable r)
	{
		UnityPlayer.currentActivity.runOnUiThread(r);
	}
	
	public static void sendMessageToUnity(String gameObject,String funcName,String info)
	{
		UnityPlayer.UnitySendMessage(gameObject, funcName, info);
	}
	
	static class NotifyRec
	{
		public int id;
		public int seconds;
		public String title;
		public String text;
		public int intervalSeconds;
	}
	
	/**
	 * Filled by the add methods and emptied by begin and end; being static, all callers share one
	 * batch.
	 */
	static List<NotifyRec> notifyList=new ArrayList<NotifyRec>();
	public static final void beginScheduleNotification()
	{
		notifyList.clear();
	}
	
	public static final void addNotification(int id,int seconds, String title, String text)
	{
		// A one-shot notification is a repeat notification with an interval of zero.
		addRepeatNotification(id,seconds,title,text,0);
	}
	
	public static final void addRepeatNotification(int id,int seconds, String title,
			String text,int intervalSeconds)
	{
		Log.e(TAG, "addRepeatNotification");
		NotifyRec rec=new NotifyRec();
		rec.id=id;
		rec.seconds=seconds;
		rec.title=title;
		rec.text=text;
		rec.intervalSeconds=intervalSeconds;
		notifyList.add(rec);
	}
	
	public static final void endScheduleNotification()
	{
		try {	
			AlarmHelper alarm=new AlarmHelper(UnityPlayer.currentActivity);		
			alarm.unScheduleNotification();
			// Each delay counts from when end is called, not when the record was added: seconds=60
			// schedules one minute after end, and intervalSeconds=30 is passed as 30000
			// milliseconds.
			for (NotifyRec rec : notifyList) {
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.SECOND, rec.seconds);
				
				Log.e(TAG, "alarm.scheduleNotification"+rec.id+","+rec.title+","+rec.intervalSeconds);
				alarm.scheduleNotification(rec.id,rec.title,rec.text,cal,rec.intervalSeconds*1000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even if scheduling threw, so a failed batch is not retried by a later end call.
		notifyList.clear();
	}
	
	public static final void unScheduleNotification()
	{
		try {	
			AlarmHelper alarm=new AlarmHelper(UnityPlayer.currentActivity);		
			alarm.unScheduleNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void nativeShare(String title, String content, String url,String image)
	{
		NativeShare.share(title, content, url, image);
	}
}
