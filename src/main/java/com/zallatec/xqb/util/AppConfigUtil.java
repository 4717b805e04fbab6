/*
 * Copies six member fields from the xingqubangApp instance into SharedPreferences through
 * PrefsUtil, one put per key, so the values outlast the process.
 */
package com.zallatec.xqb.util;

import android.content.Context;

import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.xingqubangApp;

/**
 * 保存应用的会员配置：把 xingqubangApp 当前的会员 id、性别、产品码、手机号、登录 token 和
 * 子设备类型写入默认 SharedPreferences（与 xingqubangApp 使用相同的 IntentKeys 键）。
 */
public class AppConfigUtil {

    public static void save(Context context, xingqubangApp app) {
        // The member id is stored as a long, and sex and the sub-device type as ints. Code that
        // reads them must use the same type for each key.
        PrefsUtil.putLong(context, IntentKeys.USER_ID_KEY, app.getMemberId());
        PrefsUtil.putInt(context, IntentKeys.USER_SEX_KEY, app.getSex());
        PrefsUtil.putString(context, IntentKeys.EQ_CODE_KEY, app.getProductCode());
        PrefsUtil.putString(context, IntentKeys.MOBILE_KEY, app.getMobile());
        PrefsUtil.putString(context, IntentKeys.TOKEN_KEY, app.getToken());
        PrefsUtil.putInt(context, IntentKeys.SUB_DEVICE_KEY, app.getSubDeviceType());
    }
}
