package com.dalviro.customerportalapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.dalviro.customerportalapp.model.type.NotificationChannelType;

/**
 * Holds the process-wide Application instance and creates the notification channels, whose ids
 * are the NotificationChannelType names that notifications are posted to.
 */
public class CustomerPortalApp extends Application {

    /**
     * Assigned in onCreate. Application.onCreate runs before any activity is created, so
     * activities can read it without a null check.
     */
    private static CustomerPortalApp instance;

    /**
     * Null until onCreate has run.
     */
    public static CustomerPortalApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Channels exist from Android O on; creating an existing channel only updates its name and
        // description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (NotificationChannelType type : NotificationChannelType.values()) {
                // The channel id is the enum constant's name, so renaming a constant creates a new
                // channel and leaves the old one on the device.
                NotificationChannel channel = new NotificationChannel(type.name(),
                        type.getDisplayName(this), type.getImportance());
                channel.setDescription(type.getDescription(this));
                manager.createNotificationChannel(channel);
            }
        }
    }
}
