/*
 * Describes notification channels by pairing string resource ids for a name and a description with
 * a NotificationManager importance level. getDisplayName and getDescription resolve those ids
 * through the given Context, so that Context must be able to load the app's resources. The raw id
 * getters let callers defer that lookup.
 */
package com.dalviro.customerportalapp.model.type;

import android.app.NotificationManager;
import android.content.Context;

import com.dalviro.customerportalapp.R;

public enum NotificationChannelType {
    DEFAULT(R.string.default_channel_name, R.string.default_channel_description, NotificationManager.IMPORTANCE_DEFAULT),
    /**
     * OUTAGE uses IMPORTANCE_HIGH, while DEFAULT uses IMPORTANCE_DEFAULT, so the outage channel is
     * the higher-importance one.
     */
    OUTAGE(R.string.outage_channel_name, R.string.outage_channel_description, NotificationManager.IMPORTANCE_HIGH);

    private final int nameResId;
    private final int descriptionResId;
    /**
     * Holds one of NotificationManager's IMPORTANCE_ constants, which getImportance returns
     * unchanged.
     */
    private final int importance;

    NotificationChannelType(int nameResId, int descriptionResId, int importance) {
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.importance = importance;
    }

    public String getDisplayName(Context context) {
        return context.getString(nameResId);
    }

    public String getDescription(Context context) {
        return context.getString(descriptionResId);
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getImportance() {
        return importance;
    }
}
