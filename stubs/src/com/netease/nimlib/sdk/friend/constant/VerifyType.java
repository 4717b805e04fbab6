// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.friend.constant;

/** How a friend is added: at once, or after the other side agrees. */
public enum VerifyType {
    DIRECT_ADD, VERIFY_REQUEST
}
