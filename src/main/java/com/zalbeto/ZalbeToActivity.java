/*
 * Hosts the Unity player and connects Android activity results, locale queries and Unity messages
 * to the game. onActivityResult looks up the static map of request-code handlers and uses the
 * handler under key 0 as a fallback, which onCreate registers to pass results to iabWrapper.
 * OnResoult sends strings to the Unity object and method held in static fields, which
 * initParameter can overwrite for all later sends. At startup the activity also keeps the screen
 * on and asks for storage permissions if either is missing.
 */
package com.zalbeto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ZallaVio.tools.iabWrapper;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ZalbeToActivity extends MessagingUnityPlayerActivity {
    public interface IEventNetResult {
        public boolean cbEvent(int reqCode, int resCode, Intent data);
    }

    /**
     * Static, so every instance shares one table; key 0 holds the fallback handler, and other keys
     * are used once.
     */
    protected static Map<Integer, IEventNetResult> mMapNetResults = new TreeMap<Integer, IEventNetResult>();

    static String SAMPLE_CODE_NAME= "AURORALEGEND";
    static int SAMPLE_SERVICE_ID = 1010;
    static String RESOULT_OBJECT = "#Daemon";
    static String RESOULT_FUNC = "OnSDKCallback";
    /**
     * Changes the target of every later OnResoult call, not only calls from this instance.
     */
    public void initParameter(String codeName,int serviceId,String objName,String funcName)
    {
        SAMPLE_CODE_NAME=codeName;
        SAMPLE_SERVICE_ID = serviceId;
        RESOULT_OBJECT = objName;
        RESOULT_FUNC = funcName;
        Log.d("initParameter", SAMPLE_CODE_NAME +":"+SAMPLE_SERVICE_ID );

        Log.d("setCallBackName", RESOULT_OBJECT  + "."+RESOULT_FUNC );
    }

    /**
     * Until initParameter runs, the message goes to "#Daemon" with method "OnSDKCallback".
     */
    static void OnResoult(String str)
    {
        Log.d("OnResoult",  RESOULT_OBJECT+ "."+RESOULT_FUNC + " : " + str );
        UnityPlayer.UnitySendMessage(RESOULT_OBJECT, RESOULT_FUNC, str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ZalbeToActivity", "onCreate called!");

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 注册 返回事件
        registerOnActivityResultCBFunc(0, new IEventNetResult()
        {
            @Override
            public boolean cbEvent(int requestCode, int resultCode, Intent data)
            {
                // Because this sits under key 0, it gets every request code that has no handler of
                // its own.
                return iabWrapper.HandleActivityResult(requestCode, resultCode, data);
            }
        });

        requestAppPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The handler registered under requestCode gets the result; codes with none go to the
        // handler under key 0.
        IEventNetResult cbFunc = mMapNetResults.containsKey(requestCode) ? mMapNetResults.get(requestCode) : mMapNetResults.get(0);

        boolean ret = false;
        if(cbFunc != null)
        {
            // An exception from the handler is ignored, so ret stays false and the entry is still
            // removed below.
            try
            {
                ret = cbFunc.cbEvent(requestCode, resultCode, data);
            } catch (Exception e)
            {
            }

            // Key 0 is kept so the fallback stays in place; a handler put under code 5 runs once,
            // and a second result with code 5 then goes to the key 0 handler.
            if (requestCode != 0)
            {
                mMapNetResults.remove(requestCode);
            }
        }

        Log.d("ZalbeToActivity", "onActivityResult called! requestCode: " + Integer.toString(requestCode) + "  ret:" + Boolean.valueOf(ret).toString());
    }

    /**
     * Replaces any handler already stored under the same code; passing 0 replaces the fallback.
     */
    public static void registerOnActivityResultCBFunc(int requestCode, IEventNetResult cbEventNetResult)
    {
        mMapNetResults.put(requestCode, cbEventNetResult);
    }

    @Override
    protected void onResume()
    {
        Log.d("ZalbeToActivity", "onResume");
        super.onResume();
    }

    /**
     * Returns the language code of the default locale, such as "en".
     */
    public  String GetLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        Log.d("ZalbeToActivity", "GetLanguage: "+ language);

        return language;
    }

    /**
     * Returns the country code of the default locale, such as "US", which can be empty.
     */
    public  String GetLocale()
    {
        String country = Locale.getDefault().getCountry();
        Log.d("ZalbeToActivity", "GetCountry: "+ country);

        return country;
    }

    private void requestAppPermissions() {
        if (hasReadPermissions() && hasWritePermissions()) {
            return;
        }

        // Asks for both permissions together, with request code 112, even when only one is
        // missing.
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
    }

    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
