/*
 * Encodes bytes as Base64 through android.util.Base64 and keeps the output on a single line.
 */
package com.zallatec.xqb.util;

import android.util.Base64;

/**
 * Base64 工具（不换行）。
 */
public class Base64Util {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
