/*
 * A broadcast receiver that hands every notification intent to ChabokFirebaseMessaging.
 */
package com.lorredex.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.ChabokFirebaseMessaging;

/**
 * Receives every notification's tap, dismissal and action button.
 */
public class ChabokNotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs on the main thread, as onReceive does, so the handler must not block.
        ChabokFirebaseMessaging.handleClickNotification(context, intent);
    }
}
