/*
 * Answers permission and package queries from Unity. Each reply is a pipe-separated string sent to
 * the Unity object and method set with SetRequestCallBack. Each reply starts with a code for the
 * query: 0 for callback setup, 1 for OnCheck, 2 for OnCall and 99 for OnCheckapk, followed by true
 * or false. SetRequestCallBack must run first, since every other method sends to the stored names.
 * Before Android 6.0 there are no runtime permissions, so both permission methods report true
 * there.
 */
package com.ZallaVio.ExtendUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionCheck {
    private static final String TAG = "com.ZallaVio.permissionchecker";
	String 		_call_back_obj;
	String 		_call_back_func;
	Context 	_context;
	/**
	 * Request code given to requestPermissions in OnCall. The reply OnCall sends reflects the
	 * state before the user answers the dialog.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	/**
	 * Replies "0|true|..." at once, which lets Unity confirm that the names reach a receiver.
	 */
	public void SetRequestCallBack(String obj,String func){
		_call_back_obj = obj;
		_call_back_func = func;
		
		Log.d(TAG, "Set  Object = "+_call_back_obj +" function = "+_call_back_func);
		UnityPlayer.UnitySendMessage( _call_back_obj
                                     ,_call_back_func
                                     ,"0|true|RequestCallBack OK"
                                    );
	}
	
	/**
	 * Replies "99|true" when the package manager knows pkg, and "99|false" when it does not.
	 */
	public void OnCheckapk(String pkg)
	{
        boolean isInstalled = appInstalledOrNot(pkg);
        Log.d(TAG, "OnCheckapk => " + pkg +" result = "+ String.valueOf(isInstalled) );
        UnityPlayer.UnitySendMessage( _call_back_obj
                                     ,_call_back_func
                                     ,"99" + "|" + String.valueOf(isInstalled)
                                    );
	}
	
	/**
	 * Only reads the current grant state; it never shows a dialog.
	 */
	public void OnCheck(String permission){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission)
	                != PackageManager.PERMISSION_GRANTED) {
					
				Log.d(TAG, "Check Fail" + permission);
				UnityPlayer.UnitySendMessage( _call_back_obj
	                                     ,_call_back_func
	                                     ,"1" + "|false"
	                                    );
			}else{
				UnityPlayer.UnitySendMessage( _call_back_obj
	                                     ,_call_back_func
	                                     ,"1" + "|true"
	                                    );
			}
		}else{
			Log.d(TAG, "checkSelfPermission SDK to old to get requestPermission need upper than 23 ");
			UnityPlayer.UnitySendMessage( _call_back_obj
                                         ,_call_back_func
                                         ,"1" + "|true"
                                        );
		}
	}
	
	/**
	 * When the permission is missing, this shows the system dialog and immediately replies
	 * "2|false". The user's choice is not reported, so Unity has to call OnCheck afterwards to
	 * learn it.
	 */
	public void OnCall(String permission){
	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){	
			if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission)
	                != PackageManager.PERMISSION_GRANTED) {
					
				Log.d(TAG, "CallPermission" + permission);
				ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
	                    new String[]{permission},
	                    REQUEST_CODE_ASK_PERMISSIONS);
						
				UnityPlayer.UnitySendMessage( _call_back_obj
	                                     ,_call_back_func
	                                     ,"2" + "|false"
	                                    );
			}else{
				Log.d(TAG, "checkSelfPermission" + permission + " granted ");
				UnityPlayer.UnitySendMessage( _call_back_obj
	                                     ,_call_back_func
	                                     ,"2" + "|true"
	                                    );
			}
		}else{
			Log.d(TAG, "checkSelfPermission SDK to old to get requestPermission need upper than 23 ");
			UnityPlayer.UnitySendMessage( _call_back_obj
                                         ,_call_back_func
                                         ,"2" + "|true"
                                        );		
		}
	}

    /**
     * getPackageInfo throws NameNotFoundException for unknown packages, and that is mapped to
     * false. On Android 11 and later, package visibility rules can hide installed packages from
     * this query.
     */
    private boolean appInstalledOrNot(String PackageName ) {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo( PackageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }

}
