/*
 * Single-method callback that delivers a request's outcome as a list of strings.
 */
package com.zallatec.xqb.callback;

import java.util.List;

/**
 * 请求结果回调（例如设置性别成功后回调 ["result:ok"]）。
 */
public interface ResultCallback {
    void onResult(List<String> result);
}
