/*
 * Turns a Volley error into one of two user-facing strings, network or server, after logging the
 * error's class and message at debug level.
 */
package com.zallatec.xqb.util;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zallatec.xqb.R;

/**
 * 把 Volley 错误转成提示文字。
 * No connection / timeout / network failure -> R.string.network_error; anything else (server
 * error, HTTP status, parse or auth failure) -> R.string.server_error. Never returns null, so
 * callers can compare the result with getString(R.string.server_error).
 */
public class VolleyErrorUtil {

    public static String getErrorMessage(VolleyError error, Context context) {
        // A null error skips the log, fails every instanceof test and gets the server message.
        if (error != null) {
            LogUtil2.debug("VolleyErrorUtil", error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        if (error instanceof NoConnectionError || error instanceof TimeoutError
                || error instanceof NetworkError) {
            // context is dereferenced for resource lookup on both paths, so it must not be null.
            return context.getResources().getString(R.string.network_error);
        }
        return context.getResources().getString(R.string.server_error);
    }
}
