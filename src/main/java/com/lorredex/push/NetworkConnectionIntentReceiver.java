/*
 * Registers itself for connectivity-change broadcasts when constructed and forwards each
 * broadcast, while holding a partial wake lock, to the listener cast as a
 * PushServiceManager.ConnectivityHandler. The stored context is the one registration used, so
 * unregister() removes the receiver from that same context.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

/**   
 * Listens for changes to Internet connectivity and passes them on to the listener.
 */
public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

	private Context context;
	private ConnectivityListener listener;

	public NetworkConnectionIntentReceiver(Context context, ConnectivityListener listener) {
		this.listener = listener;
		this.context = context;
		// With a null context nothing is registered; the null stays stored and the constructor
		// returns after a warning.
		if (context == null) {
			Log.w(AdpPushClient.TAG, "NetworkConnectionIntentReceiver: Context is null");
			return;
		}
		try {
			context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// unregister() must use the context that registered.
			this.context = context.getApplicationContext();
		} catch (Exception e) {
			e.printStackTrace();
			// If registering on the application context throws, the passed context registers
			// instead and this.context keeps it, matching what unregister() uses.
			try {
				context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void unregister() {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// hold a wake lock while the connectivity change is handled
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU awake while the listener handles the change, and is
		// released once that call returns.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
		wakeLock.acquire();
		((PushServiceManager.ConnectivityHandler) listener).onConnectivityChanged(context, intent);
		wakeLock.release();
	}

}
