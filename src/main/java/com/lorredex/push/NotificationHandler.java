/*
 * Default handler whose hooks approve everything. Apps subclass it to change the activity opened,
 * adjust the builder, or block showing or opening a notification.
 */
package com.lorredex.push;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * The app's say over its notifications: the activity a tap opens, a last look at each
 * notification before it is shown, and a veto over the launch when one is tapped.
 */
public class NotificationHandler {
    private final Class activityClass;

    public NotificationHandler(Class activityClass) {
        this.activityClass = activityClass;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    /** Returns false to show nothing. */
    public boolean prepareNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        return true;
    }

    /** Returns false to open nothing for this tap. */
    public boolean notificationOpened(Bundle extras, ChabokNotificationAction action) {
        return true;
    }
}
