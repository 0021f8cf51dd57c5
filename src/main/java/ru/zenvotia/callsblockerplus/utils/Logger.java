/*
 * The five level methods all go through log. It builds one text from the message and an optional
 * stack trace, writes it to logcat, and also writes it to FileLog while the debugLog switch is on.
 * That switch is the only shared state.
 */
package ru.zenvotia.callsblockerplus.utils;

import android.util.Log;

import ru.zenvotia.callsblockerplus.FileLog;

/**
 * The app's log: every message goes to logcat under one tag. While debugLog(true) is in force,
 * each message is also appended to the file log, if FileLog has one open.
 */
public class Logger {

    private static final String TAG = "CallsBlockerPlus";

    /**
     * volatile, so a switch made on one thread is seen by logging on every other thread.
     */
    private static volatile boolean debugLog = false;

    private Logger() {
    }

    /** Turns the copy of every message to the file log on or off. */
    public static void debugLog(boolean enabled) {
        debugLog = enabled;
    }

    public static void v(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(Log.ERROR, msg, tr);
    }

    private static void log(int priority, String msg, Throwable tr) {
        // Callers often pass e.getMessage(), which may be null; logcat refuses a null message.
        String text = String.valueOf(msg);
        if (tr != null) {
            // The stack trace goes into the same text, so logcat and the file log get identical
            // entries.
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, TAG, text);
        if (debugLog) {
            FileLog.write(priority, TAG, text);
        }
    }
}
