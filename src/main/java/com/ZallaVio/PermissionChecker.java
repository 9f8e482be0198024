/*
 * Holds back the start of the next activity until the storage-write permission in m_permissions is
 * granted. On API levels below 23 it launches at once; otherwise checkPermission either launches
 * or, on the first miss, builds a black full-screen view with an image and shows a tips dialog
 * whose button requests the permission. The grant result either launches the game or opens a
 * follow-up dialog: the first denial offers another request, later ones offer the app's settings
 * page or quitting. Returning from settings triggers a recheck in onResume, and launchGame
 * finishes this activity after starting the target named in its manifest meta-data.
 */
package com.ZallaVio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker extends Activity {
    static final String TAG = "PermissionChecker";
    /**
     * Each entry is checked in checkPermission, and the missing ones are requested as a group.
     */
    static final String[] m_permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    Activity m_activity;
    boolean m_allGranted = false;
    /**
     * Set just before opening the settings screen and cleared in onResume, so only a return from
     * settings triggers a recheck.
     */
    boolean m_isLaunchAndroidPermissionSetting = false;

    RelativeLayout layout;
    ImageView imgView;
    /**
     * Set once the view is being built; checkPermission uses it to choose between building the
     * view and showing the tips dialog.
     */
    boolean m_isHelpImageShow = false;
    /**
     * False until the first denial; it makes that denial offer a fresh request and every later one
     * offer settings or quit.
     */
    boolean m_isCancel = false;

    void initView() {
        Log.d("MainActivity", "initView");

        // getIdentifier returns 0 when no drawable named background exists; the view is still
        // built with that id.
        int resourceId = getResources().getIdentifier("background", "drawable", getPackageName());
        if (resourceId == 0) {
            Log.e("MainActivity", "failed to find splash2 image!");
        }

        layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.setVisibility(View.VISIBLE);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        
        imgView = new ImageView(this);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setImageResource(resourceId);
        imgView.setVisibility(View.VISIBLE);

        // Must be set before checkPermission, otherwise the missing permission would send it back
        // into initView without end.
        m_isHelpImageShow = true;
        // Shows the tips dialog while the view is still being built; the view is attached right
        // after.
        checkPermission();

        layout.addView(imgView, params);
        addContentView(layout, params);
        Log.d("MainActivity", "initView - done!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // checkPermission shows the view only when the permission is missing, so the tips are
        // shown once and the game is launched once.
        Log.d(TAG, "PermissionChecker running...");
        m_activity = this;

        // Below 6. Do not need to check permission dynamically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            launchGame();
        } else {
            checkPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After settings, a grant leads to launchGame; if still missing, m_isHelpImageShow is
        // already true, so the tips dialog appears again.
        if (m_isLaunchAndroidPermissionSetting) {
            m_isLaunchAndroidPermissionSetting = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission();
            }
        }
    }

    /**
     * Called from onCreate, onResume and initView; the first call with missing permissions builds
     * the view, later ones go straight to the tips dialog.
     */
    void checkPermission() {
        List<String> renewList = new ArrayList<String>();
        for (int i = 0; i < m_permissions.length; i++) {
            int hasPermission = ContextCompat.checkSelfPermission(this, m_permissions[i]);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                renewList.add(m_permissions[i]);
            }
        }
        //Empty -> All permission granted
        //Not empty -> Permission denied
        if (renewList.size() != 0) {
            if (!m_isHelpImageShow) {
                initView();
            } else {
                showTips(renewList);
            }
        } else {
            Log.d(TAG, "all permission granted");
            launchGame();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult -> " + requestCode + "\n"
                + "Permission: " + Arrays.toString(permissions) + "->"
                + Arrays.toString(grantResults));

        // An empty grantResults array leaves the loop without iterations, so it counts as all
        // granted and launches the game.
        boolean permissionAllRight = true;
        for (int permission : grantResults) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissionAllRight = false;
                break;
            }
        }

        if (permissionAllRight) {
            launchGame();
        } else {
            Log.d(TAG, "onRequestPermissionsResult -> showPermissionDialog " + m_isCancel);
            // On the first denial m_isCancel is false, so the dialog opens in rationale mode and
            // offers another request; the flag then stays true, so later denials get the
            // settings-or-quit dialog.
            showPermissionDialog(permissions, !m_isCancel);
            m_isCancel = true;
        }
    }

    void launchGame() {
        Log.d(TAG, "launch game");

        try {
            ComponentName componentInfo = this.getComponentName();

            PackageManager pm = this.getPackageManager();
            // The target class comes from this activity's next_intent_uri meta-data entry; any
            // exception on the way, for example from absent meta-data, is only logged and this
            // activity stays open.
            ActivityInfo activityInfo = pm.getActivityInfo(componentInfo, PackageManager.GET_META_DATA);
            Bundle bundle = activityInfo.metaData;
            String nextActivityName = bundle.getString("next_intent_uri");

            Log.d(TAG, "try launch: " + nextActivityName);

            Intent intent = new Intent();
            intent.setClassName(m_activity, nextActivityName);
            // Starts the target as a new task, and finish removes this checker, so Back from the
            // game does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "launchGame failed: " + e.getMessage());
        }
    }

    void launchAndroidPermissionSetting() {
        Log.d(TAG, "launch android permission setting");

        // Set before leaving so onResume knows to recheck on return.
        m_isLaunchAndroidPermissionSetting = true;
        
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the details screen at this app, where the user can grant the
        // permission by hand.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Looks up a resource by name at runtime; an unknown name yields 0, which getString rejects
     * with Resources.NotFoundException.
     */
    int getResId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Not cancelable and ignores touches outside, so the only exits are the button and Back, both
     * of which request the missing permissions with request code 0; the answer arrives in
     * onRequestPermissionsResult.
     */
    void showTips(final List<String> p_renewList) {
        Log.d(TAG, "showTips");

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(m_activity, p_renewList.toArray(new String[0]), 0);
            }
        };

        String msgDenyPermission = getString(getResId("string", "pchecker_permission_deny_title"));
        String msgDenyPermissionDesc = getString(getResId("string", "pchecker_permission_deny_write_external"));
        String confirm = getString(getResId("string", "pchecker_confirm"));
        AlertDialog finalDialog = new AlertDialog.Builder(this).setTitle(msgDenyPermission)
                .setMessage(msgDenyPermissionDesc)
                .setPositiveButton(confirm, confirmListener)
                .setCancelable(false).create();

        finalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {


                Log.d(TAG, "showTips onKey " + keyCode);

                // Acts only on the release of a fresh, uncanceled press, so one Back press makes
                // one request.
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP
                        && event.getRepeatCount() == 0
                        && !event.isCanceled()) {

                    Log.d(TAG, "onKey KEYCODE_BACK 1");

                    ActivityCompat.requestPermissions(m_activity, p_renewList.toArray(new String[0]), 0);
                    return true;
                }
                return false;
            }
        });
        finalDialog.setCanceledOnTouchOutside(false);
        finalDialog.show();
    }


    /**
     * Builds one of two dialogs. Rationale mode re-requests the given permissions from its button
     * or Back and has no negative button; otherwise the positive button opens the app settings,
     * and both the quit button and Back end the process.
     */
    void showPermissionDialog(String[] permissions, boolean shouldShowPermissionRationale) {
        Log.d(TAG, "showPermissionDialog " + shouldShowPermissionRationale);

        Log.d(TAG, "shouldShowPermissionRationale = " + shouldShowPermissionRationale);

        String title = getString(getResId("string", "pchecker_tips_title"));
        Log.d(TAG, "title=" + title);

        String msg = getString(getResId("string", "pchecker_tips_open_settings"));
        Log.d(TAG, "msg=" + msg);

        String posbtn = null;
        String negbtn = "";
        DialogInterface.OnKeyListener cancelListener = null;
        DialogInterface.OnClickListener onClickOK = null;
        DialogInterface.OnClickListener onClickCancel = null;

        if (!shouldShowPermissionRationale) {
            onClickOK =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchAndroidPermissionSetting();
                        }
                    };

            onClickCancel =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    };

            cancelListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK &&
                            event.getAction() == KeyEvent.ACTION_UP
                            && event.getRepeatCount() == 0
                            && !event.isCanceled()) {

                        Log.d(TAG, "onKeyDown KEYCODE_BACK 2");

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        return true;
                    }
                    return false;
                }
            };

            negbtn = m_activity.getString(getResId("string", "pchecker_app_quit"));
            posbtn = m_activity.getString(getResId("string", "pchecker_app_setting"));
            Log.d(TAG, "posbtn=" + posbtn);
            Log.d(TAG, "negbtn=" + negbtn);
        } else {
            title = getString(getResId("string", "pchecker_resetting"));
            onClickOK = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(m_activity, permissions, 0);
                }
            };
            onClickCancel = null;

            cancelListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK &&
                            event.getAction() == KeyEvent.ACTION_UP
                            && event.getRepeatCount() == 0
                            && !event.isCanceled()) {

                        Log.d(TAG, "onKeyDown KEYCODE_BACK 2");

                        ActivityCompat.requestPermissions(m_activity, permissions, 0);
                        return true;
                    }
                    return false;
                }
            };
            msg = m_activity.getString(getResId("string", "pchecker_permission_deny_write_external"));
            posbtn = m_activity.getString(getResId("string", "pchecker_confirm"));
            Log.d(TAG, "posbtn=" + posbtn);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(posbtn, onClickOK);
        // Cancelable, but a plain Back press is handled by cancelListener before it can cancel,
        // and outside touches are disabled below.
        builder.setCancelable(true);
        builder.setOnKeyListener(cancelListener);
        // Reference comparison: negbtn still holds the literal "" only in rationale mode, so only
        // the settings-or-quit dialog gets a negative button.
        if ("" != negbtn) {
            builder.setNegativeButton(negbtn, onClickCancel);
        }
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back on this activity does not close it; it reopens the rationale dialog that
        // re-requests every permission in m_permissions.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Log.d(TAG, "onKeyDown KEYCODE_BACK");
            showPermissionDialog(m_permissions, true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
