/*
 * Checks that ChabokLogger writes only messages at or above its static level, and that its log
 * file goes under the app's own files directory. Both tests change the logger's static level and
 * storagestate, and restoreLevel puts them back after each test.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class ChabokLoggerTest extends PushTestBase {
    /**
     * Read when JUnit builds the instance for each test, so it holds the value from before that
     * test ran.
     */
    private final LogLevel saved = ChabokLogger.level;

    private final String savedStorage = ChabokLogger.storagestate;

    @After
    public void restoreLevel() {
        ChabokLogger.level = saved;
        ChabokLogger.storagestate = savedStorage;
    }

    private static List<Integer> logAllAt(LogLevel level) {
        // Cleared first, so only this call's lines are counted.
        ShadowLog.clear();
        ChabokLogger.level = level;
        ChabokLogger.verbose("LVL", "v");
        ChabokLogger.debug("LVL", "d");
        ChabokLogger.info("LVL", "i");
        ChabokLogger.warn("LVL", "w");
        ChabokLogger.error("LVL", "e");
        ChabokLogger.logException("LVL", "x", new RuntimeException());
        return ShadowLog.getLogsForTag("LVL").stream().map(item -> item.type).collect(Collectors.toList());
    }

    @Test
    public void logsOnlyMessagesAtOrAboveTheLevel() {
        // logException logs at ERROR, so every list that keeps errors ends with two.
        assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), logAllAt(LogLevel.VERBOSE));
        assertEquals(List.of(Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), logAllAt(LogLevel.INFO));
        assertEquals(List.of(Log.ERROR, Log.ERROR), logAllAt(LogLevel.ERROR));
        // NOTHING sits above ERROR and silences every call.
        assertEquals(List.of(), logAllAt(LogLevel.NOTHING));
    }

    @Test
    public void logFileIsKeptInTheAppsPrivateFiles() throws Exception {
        // Marks storage as mounted, so the info line is also written to a file.
        ChabokLogger.storagestate = Environment.MEDIA_MOUNTED;
        ChabokLogger.level = LogLevel.INFO;
        ChabokLogger.info("LVL", "token abc");

        File[] logs = new File(app.getFilesDir(), ".adp").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("[LVL]: (CHABOK): token abc"));
        // The line is not written under external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".adp").exists());
    }
}
