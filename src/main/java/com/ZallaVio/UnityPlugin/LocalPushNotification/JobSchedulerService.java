/*
 * Runs each scheduled notification job. onStartJob reads the Id and Text extras that Sender
 * stores, builds an ISNotification and posts it. It returns false, which tells the scheduler the
 * work finished inside onStartJob. So jobFinished is not needed and onStopJob has nothing to stop.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JobSchedulerService extends JobService {

	private String TAG = this.getClass().getName();
	
	public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
                filter.addAction(Define.PushAction(this));
        return START_STICKY;
    }
	public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

	private Handler mJobHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "JobService task running");
            jobFinished( (JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {
		ISNotification notification = new ISNotification(getApplicationContext());
		// A missing Text extra gives null text, and a missing Id gives 0.
		notification.SetText(params.getExtras().getString("Text"));
		notification.SetId(params.getExtras().getInt("Id"));
		try {
			notification.Send();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
