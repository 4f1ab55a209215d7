/*
 * Maps each level to an Android log priority, so filtering by level becomes a comparison of
 * integers.
 */
package com.lorredex.push;

import android.util.Log;

/**
 * How much ChabokLogger writes: a message is logged when its Android priority is at least
 * androidLogLevel.
 */
public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    /**
     * This is one above ASSERT, Android's highest priority, so no message's priority reaches it
     * and nothing is logged.
     */
    NOTHING(Log.ASSERT + 1);

    public final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
