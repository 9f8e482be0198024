/*
 * While running, this service registers a Receiver for the app's push action, and it unregisters
 * the receiver on destroy. When the app's task is removed, it sets an alarm that restarts the
 * service about one second later.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class Service extends android.app.Service
{
	private Receiver mReceiver = null;
	private String TAG = this.getClass().getName();
	
	public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Define.PushAction(this));
		// Registration happens on each start command, so the receiver listens only after
		// startService has delivered at least one command.
		registerReceiver(mReceiver, filter);
		return START_STICKY;
	}
	public void onDestroy() {
        Log.d(TAG, "onDestroy");
		if( mReceiver != null ){
            unregisterReceiver(mReceiver);
			mReceiver = null;
		}	
        super.onDestroy();
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onTaskRemoved(Intent rootIntent){
            Log.d("ISNotification", "onTaskRemoved");
            //回復現場
            //系統會在1ｓ後自動幫你呼叫本service的onCreate
            final Intent intent = new Intent(getApplicationContext(),getClass());
            intent.setPackage(getPackageName());
            // FLAG_ONE_SHOT makes this PendingIntent usable once. Request code 1 keeps it apart
            // from other service PendingIntents of this app.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
            // delays the restart until it wakes.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,restartServicePendingIntent);
            super.onTaskRemoved(rootIntent);
       }
}
