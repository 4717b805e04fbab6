// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.msg.constant;

/** Kinds of system messages. */
public enum SystemMessageType {
    undefined, AddFriend
}
