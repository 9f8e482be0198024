/*
 * Schedules local notifications for Unity through JobScheduler. A caller sets the text and a delay
 * in seconds, then calls Send with an ID. The job's extras carry the ID and text to
 * JobSchedulerService, which shows the notification when the job runs. Cancel removes one pending
 * job by ID, and CancelAll removes every job this app scheduled. The first Sender built in a
 * process also starts JobSchedulerService, guarded by a static flag.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * 推播事件發送器
 * 
 */
public class Sender
{
	
	private String TAG = this.getClass().getName();
		 static SparseArray<PendingIntent> mPendingIntents = new SparseArray<PendingIntent>();
	private String mText = "undefined";
	private int mTimerSecond = 0;
	/**
	 * Static, so only the first Sender in a process starts the service. Later instances skip that
	 * step and begin with the default text and a zero delay.
	 */
	private static boolean mIsInitial = false;
	
	public Sender()
	{
		if( mIsInitial ){
			return;
		}
		Log.d(TAG, String.format("StartService : PushAction(%s)", Define.PushAction(UnityPlayerActivity())));
		Intent jobServiceIntent = new Intent(UnityPlayerActivity(), JobSchedulerService.class);
		UnityPlayerActivity().startService(jobServiceIntent);
		mIsInitial = true;
	}
	
	public void SetText(String text)
	{
		mText = text;
	}

	public void SetTimer(int second)
	{
		mTimerSecond = second;
	}

	public void Send(int id) throws Exception
	{
		Log.d(TAG, String.format("Send : id(%d), text(%s), second(%d)", id, mText, mTimerSecond));
		JobScheduler jobScheduler = (JobScheduler) UnityPlayerActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);

		ComponentName serviceName = new ComponentName(UnityPlayerActivity(), JobSchedulerService.class);
		// The job ID is the notification ID. Scheduling an ID that already has a pending job
		// replaces that job, so each ID has at most one pending notification.
		JobInfo.Builder builder = new JobInfo.Builder(id, serviceName);
		// Computed in long, so long delays do not overflow. For example, 3600 gives 3600000 ms.
		long minLatency = mTimerSecond*1000L;
		builder.setMinimumLatency(minLatency);
		
		PersistableBundle bundle = new PersistableBundle();
		bundle.putInt("Id", id);
		bundle.putString("Text", mText);
		builder.setExtras(bundle);
		// schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0). A failure is only logged, and
		// Send does not throw for it.
		if (jobScheduler.schedule(builder.build()) <= 0) {
			//If something goes wrong
			Log.d(TAG, "Error: mJobScheduler.schedule(builder.build())");
		}
    }
	
	public void CancelAll() throws Exception
	{
		JobScheduler jobScheduler = (JobScheduler) UnityPlayerActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancelAll();
	}
	
	public void Cancel(int id) throws Exception
	{
		Log.d(TAG, String.format("Cancel : id(%d)", id));
		JobScheduler jobScheduler = (JobScheduler) UnityPlayerActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(id);
	}
	
	private long FireTimeMilliSecond()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, mTimerSecond);
		return calendar.getTimeInMillis();
	}
	
	private Activity UnityPlayerActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	private Object AlarmManager() throws Exception
	{
		Object service = UnityPlayerActivity().getSystemService(Context.ALARM_SERVICE);
		if (service == null) {
			throw new Exception("AlarmManager not found");
		}
		return service;
	}

}
