/*
 * Shows short or long toasts from any thread. Both entry points go through one helper that
 * switches to the application context and, off the main thread, posts the toast to the main
 * looper.
 */
package com.zallatec.xqb.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具。注意参数顺序：先消息，后 Context。
 * Callable from any thread: off the main thread the toast is posted to the main looper.
 */
public class ToastUtil {

    public static void show(String msg, Context context) {
        makeToast(msg, context, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg, Context context) {
        makeToast(msg, context, Toast.LENGTH_LONG);
    }

    private static void makeToast(final String msg, Context context, final int duration) {
        // A null context drops the message without showing anything.
        if (context == null) {
            return;
        }
        // The application context keeps the toast from holding an Activity that may finish before
        // the toast disappears.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Looper.myLooper is null on a thread without a looper, and that case also takes the
        // posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, duration).show();
                }
            });
        }
    }
}
