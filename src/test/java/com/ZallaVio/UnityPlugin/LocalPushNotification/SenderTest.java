/*
 * Covers local push notifications. Sender schedules JobScheduler jobs carrying "Id" and "Text"
 * extras, and JobSchedulerService posts one notification per job plus a group summary. Service
 * listens for the PushAction broadcast, schedules its own restart through AlarmManager when its
 * task is removed, and stops listening once destroyed. Jobs are run by hand through runJob, and
 * posted notifications are read back by id from the shadow NotificationManager.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ZallaVio.Aurora7.ZallaVioActivity;
import com.ZallaVio.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {
    ZallaVioActivity host;
    Context app = RuntimeEnvironment.getApplication();

    /** The host's part: the job scheduler runs a pending job on JobSchedulerService. */
    public static boolean runJob(JobInfo job) throws Exception {
        JobParameters params = null;
        // Picks the public JobParameters constructor with 13 parameters and fills in only the job
        // id and extras; if no constructor has 13, params stays null.
        for (Constructor<?> made : JobParameters.class.getConstructors()) {
            if (made.getParameterCount() == 13) {
                params = (JobParameters) made.newInstance(null, null, job.getId(), job.getExtras(), null, null, 0,
                        false, false, false, null, null, null);
            }
        }
        // A new service is set up for each run; a false return from onStartJob means the job's
        // work finished inside the call.
        return Robolectric.setupService(JobSchedulerService.class).onStartJob(params);
    }

    static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    static Notification posted(int id) {
        // getNotification returns null when nothing was posted under that id.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Before
    public void startHost() {
        // Each test is a new process for Sender, whose first instance starts the service.
        ReflectionHelpers.setStaticField(Sender.class, "mIsInitial", false);
        // Set up after the reset, so the first Sender starts the service through this activity.
        host = Robolectric.setupActivity(ZallaVioActivity.class);
    }

    @Test
    public void firstSenderStartsTheJobService() {
        new Sender();
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(JobSchedulerService.class.getName(), started.getComponent().getClassName());

        // The static flag is now set, so a second Sender starts nothing.
        new Sender();
        assertNull(shadowOf(host).getNextStartedService());
    }

    @Test
    public void sendSchedulesReplacesAndCancelsJobs() throws Exception {
        Sender sender = new Sender();
        sender.SetText("Energy is full");
        // SetTimer takes seconds: 3600 gives a minimum latency of 3,600,000 ms.
        sender.SetTimer(3600);
        sender.Send(7);

        JobInfo job = scheduler().getPendingJob(7);
        assertEquals(3600 * 1000L, job.getMinLatencyMillis());
        assertEquals(7, job.getExtras().getInt("Id"));
        assertEquals("Energy is full", job.getExtras().getString("Text"));
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());

        sender.SetText("Come back");
        // Sending again under id 7 replaces that job, so ids 7 and 8 leave two pending jobs, with
        // 7 holding the new text.
        sender.Send(7);
        sender.Send(8);
        assertEquals(2, scheduler().getAllPendingJobs().size());
        assertEquals("Come back", scheduler().getPendingJob(7).getExtras().getString("Text"));

        // Cancel removes one job by id, and CancelAll removes every pending job.
        sender.Cancel(7);
        assertNull(scheduler().getPendingJob(7));
        sender.CancelAll();
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void jobPostsTheNotificationAndItsGroupSummary() throws Exception {
        Sender sender = new Sender();
        sender.SetText("Energy is full");
        // There is no SetTimer call here; runJob runs the job at once.
        sender.Send(7);

        // false from onStartJob means the notification was posted before the call returned.
        assertFalse(runJob(scheduler().getPendingJob(7)));

        Notification notification = posted(7);
        assertEquals("Energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        // Expects title "Game", auto-cancel, the package name as group and
        // "com.ZallaVio.UnityPlugin" as channel.
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(app.getPackageName(), notification.getGroup());
        assertEquals("com.ZallaVio.UnityPlugin", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens PermissionChecker, the launcher activity.
        assertEquals(PermissionChecker.class.getName(), tap.getComponent().getClassName());

        sender.Send(8);
        runJob(scheduler().getPendingJob(8));
        // Posting id 8 leaves the first notification's tap intent uncanceled.
        assertFalse(shadowOf(notification.contentIntent).isCanceled());

        // The group summary is posted under id -1 with the group-summary flag.
        Notification summary = posted(-1);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(app.getPackageName(), summary.getGroup());
        assertEquals("com.ZallaVio.UnityPlugin", summary.getChannelId());
    }

    @Test
    public void serviceReceivesPushActionsRestartsItselfAndUnregisters() {
        // create then startCommand gives a running service whose receiver is registered.
        ServiceController<Service> service = Robolectric.buildService(Service.class).create().startCommand(0, 1);

        app.sendBroadcast(new Intent(Define.PushAction(app)).putExtra("Text", "Gift arrived").putExtra("Id", 3));
        // Broadcasts are delivered on the main looper, so the looper is idled before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gift arrived", posted(3).extras.getString(Notification.EXTRA_TEXT));
        // The action is the package prefix followed by the app's package name, so each app gets
        // its own action.
        assertEquals("com.ZallaVio.UnityPlugin.LocalPushNotification" + app.getPackageName(), Define.PushAction(app));

        // Robolectric's clock does not advance on its own, so the alarm time is exactly now plus
        // 1000 ms.
        long now = SystemClock.elapsedRealtime();
        service.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(now + 1000, alarm.getTriggerAtMs());
        // The alarm's pending intent starts Service again.
        assertEquals(Service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        service.destroy();
        app.sendBroadcast(new Intent(Define.PushAction(app)).putExtra("Text", "Late").putExtra("Id", 4));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy no receiver handles the action, so id 4 is never posted.
        assertNull(posted(4));
    }
}
