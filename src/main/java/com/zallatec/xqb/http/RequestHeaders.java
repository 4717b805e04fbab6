/*
 * Builds the header map sent with HTTP requests, reading the ETags value and the member id from
 * the application object, so the context passed in must belong to an app whose Application class
 * is xingqubangApp.
 */
package com.zallatec.xqb.http;

import android.content.Context;

import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.xingqubangApp;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    // 请求头信息
    public static String CONTENT_TYPE = "application/x-www-form-urlencoded;charset=utf-8";

    /**
     * 构建请求头
     *
     * @param context 上下文
     * @return 请求头集合
     */
    public static Map<String, String> buildHeaders(Context context){
        xingqubangApp app = (xingqubangApp)context.getApplicationContext();
        Map<String, String> headers = new HashMap<String, String>();
        String eTags = app.getETags();
        headers.put("ETags", eTags);
        headers.put("Content-Type", CONTENT_TYPE);

        // The member id is sent in Authorization as its plain string form.
        String member_id = app.getMemberId() + "";
        headers.put("Authorization", member_id);
        LogUtil2.debug("ETags",app.getETags());
        return headers;
    }
}
