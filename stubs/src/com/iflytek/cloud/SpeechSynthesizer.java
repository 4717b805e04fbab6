// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Text-to-speech engine; the stand-in has no voice, so it only reports itself ready. */
public class SpeechSynthesizer {

    private SpeechSynthesizer() {
    }

    /** Creates the engine; listener (if any) is told onInit(SUCCESS) on the main thread. */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return new SpeechSynthesizer();
    }
}
