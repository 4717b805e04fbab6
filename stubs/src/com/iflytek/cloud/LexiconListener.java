// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** Told when a user lexicon upload ends (error null = success). */
public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
