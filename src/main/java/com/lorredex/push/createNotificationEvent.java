/*
 * A bus event that carries a notification request, the app's handler, and a cancel flag that
 * subscribers can set.
 */
package com.lorredex.push;

import android.content.Intent;

/**
 * Posted on the bus to have the notification that the intent's extras describe shown; a
 * subscriber that runs first may cancel it.
 */
public class createNotificationEvent {
    private final Intent intent;
    private final NotificationHandler handler;
    /**
     * Starts false, so an event nobody cancels allows notifying.
     */
    private boolean canceled;

    public createNotificationEvent(Intent intent, NotificationHandler handler) {
        this.intent = intent;
        this.handler = handler;
    }

    public Intent getIntent() {
        return intent;
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    /**
     * This is always the inverse of isCanceled.
     */
    public boolean canNotify() {
        return !canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancellation is one-way; there is no way to reverse it on the same event.
     */
    public void cancel() {
        canceled = true;
    }
}
