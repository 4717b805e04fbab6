/*
 * A process-wide flag, held by an eagerly created singleton, that records whether an audio or
 * video call is active.
 */
package com.zallatec.xqb.nim.avchat;

/**
 * 记录当前是否有音视频通话在进行（CallSession 开始时置 true，释放时置 false）。
 */
public class AvChatHelper {

    private static final AvChatHelper INSTANCE = new AvChatHelper();

    /**
     * Marked volatile so a write from one thread is seen by reads on other threads.
     */
    private volatile boolean enabled = false;

    private AvChatHelper() {
    }

    public static AvChatHelper getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
