// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** Told when an engine is ready (code ErrorCode.SUCCESS). */
public interface InitListener {
    void onInit(int code);
}
