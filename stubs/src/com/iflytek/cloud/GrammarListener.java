// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** Told when a grammar build ends (error null = success). */
public interface GrammarListener {
    void onBuildFinish(String grammarId, SpeechError error);
}
