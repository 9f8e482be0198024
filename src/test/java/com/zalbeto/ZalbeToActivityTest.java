/*
 * Drives ZalbeToActivity through Robolectric to check three things: what it does on creation, how
 * activity results reach registered handlers, and how results and the locale are reported to
 * Unity. Messages to Unity are read back from the log lines that the UnityPlayer stub writes,
 * through UnityMessages.sent(). Billing runs against the IabHelper stub, so every purchase comes
 * back failed. Some of the checked values live in static fields of ZalbeToActivity, such as
 * mMapNetResults and the target that initParameter sets, so a test that changes them sets them
 * back.
 */
package com.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.ZallaVio.tools.iabWrapper;
import com.ZallaVio.tools.iabWrapperTest;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZalbeToActivityTest {
    @Test
    public void onCreateKeepsScreenOnRegistersBillingAndAsksForStorageWhenMissing() {
        ZalbeToActivity activity = Robolectric.setupActivity(ZalbeToActivity.class);

        // This is a bit test, because the window can carry other flags as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Once onCreate has run, a result handler is already registered under request code 0.
        assertTrue(ZalbeToActivity.mMapNetResults.containsKey(0));
        // Storage permission is not granted yet, so creating the activity requests it under
        // request code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both storage permissions held, a fresh activity requests nothing, so the last
        // requested permission stays null.
        assertNull(shadowOf(Robolectric.setupActivity(ZalbeToActivity.class)).getLastRequestedPermission());
    }

    @Test
    public void activityResultsReachTheBillingWrapper() {
        iabWrapperTest.installBillingService();
        ZalbeToActivity activity = Robolectric.setupActivity(ZalbeToActivity.class);
        iabWrapper wrapper = new iabWrapper("public-key", "Shop");

        wrapper.purchase("gem.pack", "1001", "payload");
        // The stub starts the buy screen for a result, and feeding RESULT_OK back runs the
        // activity's onActivityResult. The stub's handleActivityResult then reports a failed
        // purchase whatever the result code.
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, null);

        // Index 1 is checked because another message is logged first in this flow. The failure
        // reaches the Shop object given to the wrapper, with code 2 and ret false.
        assertTrue(UnityMessages.sent().get(1).startsWith("Shop.jcbOnIabPurchaseFinished: {\"code\":2,\"ret\":false,"));

        int[] handled = {0};
        // The lambda counts each call and always returns true, since the count is above zero after
        // the increment.
        ZalbeToActivity.registerOnActivityResultCBFunc(5, (requestCode, resultCode, data) -> ++handled[0] > 0);
        activity.startActivityForResult(new Intent("other"), 5);
        // Robolectric matches the result to the earlier request by its intent, so it is delivered
        // under request code 5.
        shadowOf(activity).receiveResult(new Intent("other"), Activity.RESULT_OK, null);
        assertEquals(1, handled[0]);
        // Once the handler for code 5 has handled its result, its entry is gone from the map.
        assertFalse(ZalbeToActivity.mMapNetResults.containsKey(5));
    }

    @Test
    public void initParameterRedirectsResultsAndLocaleIsAnswered() {
        ZalbeToActivity activity = Robolectric.setupActivity(ZalbeToActivity.class);
        Locale saved = Locale.getDefault();
        try {
            // initParameter points OnResoult at Obj.Func, so the static call delivers "done"
            // there.
            activity.initParameter("GAME", 7, "Obj", "Func");
            ZalbeToActivity.OnResoult("done");
            assertEquals("Obj.Func: done", UnityMessages.sent().get(0));

            // Locale.setDefault changes the default for the whole JVM, which is why the old one is
            // saved and restored.
            Locale.setDefault(new Locale("en", "US"));
            assertEquals("en", activity.GetLanguage());
            assertEquals("US", activity.GetLocale());
        } finally {
            // These settings outlive the activity, so they are set back here to keep later tests
            // from sending to Obj.Func.
            activity.initParameter("AURORALEGEND", 1010, "#Daemon", "OnSDKCallback");
            Locale.setDefault(saved);
        }
    }
}
