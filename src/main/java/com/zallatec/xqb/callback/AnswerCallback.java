/*
 * Single-method callback through which call-status text reaches the user interface.
 */
package com.zallatec.xqb.callback;

/**
 * 通话状态回调：CallSession 把每个通话结果（资源字符串，如 accept_success_patry、call_end）
 * 通过 showMessage 交给界面。
 */
public interface AnswerCallback {
    void showMessage(String message);
}
