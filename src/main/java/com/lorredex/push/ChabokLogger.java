/*
 * Level-filtered logging to logcat and to a file kept per process. Each method compares its own
 * Log priority with level.androidLogLevel, writes to logcat, then appends a line through
 * writeToFile. The external storage state is read once when the class loads, so later mount
 * changes are not seen.
 */
package com.lorredex.push;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChabokLogger {

	private static final String processId = String.valueOf(android.os.Process.myPid());
    /**
     * The file name is the package name plus the pid, so each process writes to its own file.
     */
    private static String logFileName = AdpPushClient.packageName+"_"+processId;

	/**
	 * A message passes only when its priority is at least androidLogLevel. For example, with
	 * Log.WARN (5) as the threshold, info (4) and debug (3) calls are dropped, while warn and
	 * error calls pass.
	 */
	public static LogLevel level = LogLevel.INFO;
	
	static String storagestate = Environment.getExternalStorageState();

	public static final String className = ChabokLogger.class.getName();

	public static void info(String className, String message) {
		if (level.androidLogLevel <= Log.INFO) {
			Log.i(className, message);

            writeToFile(className, "(CHABOK): " + message);
		}
	}

	public static void debug(String className, String message) {
		if (level.androidLogLevel <= Log.DEBUG) {
            Log.d(className, "(CHABOK): " + message);

            writeToFile(className, "(CHABOK): " + message);
		}
	}

	public static void logException(String className, String message,
			Throwable t) {
		if (level.androidLogLevel <= Log.ERROR) {
			Log.e(className, "(CHABOK): " + message, t);

            // The file line keeps only the message; the throwable goes to logcat alone.
            writeToFile(className, "ERROR " + message);
		}
	}

	public static void error(String className, String message) {
		if (level.androidLogLevel <= Log.ERROR) {
			Log.e(className, "(CHABOK): " + message);

            writeToFile(className,"ERROR "+  message);
		}
	}

	public static void warn(String className, String message) {
		if (level.androidLogLevel <= Log.WARN) {
            Log.w(className, "(CHABOK): " + message);

            writeToFile(className,  message);
		}
	}

	public static void verbose(String className, String message) {
		if (level.androidLogLevel <= Log.VERBOSE) {
            Log.v(className,  message);

            writeToFile(className,  "(CHABOK): " + message);
		}
	}

	public static void writeToFile(String className, String message) {
		if (Environment.MEDIA_MOUNTED.equals(storagestate) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storagestate)) {
		}

        // The log stays in the app's private files; other apps can read shared storage.
        Context context = AdpPushClient.getContext();
        if (context == null) {
            return;
        }
        File logDir = new File(context.getFilesDir() + "/.adp");

        // Writing depends on the external storage state read at class load, even though the file
        // lives under the app's files directory. Read-only media skips the write.
        if (Environment.MEDIA_MOUNTED.equals(storagestate)) {
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            File file = new File(logDir, logFileName + ".log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }

            try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
                // Each entry ends with "\r\n" and then newLine, so a blank line separates entries.
                buf.write(SimpleDateFormat.getDateTimeInstance().format(new Date()) + " [" + className + "]: " + message + "\r\n");
                buf.newLine();
                buf.flush();
            } catch (Exception e) {
            }
        }
	}
}
