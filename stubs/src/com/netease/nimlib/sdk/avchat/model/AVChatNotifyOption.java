// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

/** Extra data sent with a call to the callee (AVChatData.getExtra()). */
public class AVChatNotifyOption {
    public String extendMessage;
}
