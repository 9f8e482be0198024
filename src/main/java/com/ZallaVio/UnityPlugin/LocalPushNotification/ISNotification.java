/*
 * Builds and posts one local notification for a scheduled job. The constructor first creates the
 * channel on Android 8.0 and later. It then sets up a builder with the app name, icons, color,
 * group, and a tap intent that reopens the app's launch activity. Callers set the text and ID,
 * then call Send. Send posts the notification plus a group summary, so this app's notifications
 * stack under one entry.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;

/**
 * 本地類別的通知
 * 
 */
public class ISNotification {

	private String TAG = this.getClass().getName();
	private Context mContext = null;
	private NotificationCompat.Builder mBuilder = null;
	/**
	 * Notification ID. It stays 0 unless SetId is called, and posting again under the same ID
	 * replaces the earlier notification.
	 */
	private int		mId	= 0;
	public ISNotification(Context context)
	{
		mContext = context;
		// Create a NotificationChannel
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			// The summary in Send repeats this channel ID literally, so both must change together.
			// Creating a channel that already exists only updates it, so doing this for every
			// notification is allowed.
			String CHANNEL_ID			= "com.ZallaVio.UnityPlugin";
			String CHANNEL_NAME			= "Channel Name";
			String CHANNEL_DESCRIPTION	= "Channel Description";
			int IMPORTANCE				= NotificationManager.IMPORTANCE_DEFAULT;
	
			NotificationChannel mChannel= new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
			mChannel.setDescription(CHANNEL_DESCRIPTION);
	
			NotificationManager channelManager	= mContext.getSystemService(NotificationManager.class);
			channelManager.createNotificationChannel(mChannel);
	
			//Create a notification
			mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
		}
		else{
			mBuilder = new NotificationCompat.Builder(context);
		}
		// On versions without channels, DEFAULT_ALL enables sound, vibration and lights. From
		// Android 8.0 on, the channel's importance controls these instead.
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(AppName());
		// The small icon prefers actionbar_icon and falls back to app_icon.
		mBuilder.setSmallIcon(AppActionBarIconId());
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), AppIconId()));
		mBuilder.setColor(Color.BLUE);
		mBuilder.setGroup(mContext.getPackageName());
		mBuilder.setContentIntent(ReturnUnityPlayerActivityIntent());
	}
	private PendingIntent ReturnUnityPlayerActivityIntent()
	{
		PackageManager manager = mContext.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(mContext.getPackageName());
		// SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
		// TASK_ON_HOME places home behind the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
		        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place.
		return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	}

	/**
	 * Sets both the body text and the ticker, which older Android versions showed in the status
	 * bar.
	 */
	public void SetText(String s) {
		mBuilder.setContentText(s);
		mBuilder.setTicker(s);	
	}
	
	public void SetId(int id) {
		mId = id;
	}

	public void Send() throws Exception
	{
		Log.d(TAG, "Notification Fire Now");
		Object notificationManager	= NotificationManager();
		// notify is looked up by reflection on the service's class. A missing method or a failed
		// invocation surfaces as an exception thrown from Send.
		Method notify	= notificationManager.getClass().getMethod("notify", int.class, Notification.class);
		notify.invoke(notificationManager, this.mId, mBuilder.build());
		NotificationCompat.Builder groupBuilder;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			groupBuilder = new NotificationCompat.Builder(this.mContext, "com.ZallaVio.UnityPlugin");
		}
		else{
			groupBuilder = new NotificationCompat.Builder(this.mContext);
		}
		groupBuilder.setContentTitle(AppName());
		groupBuilder.setColor(Color.BLUE);
		groupBuilder.setSmallIcon(AppActionBarIconId());
		groupBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), AppIconId()));
		groupBuilder.setGroup(mContext.getPackageName());
		groupBuilder.setGroupSummary(true);
		// The summary always uses ID -1, so each Send replaces the same summary rather than adding
		// another.
		notify.invoke(notificationManager, -1, groupBuilder.build());
	}

	private int AppIconId()
	{
		String packageName = mContext.getPackageName();
		return mContext.getResources().getIdentifier("app_icon", "drawable", packageName);
	}
	
	private int AppActionBarIconId()
	{
		String packageName	= mContext.getPackageName();
		int id				= mContext.getResources().getIdentifier("actionbar_icon", "drawable", packageName);
		// getIdentifier returns 0 when no drawable has that name.
		if( id == 0 )
		{
			id = mContext.getResources().getIdentifier("app_icon", "drawable", packageName);
		}
		return id;
	}
	
	private String AppName()
	{
		return Define.AppName(mContext);
	}
	
	private Object NotificationManager() throws Exception
	{
		Object service = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (service == null) {
			throw new Exception("NotificationManager not found");
		}
		return service;
	}
}
