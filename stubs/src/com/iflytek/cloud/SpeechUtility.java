// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's global set-up ("appid=..."). */
public class SpeechUtility {
    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    /**
     * context and params are ignored here, whereas the SDK reads the appid and its other settings
     * from params.
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        return utility;
    }

    /** The utility made by createUtility, or null. */
    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    /** Where the iFlytek voice component (needed by the local engine) can be downloaded. */
    public String getComponentUrl() {
        return "https://www.xfyun.cn/";
    }
}
