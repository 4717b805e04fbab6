// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.constant;

/** A call that was not answered in time: our outgoing call, or an incoming call we left ringing. */
public enum AVChatTimeOutEvent {
    OUTGOING_TIMEOUT, INCOMING_TIMEOUT
}
