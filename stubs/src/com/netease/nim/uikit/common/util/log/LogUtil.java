// Stand-in for the NetEase NIM UIKit (com.netease.nim.uikit, not served by any registry): only the members the app calls.
package com.netease.nim.uikit.common.util.log;

import android.util.Log;

/** The UIKit's log. */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
