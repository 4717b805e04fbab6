// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk;

/** A pending request that can be aborted before it ends. */
public interface AbortableFuture<T> extends InvocationFuture<T> {
    /** Aborts the request if still pending; the callback is then never told. */
    boolean abort();
}
