/*
 * Wraps android.util.Log behind one public switch. Every level checks DEBUG, puts the default tag
 * in place of a null or empty tag, and passes the message through String.valueOf. The message-only
 * overloads use the default tag, and both log overloads go to the debug level.
 */
package com.zallatec.xqb.util;

import android.util.Log;

/**
 * 日志工具：DEBUG 为 false 时不输出任何日志。
 * Null tags or messages are logged as "null" (android.util.Log rejects a null message).
 */
public class LogUtil2 {

    /**
     * Public and non-final, so any code can turn every level off at runtime.
     */
    public static boolean DEBUG = true;

    private static final String TAG = "xqb";

    public static void verbose(String tag, String msg) {
        if (DEBUG) {
            Log.v(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (DEBUG) {
            Log.i(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        if (DEBUG) {
            Log.w(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (DEBUG) {
            Log.e(tagOf(tag), String.valueOf(msg));
        }
    }

    // 只有消息的日志
    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * Null and zero-length tags both fall back to TAG.
     */
    private static String tagOf(String tag) {
        return (tag == null || tag.length() == 0) ? TAG : tag;
    }
}
