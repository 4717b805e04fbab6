/*
 * Single-method callback that delivers an operation's outcome as one string.
 */
package com.zallatec.xqb.callback;

/**
 * 操作结果回调：result 为 "ok"、"error"、"exit" 或 "more"。
 */
public interface ActionCallback {
    void onResult(String result);
}
