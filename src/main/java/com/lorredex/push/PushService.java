/*
 * Android service that drives the push connection through the PushServiceManager singleton.
 * dispatchAction starts it with an action string, onStartCommand maps each action to a manager
 * call, and destroy, low memory and task removal all disconnect. Whether the system should
 * recreate the service is decided on every start by the client's shouldBeSticky.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

public class PushService extends Service {

	private static final String TAG = PushService.class.getName();
	public static void dispatchAction(Context context, final String action) {
		// Nothing is dispatched while the SDK is disabled.
		if (AdpPushClient.isDisabledSdk()) return;

		final Intent intent = new Intent(context, PushService.class);
		intent.setAction(action);
		ChabokLogger.debug(TAG, "PushService action " + action);
		try {
			// Android 8 (API 26) and above restricts starting services from the background, so
			// there the intent is dropped unless the client reports it is in the foreground.
			if (Build.VERSION.SDK_INT >= 26 && !AdpPushClient.get().isForeground()) return;
			context.startService(intent);
		} catch (Exception ex) {
			// Any startService failure is logged with the foreground state and swallowed.
			ChabokLogger.warn(TAG, "Couldn't start service in foreground (" + AdpPushClient.get().isForeground() + ") with action " + action);
			ex.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ChabokLogger.debug(TAG, "Creating Chabok PushService");

		PushServiceManager manager = PushServiceManager.getInstance(this);
		
		// Runs once per service creation, before any onStartCommand.
		manager.initialize();
	}
	
	@Override
	public void onDestroy() {
		ChabokLogger.info(TAG, "destroying push service");
		PushServiceManager.getInstance(this).disconnect();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		ChabokLogger.warn(TAG, "push service low memory...");
		PushServiceManager.getInstance(this).disconnect();
		AdpPushClient.get().dismiss();
		super.onLowMemory();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ChabokLogger.info(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onStartCommand " + flags + ", " + startId);
		PushServiceManager manager = PushServiceManager.getInstance(this);

		// A null intent, which the system passes when recreating a sticky service, or a missing
		// action is handled the same as START.
		if (intent == null || intent.getAction() == null) {
			ChabokLogger.info(TAG, "Start PushService with empty action");
			manager.startConnection();
		} else {
			ChabokLogger.info(TAG, "PushService action " + intent.getAction() + ", foreground:" + AdpPushClient.get().isForeground() + ", screenOn:" + PushServiceManager.isScreenOn());

			switch (intent.getAction()) {
				case "START":
					manager.startConnection();
					break;
				case "RESTART":
					manager.restartConnection();
					break;
				case "KEEP_ALIVE":
					if (PushServiceManager.connection.isConnected()) {
						ChabokLogger.info("com.lorredex.push.CVA", "send keepalive");
						// Sent only while the shared static connection reports connected; the task
						// runs on the thread pool, off the main thread.
						manager.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
					} else {
						ChabokLogger.warn("com.lorredex.push.CVA", "Don't send keepalive, not connected.");
					}
					break;
				case "RECONNECT":
					manager.reconnect();
					break;
				case "DISCONNECT":
					// Pending reconnect and keep-alive are cancelled first, then the connection is
					// dropped if one exists.
					manager.cancelReconnect();
					manager.cancelKeepAlive();

					if (PushServiceManager.connection != null) PushServiceManager.connection.disconnect();
					break;
				case "BackgroundTimeExceeded":
					manager.disconnect();
					break;
				default:
					ChabokLogger.warn(TAG, "Unrecognized action " + intent.getAction());
					break;

			}
		}
		// START_STICKY asks the system to recreate the service after it is killed;
		// START_NOT_STICKY does not.
		if (AdpPushClient.get().shouldBeSticky()) {
			ChabokLogger.debug(TAG, "service is sticky");
			return START_STICKY;
		}
		ChabokLogger.debug(TAG, "service is not sticky");
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ChabokLogger.warn(TAG, "PushService removed: " + rootIntent.getAction() + (rootIntent));
		PushServiceManager.getInstance(this).disconnect();
		AdpPushClient.get().dismiss();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		ChabokLogger.warn(TAG, "push service trim memory " + level);
		super.onTrimMemory(level);
	}

	public static boolean isServiceRunning(Context c) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// Lists running services and matches the class name; on Android 8 and above the system
		// returns only the caller's own services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PushService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
