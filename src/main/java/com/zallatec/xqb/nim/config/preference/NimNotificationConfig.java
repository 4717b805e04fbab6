/*
 * Static holder of the NIM notification settings. The enabled flag starts true, and the status-bar
 * config stays null until AccountHelper fills it with the default after a successful login.
 */
package com.zallatec.xqb.nim.config.preference;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;

/**
 * 云信消息提醒设置：是否提醒，以及通知栏配置（没有设置过时为 null）。
 */
public class NimNotificationConfig {

    private static boolean notificationEnabled = true;
    private static StatusBarNotificationConfig statusBarConfig;

    public static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public static StatusBarNotificationConfig getStatusBarConfig() {
        return statusBarConfig;
    }

    public static void setStatusBarConfig(StatusBarNotificationConfig config) {
        statusBarConfig = config;
    }
}
