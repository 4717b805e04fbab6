// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SystemMessageType;

import java.io.Serializable;

/** A system message (e.g. an add-friend request). */
public class SystemMessage implements Serializable {
    private final SystemMessageType type;
    private final String fromAccount;
    private final String content;
    private final long time;

    public SystemMessage(SystemMessageType type, String fromAccount, String content, long time) {
        this.type = type;
        this.fromAccount = fromAccount;
        this.content = content;
        this.time = time;
    }

    public SystemMessageType getType() {
        return type;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
