// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk;

import android.app.Activity;

/** How new-message notifications look (kept by NIMClient; the stand-in posts none). */
public class StatusBarNotificationConfig {
    public boolean ring = true;
    public String notificationSound;
    public boolean vibrate = true;
    public int ledARGB = -1;
    public int ledOnMs = -1;
    public int ledOffMs = -1;
    public boolean hideContent;
    public Class<? extends Activity> notificationEntrance;
    public int notificationSmallIconId;
}
