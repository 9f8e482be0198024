package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by Service for the PushAction broadcast. Each broadcast posts one notification built
 * from its "Text" and "Id" extras.
 */
public class Receiver extends BroadcastReceiver {

	private String TAG = this.getClass().getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		ISNotification notification = new ISNotification(context.getApplicationContext());
		notification.SetText(intent.getStringExtra("Text"));
		// A missing "Id" reads as 0.
		notification.SetId(intent.getIntExtra("Id", 0));
		try {
			notification.Send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
