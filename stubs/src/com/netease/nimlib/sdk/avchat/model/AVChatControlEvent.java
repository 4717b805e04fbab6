// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/** A control command from the other party (e.g. audio switched off). */
public class AVChatControlEvent extends AVChatCommonEvent {
    private final byte controlCommand;

    public AVChatControlEvent(long chatId, String account, AVChatType chatType, byte controlCommand) {
        super(chatId, account, chatType);
        this.controlCommand = controlCommand;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}
