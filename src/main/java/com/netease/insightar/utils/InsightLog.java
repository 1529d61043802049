/*
 * Wraps android.util.Log with a shared prefix, a global on/off switch and a minimum level. Each
 * method compares its own priority with level and logs only when it is at least that level.
 */
package com.netease.insightar.utils;

import android.util.Log;

public class InsightLog {

    private final static String LOG_PREFIX = " -ar- " + "java - ";

    public static final int ASSERT = 7;
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final String TAG = "InsightLog";
    /**
     * Defaults to the lowest priority, so everything logs; setLevel(5) for example silences d and
     * i but keeps w and e.
     */
    private static int level = VERBOSE;
    private static boolean enable = true;

    public static void setLevel(int l) {
        level = l;
    }

    public static void enableLog(boolean enable_log) {
        enable = enable_log;
    }

    public static void d(String tag, String msg) {
        if (!enable) {
            return;
        }
        if (DEBUG >= level) {
            Log.i(tag, LOG_PREFIX + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (!enable) {
            return;
        }
        if (INFO >= level) {
            Log.i(tag, LOG_PREFIX + msg);
        }
    }

    /**
     * Checks only the level, not enable, so errors still log after enableLog(false).
     */
    public static void e(String tag, String msg) {
        if (ERROR >= level) {
            Log.e(tag, LOG_PREFIX + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (!enable) {
            return;
        }
        if (WARN >= level) {
            Log.w(tag, LOG_PREFIX + msg);
        }
    }
}
