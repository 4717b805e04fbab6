// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

/** Call parameters for AVChatManager.setParameters. */
public class AVChatParameters {
    /** true: the call's audio frames are given to AVChatStateObserver.onAudioFrameFilter. */
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }
}
