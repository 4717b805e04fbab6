// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.constant;

/** Audio or video call. */
public enum AVChatType {
    AUDIO, VIDEO
}
