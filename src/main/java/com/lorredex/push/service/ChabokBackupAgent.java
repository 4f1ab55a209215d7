/*
 * Wraps every backup and restore callback of BackupAgentHelper with debug logging and passes each
 * call on to the superclass. Any exception the superclass throws is caught, printed and logged, so
 * it never reaches the backup framework. onCreate registers no helpers here; it only logs and
 * calls the superclass. When a restore finishes, two named preference files are emptied after the
 * superclass has finished its own restore work.
 */
package com.lorredex.push.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ChabokBackupAgent extends BackupAgentHelper {

	private static final String			LOG_TAG	= ChabokBackupAgent.class.getSimpleName();

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Log.d(LOG_TAG, "onBackup() invoked.");
		try {
			// A failure here is swallowed, so the framework sees a normal return even when backup
			// data was not written.
			super.onBackup(oldState, data, newState);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onBackup() failed.");
		}
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate() invoked.");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() invoked.");
		super.onDestroy();
	}

	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException {
		Log.d(LOG_TAG, "onFullBackup() invoked.");
		try {
			super.onFullBackup(data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onFullBackup() failed.");
		}
	}

	@Override
	public void onQuotaExceeded(long backupDataBytes, long quotaBytes) {
		Log.d(LOG_TAG, "onQuotaExceeded() invoked.");
		// Quota is printed before the data size: quota 1000 and data 1500 log "(1000) Bytes out of
		// (1500) Bytes".
		Log.d(LOG_TAG, "(" + quotaBytes + ") Bytes out of (" + backupDataBytes
				+ ") Bytes");
		try {
			super.onQuotaExceeded(backupDataBytes, quotaBytes);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onQuotaExceeded() failed.");
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		Log.d(LOG_TAG, "onRestore() invoked.");
		Log.d(LOG_TAG, "version ~> " + appVersionCode);
		try {
			super.onRestore(data, appVersionCode, newState);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onRestore() failed.");
		}
	}

	@Override
	public void onRestoreFile(ParcelFileDescriptor data, long size,
			File destination, int type, long mode, long mtime) throws IOException {
		Log.d(LOG_TAG, "onRestoreFile() invoked.");
		// A null destination would throw here, outside the try, so that exception would propagate
		// to the caller.
		Log.d(LOG_TAG, "destination ~> " + destination.getAbsolutePath());
		try {
			super.onRestoreFile(data, size, destination, type, mode, mtime);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onRestoreFile() failed.");
		}
	}

	@Override
	public void onRestoreFinished() {
		Log.d(LOG_TAG, "onRestoreFinished() invoked.");
		try {
			super.onRestoreFinished();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "super.onRestoreFinished() failed.");
		}
		// Clearing runs whether or not the superclass call threw, because that catch does not
		// return.
		Context context = this.getApplicationContext();
		Log.d(LOG_TAG, "doRestore() invoked.");
		Log.d(LOG_TAG, "removeChabokNoBackupPreferences() invoked.");
		// Preferences that must not survive a restore are cleared
		try {
			// clear() drops every key in the file and apply() writes the change asynchronously.
			SharedPreferences.Editor editor1 = context.getSharedPreferences(
					"PREFS1",
					Context.MODE_PRIVATE).edit();
			if (editor1 != null)
				editor1.clear().apply();
			
			SharedPreferences.Editor editor2 = context.getSharedPreferences(
					"PREFS2",
					Context.MODE_PRIVATE).edit();
			if (editor2 != null)
				editor2.clear().apply();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "removeChabokNoBackupPreferences failed!");
		}
	}
}
