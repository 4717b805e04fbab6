/*
 * Logs in to NIM as soon as an instance is constructed. login takes the accid and token from
 * ImAccountManager, replaces both with the saved prefs values when either one is empty, and skips
 * the login when either is still empty. The result arrives later through the callback. On success,
 * the account is cached in ImAccountManager and NimAccountHelper and the notification settings are
 * installed. Failures and exceptions are only logged, and there is no retry.
 */
package com.zallatec.xqb.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.nim.NimAccountHelper;
import com.zallatec.xqb.nim.common.account.ImAccountManager;
import com.zallatec.xqb.nim.config.preference.NimNotificationConfig;

/**
 * 网易云信登录：创建时用已保存的 accid / token 登录云信（先取 ImAccountManager，
 * 没有时取 SharedPreferences 中的 NIMID / NIMTOKEN）。没有账号时只记日志。
 * On success the account is cached and the message notifications are set up, so that calls and
 * friend requests can reach this phone.
 */
public class AccountHelper {

    private static final String TAG = "AccountHelper";

    private final Context context;

    public AccountHelper(Context context) {
        // Only the application context is kept, so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
        login();
    }

    private void login() {
        String account = ImAccountManager.getAccount();
        String token = ImAccountManager.getToken();
        // Both values are replaced together, so an accid from memory is never paired with a token
        // from prefs.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            account = PrefsUtil.getString(context, IntentKeys.NIM_ID_KEY, "");
            token = PrefsUtil.getString(context, IntentKeys.NIM_TOKEN_KEY, "");
        }
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            LogUtil2.warn(TAG, "no NIM account yet, login skipped");
            return;
        }
        // These final copies let the anonymous callback use the values after login has returned.
        final String loginAccount = account;
        final String loginToken = token;
        NIMClient.getService(AuthService.class).login(new LoginInfo(loginAccount, loginToken))
                .setCallback(new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo loginInfo) {
                        LogUtil2.info(TAG, "NIM login success: " + loginAccount);
                        ImAccountManager.setAccount(loginAccount);
                        ImAccountManager.setToken(loginToken);
                        NimAccountHelper.setAccount(loginAccount);

                        // 初始化消息提醒
                        NIMClient.toggleNotification(NimNotificationConfig.isNotificationEnabled());
                        // The default config is built only when none is set. A config that was set
                        // earlier is kept and applied again below.
                        if (NimNotificationConfig.getStatusBarConfig() == null) {
                            NimNotificationConfig.setStatusBarConfig(NimAccountHelper.getDefaultNotificationConfig());
                        }
                        NIMClient.updateStatusBarNotificationConfig(NimNotificationConfig.getStatusBarConfig());
                    }

                    @Override
                    public void onFailed(int code) {
                        LogUtil2.error(TAG, "NIM login failed, code " + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        LogUtil2.error(TAG, "NIM login exception: " + exception);
                    }
                });
    }
}
