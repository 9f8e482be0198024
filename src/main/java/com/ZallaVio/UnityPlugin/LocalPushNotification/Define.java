/*
 * Derives names from the app's own package: the broadcast action string used by Service and
 * JobSchedulerService, and the app's display name from its app_name string resource.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.Context;
import android.content.res.Resources;

public class Define
{
	/**
	 * The two names are joined with no separator. For example,
	 * "com.ZallaVio.UnityPlugin.LocalPushNotification" plus "com.example.game" gives
	 * "com.ZallaVio.UnityPlugin.LocalPushNotificationcom.example.game".
	 */
	public static String PushAction(Context context)
	{
		return String.format("%s%s", Define.class.getPackage().getName(), AppPackageName(context));
	}

	/**
	 * getIdentifier returns 0 when app_name is missing, and getText then throws
	 * Resources.NotFoundException.
	 */
	public static String AppName(Context context)
	{
		Resources resources = context.getResources();
		return resources.getText(resources.getIdentifier("app_name", "string", AppPackageName(context))).toString();
	}

	static private String AppPackageName(Context context)
	{
		return context.getPackageName();
	}
}
