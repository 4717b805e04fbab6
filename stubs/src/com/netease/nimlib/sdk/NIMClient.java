// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.standin.NimEngine;

/**
 * The SDK's entry point. getService hands out the one instance of AuthService, AuthServiceObserver,
 * FriendService and SystemMessageObserver. State is in memory (see NimFarSide for the other party).
 */
public final class NIMClient {

    private NIMClient() {
    }

    /**
     * Sets the SDK up (a new app process: no observers yet); with a LoginInfo holding an account and
     * token the SDK is logged in at once (the automatic login with cached credentials).
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimEngine.clearObservers();
        synchronized (NimEngine.LOCK) {
            NimEngine.context = context.getApplicationContext();
            if (options != null && options.statusBarNotificationConfig != null) {
                NimEngine.notificationConfig = options.statusBarNotificationConfig;
            }
            if (info != null && !TextUtils.isEmpty(info.getAccount()) && !TextUtils.isEmpty(info.getToken())) {
                NimEngine.loginInfo = info;
            }
        }
        // The SDK's automatic login connects first and reports its result later; here the status
        // turns LOGINED at once, with no network involved.
        if (info != null && NimEngine.loginInfo == info) {
            NimEngine.setStatus(StatusCode.LOGINED);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz == AuthService.class) {
            return (T) NimEngine.AUTH;
        }
        if (clazz == AuthServiceObserver.class) {
            return (T) NimEngine.AUTH_OBSERVER;
        }
        if (clazz == FriendService.class) {
            return (T) NimEngine.FRIENDS;
        }
        if (clazz == SystemMessageObserver.class) {
            return (T) NimEngine.SYSTEM_MESSAGES;
        }
        // Only these four interfaces are served and any other class throws, whereas the SDK hands
        // out a service for each of its service interfaces.
        throw new IllegalArgumentException("no such NIM service in the stand-in: " + clazz);
    }

    public static StatusCode getStatus() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.status;
        }
    }

    /** Turns new-message notifications on or off. */
    public static void toggleNotification(boolean on) {
        synchronized (NimEngine.LOCK) {
            NimEngine.notificationEnabled = on;
        }
    }

    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        synchronized (NimEngine.LOCK) {
            NimEngine.notificationConfig = config;
        }
    }
}
