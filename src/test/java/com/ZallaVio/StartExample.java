/*
 * Runs the whole app once under Robolectric and prints a trace instead of asserting. The checker
 * starts from the manifest's launch intent, and once storage is granted it hands its next intent
 * to ZallaVioActivity. That game activity then hosts each plug-in in turn: SDK login, locale
 * queries, PermissionCheck, iabWrapper with a billing service installed, Sender with its job run
 * by SenderTest.runJob, and HandsomeBoy on a temporary APK. show prints each step with only the
 * messages that arrived since the step before.
 */
package com.ZallaVio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ZallaVio.Aurora7.ZallaVioActivity;
import com.ZallaVio.ExtendUtils.PermissionCheck;
import com.ZallaVio.UnityPlugin.LocalPushNotification.Sender;
import com.ZallaVio.UnityPlugin.LocalPushNotification.SenderTest;
import com.ZallaVio.tools.iabWrapper;
import com.ZallaVio.tools.iabWrapperTest;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The start, run by the README's command: Android (Robolectric) launches the app from its manifest,
 * the user grants storage, and Unity's scripts call each plug-in class once on the game activity.
 * Every message sent to Unity and each returned value is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Count of messages already printed; show starts printing from this index.
     */
    int shown = 0;

    void show(String call, Object returned) {
        System.out.println(call + (returned == null ? "" : " -> " + returned));
        for (String message : UnityMessages.sent().subList(shown, UnityMessages.sent().size())) {
            System.out.println("    UnitySendMessage " + message);
        }
        // Everything up to here has been printed, so the next show starts after it.
        shown = UnityMessages.sent().size();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PermissionChecker checker = Robolectric.buildActivity(PermissionChecker.class, launch).setup().get();
        show("Android launches " + launch.getComponent().getClassName(), null);

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions are granted on the application first, so later checks, such as OnCheck
        // on write access, find them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Only write access is reported back, under the checker's request code 0, and that makes
        // the checker start the game.
        checker.onRequestPermissionsResult(0, new String[] {storage[1]}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(checker).getNextStartedActivity();
        // The game is built from the intent the checker started, as Android would deliver it.
        ZallaVioActivity game = Robolectric.buildActivity(ZallaVioActivity.class, next).setup().get();
        show("the user grants storage; PermissionChecker starts " + next.getComponent().getClassName(), null);

        // Replies from the SDK screens now go to "Daemon.OnSDKCallback".
        game.initParameter("GAME", 7, "Daemon", "OnSDKCallback");
        game.startLoginScreen(true, true);
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // The login screen's OK result carries "login ok", which the activity forwards to Unity.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("result", "login ok"));
        show("ZallaVioActivity.startLoginScreen opens " + screen.intent.getAction() + ", which returns \"login ok\"", null);
        show("ZallaVioActivity.GetLanguage()", game.GetLanguage());
        show("ZallaVioActivity.GetLocale()", game.GetLocale());

        PermissionCheck check = new PermissionCheck();
        check.SetRequestCallBack("Daemon", "OnPermission");
        check.OnCheck(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera is not granted, so OnCall requests it and replies false.
        check.OnCall(Manifest.permission.CAMERA);
        check.OnCheckapk(app.getPackageName());
        show("PermissionCheck: SetRequestCallBack, OnCheck(storage), OnCall(camera), OnCheckapk(this app)", null);

        // Without the billing service, iabWrapper's setup sends no reply and logs a failure
        // instead.
        iabWrapperTest.installBillingService();
        iabWrapper shop = new iabWrapper("public-key", "Shop");
        shop.queryInventory();
        shop.queryProducts("gem.small,gem.large");
        // Waits for three new messages: the setup reply, the inventory reply and one product
        // reply, since two distinct ids fit in one batch of five.
        iabWrapperTest.awaitMessages(shown + 3);
        shop.purchase("gem.small", "1001", "payload");
        ShadowActivity.IntentForResult buy = shadowOf(game).getNextStartedActivityForResult();
        // A null result from the store's screen is answered as an unpaid purchase.
        shadowOf(game).receiveResult(buy.intent, Activity.RESULT_OK, null);
        shop.consume("gem.small", "{'productId':'gem.small'}", "signature");
        show("iabWrapper: setup, queryInventory, queryProducts, purchase (the store's screen returns), consume", null);

        Sender sender = new Sender();
        sender.SetText("Your energy is full");
        // 60 seconds, though the job is run at once below instead of waiting.
        sender.SetTimer(60);
        sender.Send(1);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Runs job 1 immediately so its notification can be read back.
        SenderTest.runJob(jobs.getPendingJob(1));
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        show("Sender.Send(1) in 60 s; the job runs and posts", posted.extras.getString(Notification.EXTRA_TEXT));

        // A temporary file holding the four expected entries, deleted when the JVM exits.
        File apk = HandsomeBoyTest.apk(File.createTempFile("base", ".apk"), HandsomeBoyTest.PARTS);
        apk.deleteOnExit();
        HandsomeBoyTest.install(apk);
        show("HandsomeBoy.GetSum()", HandsomeBoy.GetSum());
    }
}
