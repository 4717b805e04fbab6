/*
 * Holds the logged-in NIM account in a static field and builds the status-bar notification config
 * that AccountHelper installs after a successful login, when none was set before.
 */
package com.zallatec.xqb.nim;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.MainActivity;

/**
 * 云信登录账号与默认的通知栏提醒配置。
 */
public class NimAccountHelper {

    // 当前登录的云信账号
    private static String account;

    public static void setAccount(String account) {
        NimAccountHelper.account = account;
    }

    // 默认通知栏配置：响铃、震动，点击通知打开主界面
    public static StatusBarNotificationConfig getDefaultNotificationConfig() {
        // A new config object is built on each call, so a caller can change the one it gets
        // without changing later defaults.
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        config.ring = true;
        config.vibrate = true;
        config.notificationEntrance = MainActivity.class;
        config.notificationSmallIconId = R.drawable.logo;
        return config;
    }
}
