// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk;

/** A pending request; its outcome goes to the callback set here (also when set after it ended). */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
