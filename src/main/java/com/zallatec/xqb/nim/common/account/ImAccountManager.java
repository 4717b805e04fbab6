/*
 * Static in-memory holder for the NIM accid and token. Both are null until set and are lost when
 * the process ends. AccountHelper reads them first and writes them back after a successful login.
 */
package com.zallatec.xqb.nim.common.account;

/**
 * 网易云信（NIM）账号缓存：accid 和 token，只存在内存中。
 * The app sets them from the server's nimaccount (and AccountHelper from the NIMID/NIMTOKEN
 * prefs) before they are read.
 */
public class ImAccountManager {

    private static String account;
    private static String token;

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        ImAccountManager.account = account;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        ImAccountManager.token = token;
    }
}
