/*
 * Turns an incoming intent's extras into a system notification. onHandleIntent reads title, body,
 * priority and channel from the extras and passes them to sendNotification. sendNotification
 * builds a tap action that opens MainActivity when a user exists and LoginActivity otherwise. On
 * Android O and above it also picks a notification channel, and it posts each notification under a
 * random tag.
 */
package com.dalviro.customerportalapp.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.type.NotificationChannelType;

import java.util.UUID;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GoogleCloudMessageIntentService extends IntentService {

    public static final String TAG = "Intent_Service";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FROM_PUSH_NOTIFICATION = "FromPushNotification";

    public GoogleCloudMessageIntentService() {
        super("GoogleCloudMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            // An intent without extras, such as the bare one BackupWorker sends, posts nothing;
            // missing keys fall back to null text and default priority.
            if(extras!=null && !extras.isEmpty()) {
                sendNotification(
                        extras.getString("title", null),
                        extras.getString("body", null),
                        extras.getInt("priority", NotificationCompat.PRIORITY_DEFAULT),
                        extras.getString("channel", null)
                );
            }
        }
    }

    private void sendNotification(String title, String message, int priority, String channel) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // On Android S and above, FLAG_IMMUTABLE replaces FLAG_UPDATE_CURRENT rather than being
        // combined with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        Intent intent;
        if (User.exists()) {
            intent = new Intent(this, MainActivity.class);
        }
        else {
            intent = new Intent(this, LoginActivity.class);
        }
        // Marks the launch with EXTRA_FROM_PUSH_NOTIFICATION so the opened activity can read it
        // from its intent.
        intent.putExtra(EXTRA_FROM_PUSH_NOTIFICATION, true);
        // The request code keeps the low 28 bits of the current time, so it is non-negative and
        // below 268435456, and pending intents created at different milliseconds get different
        // codes.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int)(System.currentTimeMillis() & 0xfffffffL),
                intent,
                flag);

        // unique tag for each notification, so notifications don't replace each other
        String tag = UUID.randomUUID().toString();

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification Channel is required for Android O and above
            NotificationManager notificationChannelManager = getSystemService(NotificationManager.class);

            // check if FCM channel id matches an available notification channel id
            NotificationChannel notificationChannel = notificationChannelManager.getNotificationChannel(channel);

            // The channel id from the extras is tried first; an id with no registered channel
            // falls back to the channel named after NotificationChannelType.DEFAULT.
            if (notificationChannel == null) {
                // otherwise fall back to the default channel
                String defaultChannelId = NotificationChannelType.DEFAULT.name();
                notificationChannel = notificationChannelManager.getNotificationChannel(defaultChannelId);
            }

            notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
        }
        else {
            // Below O no channel is needed, so the builder without a channel id is used.
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder
                .setSmallIcon(R.drawable.site_logo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentTitle(title)
                .setPriority(priority)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        // The id is the channel string's hash, or 0 without a channel; together with the UUID tag,
        // each notify call gets its own slot.
        notificationManager.notify(tag, channel!=null ? channel.hashCode() : 0, notificationBuilder.build());
    }


}
