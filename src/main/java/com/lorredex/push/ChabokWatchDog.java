/*
 * Declares a broadcast receiver with a className tag; its onReceive returns without reading the
 * context or the intent.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChabokWatchDog extends BroadcastReceiver {
    public static final String className = ChabokWatchDog.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
