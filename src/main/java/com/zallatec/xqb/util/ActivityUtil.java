/*
 * Static helpers for the package manager, the activity manager, the display and receiver
 * registration. The task checks share runningTasks, which returns null for a null context, a
 * missing ActivityManager or a SecurityException. They also share matches, which compares a
 * component's package and class names exactly. Both public checks treat null as not found.
 */
package com.zallatec.xqb.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * 应用 / Activity 相关工具。
 */
public class ActivityUtil {

    /** Manifest meta-data key (in <application>) holding the distribution channel. */
    private static final String CHANNEL_KEY = "CHANNEL";

    /**
     * Registers a receiver for broadcasts only this app sends: from API 33 as not exported, which
     * apps targeting 34 must state or the call throws.
     */
    public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // 本应用的版本号（versionCode），取不到时为 0
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the int from the manifest. A NameNotFoundException for the app's own
            // package returns 0.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // 渠道名：manifest 中 <meta-data android:name="CHANNEL">，没有时为 ""
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(CHANNEL_KEY);
                if (value != null) {
                    // toString covers values that are not strings. A numeric manifest value such
                    // as 1001 comes back as an Integer and is returned as "1001".
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.warn("ActivityUtil", "getChannel: " + e.getMessage());
        }
        return "";
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics are filled from the activity's default display, and widthPixels is in
        // pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the same source as getScreenWidth and reads the height in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * 指定的 Activity 是否在最前面（本应用最上面任务的栈顶）。
     * getRunningTasks returns the calling app's own tasks, which is all that is asked here.
     */
    public static boolean isTopActivity(String packageName, String className, Context context) {
        // Only the most recent task is needed, because its top activity is the one in front.
        List<ActivityManager.RunningTaskInfo> tasks = runningTasks(context, 1);
        // When no task information is available, the answer is false.
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        return matches(tasks.get(0).topActivity, packageName, className);
    }

    /**
     * 指定的 Activity 是否正在运行：位于本应用某个任务的栈顶或栈底。
     */
    public static boolean isActivityRunning(String packageName, String className, Context context) {
        // Looks at up to 100 tasks and checks the top and the root activity of each one. An
        // activity in the middle of a stack is not found.
        List<ActivityManager.RunningTaskInfo> tasks = runningTasks(context, 100);
        if (tasks == null) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (matches(task.topActivity, packageName, className)
                    || matches(task.baseActivity, packageName, className)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static List<ActivityManager.RunningTaskInfo> runningTasks(Context context, int max) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            // The SecurityException is caught so the helpers answer false instead of crashing.
            return manager.getRunningTasks(max);
        } catch (SecurityException e) {
            LogUtil2.warn("ActivityUtil", "getRunningTasks: " + e.getMessage());
            return null;
        }
    }

    private static boolean matches(ComponentName component, String packageName, String className) {
        // A null component never matches. className must be the fully qualified name, because
        // getClassName returns that form.
        return component != null
                && component.getPackageName().equals(packageName)
                && component.getClassName().equals(className);
    }
}
