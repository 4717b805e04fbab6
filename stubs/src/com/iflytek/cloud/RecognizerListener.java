// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

import android.os.Bundle;

/** Events of a listening session, on the main thread. */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
