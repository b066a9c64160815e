/*
 * Checks the push service and the way WorkManager wakes it. push starts the service with a push's
 * extras and returns the one notification it posts. opens reads which activity a tap on that
 * notification would start. The first test compares a push before and after sign-in. The second
 * creates BackupWorker through the default worker factory and looks for the service among the
 * started services.
 */
package com.dalviro.customerportalapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends PortalTestCase {

    /** J27: a push on the outage channel opens login while signed out, and the main screen once signed in. */
    @Test
    public void postsOnItsChannelAndOpensTheRightScreen() {
        Notification outage = push("Power outage", "Crews are on the way", "OUTAGE");
        // The outage channel is kept as sent, while the billing channel below ends up on DEFAULT.
        assertEquals("OUTAGE", outage.getChannelId());
        assertEquals("Power outage", outage.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crews are on the way", outage.extras.getString(Notification.EXTRA_TEXT));
        // While signed out, the tap leads to login; after signIn, the same kind of push opens the
        // main screen.
        assertEquals(LoginActivity.class.getName(), opens(outage));

        signIn("sam@example.com", "Password1");
        Notification other = push("Bill ready", "Your December bill is ready", "BILLING");
        assertEquals("DEFAULT", other.getChannelId());
        assertEquals(MainActivity.class.getName(), opens(other));
    }

    /** J27: BackupWorker, made by WorkManager's factory, starts the push service. */
    @Test
    public void backupWorkerStartsThePushService() {
        Application app = RuntimeEnvironment.getApplication();
        WorkerFactory factory = WorkerFactory.getDefaultWorkerFactory();
        // The parameters are empty input data, no tags, run attempt 0 and an inline executor.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, factory, null, null);
        // The worker is only created and never run, so this test passes only if creating it starts
        // the service.
        factory.createWorkerWithDefaultFallback(app, BackupWorker.class.getName(), params);
        // Requests of earlier tests may still start TimeoutService here, so the list is searched.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(started ->
                started.getComponent().getClassName().equals(GoogleCloudMessageIntentService.class.getName())));
    }

    /** Starts the service with the extras a push carries and returns the notification it posts. */
    static Notification push(String title, String body, String channel) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GoogleCloudMessageIntentService.class).putExtra("title", title)
                .putExtra("body", body).putExtra("priority", NotificationCompat.PRIORITY_HIGH).putExtra("channel", channel);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Earlier notifications are cancelled first, so a count of one means this push's
        // notification.
        manager.cancelAll();
        Robolectric.buildService(GoogleCloudMessageIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    static String opens(Notification notification) {
        // The saved intent inside the content intent names the activity the tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
