// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/** The callee's answer to our call. */
public class AVChatCalleeAckEvent extends AVChatCommonEvent {
    private final AVChatEventType event;

    public AVChatCalleeAckEvent(long chatId, String account, AVChatType chatType, AVChatEventType event) {
        super(chatId, account, chatType);
        this.event = event;
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
