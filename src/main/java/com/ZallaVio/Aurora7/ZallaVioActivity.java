/*
 * Bridges the Unity game to the account and news SDK, and routes activity results. The game calls
 * initParameter to set the code name, the service ID, and the Unity object and method that receive
 * results. The start...Screen methods then pass those values and one shared static callback to
 * JollityActionHelper. Every callback method forwards its result string unchanged to Unity through
 * OnResoult. onCreate keeps the screen on, registers the billing wrapper under key 0 of the result
 * map, and asks for storage permissions. onActivityResult offers each result first to a map entry,
 * then to JollityActionHelper, then to the base activity.
 */
package com.ZallaVio.Aurora7;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ZallaVio.tools.iabWrapper;
import com.cibnetstation.jollity.JollityActionCallback;
import com.cibnetstation.jollity.JollityActionHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ZallaVioActivity extends UnityPlayerActivity {

    /**
     * Handler for one activity result. Returning true tells onActivityResult that the result was
     * consumed, so neither JollityActionHelper nor the base class sees it.
     */
    public interface IEventNetResult {
        /** Result 反應 */
        public boolean cbEvent(int requestCode, int resultCode, Intent data);
    }
    /**
     * One static callback, shared by all seven start...Screen methods and by onActivityResult.
     * Each method logs which event arrived and passes the raw result string to OnResoult. No event
     * tag is added, so Unity receives only the string the SDK produced.
     */
    private static JollityActionCallback jollityActionCallback = new JollityActionCallback() {
        @Override
        public void onLogoutResultReturned(String result) {
            Log.d("JollityActionCallback", "onLogoutResultReturned");

            OnResoult(result);
        }
        @Override
        public void onBindAccountResultReturned(String result) {
            Log.d("JollityActionCallback", "onBindAccountResultReturned");

            OnResoult(result);
        }

        @Override
        public void onLoginResultReturned(String result) {
            Log.d("JollityActionCallback", "onLoginResultReturned");

            OnResoult(result);
        }
        @Override
        public void onNewsOfTodayResultReturned(String result) {
            Log.d("JollityActionCallback", "onNewsOfTodayResultReturned");

            OnResoult(result);
        }
        @Override
        public void onPromoOfTodayResultReturned(String result) {
            Log.d("JollityActionCallback", "onPromoOfTodayResultReturned");

            OnResoult(result);
        }
        @Override
        public void onReminderResultReturned(String result) {
            Log.d("JollityActionCallback", "onReminderResultReturned");

            OnResoult(result);
        }
        @Override
        public void onReservedResultReturned(String result) {
            Log.d("JollityActionCallback", "onReservedResultReturned");

            OnResoult(result);
        }
    };

    /**
     * onActivityResult invokes the entry under the result's request code, else the one under key
     * 0, which onCreate registers and which is never removed.
     */
    protected static Map<Integer, IEventNetResult> mMapNetResults = new TreeMap<Integer, IEventNetResult> ();


    //maybe change they for your app
    static String SAMPLE_CODE_NAME = "AURORALEGEND";  
    /**
     * These statics are the defaults until initParameter runs. Because they are static, values set
     * through one instance apply to every caller, including the static callback.
     */
    static int SAMPLE_SERVICE_ID = 1010;
    /**
     * These two name the GameObject and method that OnResoult targets with UnitySendMessage.
     */
    static String RESOULT_OBJECT = "#Daemon";
    static String RESOULT_FUNC = "OnSDKCallback"; 

     /**
      * Call this before any start...Screen method, because those read the code name and service ID
      * at call time. Results go to whatever object and method are set when each result arrives, so
      * a later call here also redirects replies to requests made earlier.
      */
     public void initParameter(String codeName,int serviceID,String objName,String funcName){
    	SAMPLE_CODE_NAME = codeName;
    	SAMPLE_SERVICE_ID = serviceID;  
      	RESOULT_OBJECT = objName;
    	RESOULT_FUNC = funcName; 
    	Log.d("initParameter", SAMPLE_CODE_NAME  +":"+ SAMPLE_SERVICE_ID );
    	Log.d("setCallBackName", RESOULT_OBJECT  +"."+ RESOULT_FUNC );
    }

    /**
     * Each start method passes UnityPlayer.currentActivity rather than this, so the SDK screen
     * opens over whichever activity Unity reports as current.
     */
    public void startLoginScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","login");
		JollityActionHelper.startLoginScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}
	public void startLogoutScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","logout");
		JollityActionHelper.startLogoutScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}

	public void startBindAccountScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","bindAccount");
		JollityActionHelper.startBindAccountScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}

	public void startNewsOfTodayScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","newOfToday");
		JollityActionHelper.startNewsOfTodayScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}
	
	
	public void startPromoOfTodayScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","promoOfToday");
		JollityActionHelper.startPromoOfTodayScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}
	
	
	public void startReminderScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","reminder");
		JollityActionHelper.startReminderScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}
	
	
	public void startReservedScreen(boolean isLandscape, boolean isFirstLogin)
	{
	    Log.d("ZalbeToActivity","reserved");
		JollityActionHelper.startReservedScreen(UnityPlayer.currentActivity, SAMPLE_CODE_NAME, SAMPLE_SERVICE_ID, isLandscape, isFirstLogin, jollityActionCallback);
	}
	
    /**
     * It is static so the static callback can reach it without an activity instance. It reads
     * RESOULT_OBJECT and RESOULT_FUNC at the moment of the call.
     */
    static void OnResoult (String result){
		Log.d("OnResoult", RESOULT_OBJECT + "." + RESOULT_FUNC +" : "+result);
		UnityPlayer.UnitySendMessage(RESOULT_OBJECT,RESOULT_FUNC,result);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ZallaVioActivity", "onCreate called!");
    	super.onCreate(savedInstanceState);
        // 防止螢幕自動關閉休眠功能
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     

        // Wraps iabWrapper.HandleActivityResult. Its boolean becomes ret in onActivityResult, so a
        // true return stops the result there.
        IEventNetResult iabResultHandler = new IEventNetResult()
        {
			@Override
			public boolean cbEvent(int requestCode, int result, Intent data) {

				return iabWrapper.HandleActivityResult(requestCode, result, data);
		    }
        };

        // onActivityResult falls back to key 0, so the billing wrapper sees first every activity
        // result that has no callback of its own.
        registerOnActivityResultCBFunc(0, iabResultHandler);
        // Runs on every onCreate, including recreation. The request is skipped when both
        // permissions are already granted.
        requestAppPermissions();
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {
        // The handler registered under requestCode gets the result; codes with none go to key 0.
        IEventNetResult cb = mMapNetResults.containsKey(requestCode) ? mMapNetResults.get(requestCode) : mMapNetResults.get(0);
        // Example: request code 5 has no entry, so it falls back to key 0, the billing handler. If
        // that returns false, JollityActionHelper gets a turn. If that also returns false, the
        // base activity handles the result.
        boolean ret = false;

        // Without a callback, ret stays false and nothing is removed from the map.
        if (cb != null)
        {
            // An exception from the handler is dropped. ret stays false, so the result still flows
            // on to JollityActionHelper and the base class.
            try
            {
                ret = cb.cbEvent(requestCode, resultCode, data);
            }
            catch (Exception ex)
            {
            }

            // Entries under nonzero codes are one-shot: they are removed after their first result,
            // even when the handler threw. Key 0 is kept so the fallback stays available. A
            // nonzero code that fell back to key 0 removes nothing, because it had no entry.
            if (requestCode != 0)
               mMapNetResults.remove(requestCode);
        }

        Log.d("com.ZallaVio.Aurora7.ZallaVioActivity", "onActivityResult called! requestCode: " + Integer.toString(requestCode) + "  ret:" + Boolean.valueOf(ret).toString());
        
        // The short-circuit order matters. JollityActionHelper.onActivityResult runs only when the
        // map handler did not consume the result, and the base class runs only when neither did.
        if (!ret && !JollityActionHelper.onActivityResult(requestCode, resultCode, data, jollityActionCallback))
        	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Replaces any earlier entry under the same code, so registering under 0 replaces the billing
     * fallback set in onCreate. The map is static, so registrations are shared by all instances
     * and survive activity recreation within the process.
     */
    public static void registerOnActivityResultCBFunc(int requestCode, IEventNetResult cbFnc)
    {
       mMapNetResults.put(requestCode, cbFnc);
    }
    
    @Override
    protected void onResume()
    {
        Log.d("com.ZallaVio.Aurora7.ZallaVioActivity", "onResume");
    	super.onResume();
    }

    /**
     * Read from the default locale on each call, so it reflects locale changes. It returns a
     * language code such as "en".
     */
    public String GetLanguage() {
        String lang = Locale.getDefault().getLanguage();
        Log.d("com.ZallaVio.Aurora7.ZallaVioActivity", "GetLanguage: " + lang);
        return lang;
    }
    /**
     * Returns only the default locale's country code, such as "TW", not a full locale tag.
     */
    public String GetLocale() {
        String country = Locale.getDefault().getCountry();
        Log.d("com.ZallaVio.Aurora7.ZallaVioActivity", "GetCountry: " + country);
        return country;
    }


    //读写权限申请
    private void requestAppPermissions() {
        String[] permissions = new String[2];
        permissions[0]= Manifest.permission.READ_EXTERNAL_STORAGE;
        permissions[1]= Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Both storage permissions are requested together, with request code 112, even when only
        // one is missing.
        if (!hasReadPermissions() || !hasWritePermissions())
            ActivityCompat.requestPermissions(this, permissions, 112);
    }
    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
