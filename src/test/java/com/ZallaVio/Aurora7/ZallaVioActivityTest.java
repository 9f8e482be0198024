/*
 * Checks the game activity under Robolectric: what onCreate sets up, how results from the SDK
 * screens it opens reach Unity as messages, how result handlers registered by request code are
 * consulted, and how language and country are read. Each screen test goes through openAndReturn,
 * which captures the screen's intent from UnityPlayer.currentActivity and feeds it an OK result.
 * The assertions then read only that intent's extras and the messages recorded by UnityMessages.
 * The screen test changes the reply parameters with initParameter and puts them back in a finally
 * block, so other tests keep replying to "#Daemon.OnSDKCallback".
 */
package com.ZallaVio.Aurora7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZallaVioActivityTest {
    /**
     * Both storage permissions, in the order the activity is expected to request them; the
     * request's array is compared as a list, so order matters.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens a screen as Unity's scripts do and returns it as the screen would, with that result. */
    static Intent openAndReturn(Runnable open, String result) {
        // If open starts nothing for result, getNextStartedActivityForResult returns null and the
        // next line throws.
        ShadowActivity host = shadowOf(UnityPlayer.currentActivity);
        open.run();
        Intent screen = host.getNextStartedActivityForResult().intent;
        // The result goes back under the screen's own intent, so the activity's onActivityResult
        // gets the request code that screen was started with.
        host.receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("result", result));
        return screen;
    }

    @Test
    public void onCreateKeepsScreenOnRegistersBillingAndAsksForStorage() {
        ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Once onCreate has run, a handler is already registered under request code 0.
        assertTrue(ZallaVioActivity.mMapNetResults.containsKey(0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 112 is the activity's request code for storage; the iabWrapper tests also rely on it.
        assertEquals(112, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void onCreateAsksNothingWhenStorageIsGranted() {
        // Granting on the application before setup means both permissions are already held when
        // onCreate checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void screenResultsReachUnity() {
        final ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);
        try {
            openAndReturn(() -> activity.startLoginScreen(true, true), "default");
            // Before initParameter, replies go to "#Daemon.OnSDKCallback", written as
            // "object.function: result".
            assertEquals(Arrays.asList("#Daemon.OnSDKCallback: default"), UnityMessages.sent());

            activity.initParameter("GAME", 7, "Obj", "Func");
            List<Runnable> screens = Arrays.asList(
                    () -> activity.startLoginScreen(true, false),
                    () -> activity.startLogoutScreen(true, false),
                    () -> activity.startBindAccountScreen(true, false),
                    () -> activity.startNewsOfTodayScreen(true, false),
                    () -> activity.startPromoOfTodayScreen(true, false),
                    () -> activity.startReminderScreen(true, false),
                    () -> activity.startReservedScreen(false, true));
            for (int i = 0; i < screens.size(); i++) {
                // For i = 2 the screen returns "result 2", and the expected message is entry 3,
                // because entry 0 is the reply from the default-parameter login above.
                Intent screen = openAndReturn(screens.get(i), "result " + i);
                assertEquals("GAME", screen.getStringExtra("codeName"));
                assertEquals(7, screen.getIntExtra("serviceId", 0));
                assertEquals("Obj.Func: result " + i, UnityMessages.sent().get(i + 1));
            }
        } finally {
            // Restores parameters whose object and function match the default reply target seen at
            // the start.
            activity.initParameter("AURORALEGEND", 1010, "#Daemon", "OnSDKCallback");
        }
    }

    @Test
    public void billingHandlerThatTakesTheResultStopsTheChain() {
        final ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);
        // This handler answers true for any result, which counts as taking it.
        ZallaVioActivity.registerOnActivityResultCBFunc(0, (requestCode, resultCode, data) -> true);

        openAndReturn(() -> activity.startLoginScreen(true, true), "taken");

        // The code-0 handler took the login screen's result, so the screen's reply is never sent.
        assertTrue(UnityMessages.sent().isEmpty());
    }

    @Test
    public void billingHandlerThatThrowsDoesNotStopTheChain() {
        final ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);
        // A handler that throws is passed over, and the result still produces the screen's reply.
        ZallaVioActivity.registerOnActivityResultCBFunc(0, (requestCode, resultCode, data) -> {
            throw new IllegalStateException("billing failed");
        });

        openAndReturn(() -> activity.startLoginScreen(true, true), "passed on");

        assertEquals(Arrays.asList("#Daemon.OnSDKCallback: passed on"), UnityMessages.sent());
    }

    @Test
    public void handlerUnderItsOwnRequestCodeGetsOneResultAndIsDropped() {
        ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);
        int[] handled = {0};
        // The lambda counts its calls, and the pre-increment makes it return true, so the result
        // counts as taken.
        ZallaVioActivity.registerOnActivityResultCBFunc(5, (requestCode, resultCode, data) -> ++handled[0] > 0);
        // Starting under code 5 ties the returned result to the handler registered for 5.
        activity.startActivityForResult(new Intent("other"), 5);

        shadowOf(activity).receiveResult(new Intent("other"), Activity.RESULT_OK, null);

        assertEquals(1, handled[0]);
        // After one result the code-5 handler is gone, while the code-0 handler stays registered.
        assertFalse(ZallaVioActivity.mMapNetResults.containsKey(5));
        assertTrue(ZallaVioActivity.mMapNetResults.containsKey(0));
    }

    @Test
    public void languageAndCountryComeFromTheDefaultLocale() {
        ZallaVioActivity activity = Robolectric.setupActivity(ZallaVioActivity.class);
        Locale saved = Locale.getDefault();
        try {
            // "zh_TW" gives language "zh" and country "TW".
            Locale.setDefault(new Locale("zh", "TW"));
            assertEquals("zh", activity.GetLanguage());
            assertEquals("TW", activity.GetLocale());
            // A locale with no country makes GetLocale return the empty string.
            Locale.setDefault(new Locale("fr"));
            assertEquals("", activity.GetLocale());
        } finally {
            // The default locale is JVM-wide, so it is put back for later tests.
            Locale.setDefault(saved);
        }
    }
}
