// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

/** Login and logout (NIMClient.getService(AuthService.class)). */
public interface AuthService {
    /** Logs in; succeeds for any non-empty account and token, else fails with code 302. */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
