/*
 * Walks the launcher activity through its storage check. When write access is already held, it
 * starts ZallaVioActivity and finishes. Otherwise it shows a background image and a dialog whose
 * confirm button requests the permission under code 0. A first denial, or the back key, brings a
 * re-request dialog with only a confirm button. A later denial brings a dialog offering the app's
 * settings or quitting, and resuming after a grant starts the game.
 */
package com.ZallaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.ZallaVio.Aurora7.ZallaVioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Launches the app as Android does, from the manifest's launch intent. */
    static ActivityController<PermissionChecker> launch() {
        // The same intent a launcher would send, taken from the manifest's main entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(PermissionChecker.class, launch).setup();
    }

    static String text(String name) {
        // Resolves the string resource by name at run time, so the tests compare against the app's
        // actual texts.
        return RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName()));
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void assertDialog(String title, String message, String positive) {
        ShadowAlertDialog dialog = shadowOf(latestDialog());
        assertTrue(latestDialog().isShowing());
        assertEquals(text(title), dialog.getTitle().toString());
        assertEquals(text(message), dialog.getMessage().toString());
        assertEquals(text(positive), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    static void click(int button) {
        latestDialog().getButton(button).performClick();
        // Idling the main looper makes any work the click handler posted run before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertGameLaunched(PermissionChecker activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZallaVioActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static void answer(PermissionChecker activity, int grant) {
        // Request code 0 matches the code the checker uses for its own request.
        activity.onRequestPermissionsResult(0, new String[] {WRITE}, new int[] {grant});
    }

    @Test
    public void grantedStorageStartsTheGameAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);

        PermissionChecker activity = launch().get();

        assertGameLaunched(activity);
        // Only one activity is started on the granted path.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedStorageShowsTheBackgroundAndTheTips() {
        PermissionChecker activity = launch().get();

        assertFalse(activity.isFinishing());
        // The root layout is black, and the image view shows the "background" drawable.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.layout.getBackground()).getColor());
        int background = activity.getResources().getIdentifier("background", "drawable", activity.getPackageName());
        assertEquals(background, shadowOf(activity.imgView.getDrawable()).getCreatedFromResId());
        // Only one dialog has been shown when storage is missing at launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertDialog("pchecker_permission_deny_title", "pchecker_permission_deny_write_external", "pchecker_confirm");

        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Confirming the first dialog requests write access under code 0.
        assertEquals(0, request.requestCode);
        assertEquals(WRITE, request.requestedPermissions[0]);
    }

    @Test
    public void firstDenialAsksAgainAndLaterDenialsOfferSettingsOrQuit() {
        PermissionChecker activity = launch().get();

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertDialog("pchecker_resetting", "pchecker_permission_deny_write_external", "pchecker_confirm");
        // The re-request dialog has no visible negative button, and no request is made until its
        // confirm button is clicked.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming requests write access again.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // The second denial switches to the settings dialog, whose negative button quits.
        assertDialog("pchecker_tips_title", "pchecker_tips_open_settings", "pchecker_app_setting");
        assertEquals(text("pchecker_app_quit"), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void settingsOpenTheAppDetailsAndTheReturnChecksAgain() {
        ActivityController<PermissionChecker> controller = launch();
        PermissionChecker activity = controller.get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        answer(activity, PackageManager.PERMISSION_DENIED);

        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system's application-details page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The checker checks again on resume, so a grant made in settings starts the game.
        controller.pause().resume();
        assertGameLaunched(activity);
    }

    @Test
    public void backShowsTheReRequestDialogAndAGrantStartsTheGame() {
        PermissionChecker activity = launch().get();

        // Back does not close the activity; it brings up the re-request dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertDialog("pchecker_resetting", "pchecker_permission_deny_write_external", "pchecker_confirm");

        // A grant delivered while the re-request dialog is showing goes straight to the game.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertGameLaunched(activity);
    }
}
