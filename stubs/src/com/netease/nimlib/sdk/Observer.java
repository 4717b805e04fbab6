// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk;

import java.io.Serializable;

/** Receives the events of an observed stream. */
public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
