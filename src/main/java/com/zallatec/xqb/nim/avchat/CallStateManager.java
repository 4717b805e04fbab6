/*
 * Plays the caller-side call tones through a single ToneGenerator held by an eagerly created
 * singleton. setState always stops and releases the previous tone before it starts a new one, and
 * reset stops the tone and clears the state. Both methods are synchronized, so calls from
 * different threads cannot leave two generators alive at once.
 */
package com.zallatec.xqb.nim.avchat;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.zallatec.xqb.util.LogUtil2;

/**
 * 呼叫提示音：CONNECTING 时播放回铃音，PEER_BUSY 时播放忙音；reset() 停止提示音。
 * Tones go to the voice-call stream through android.media.ToneGenerator.
 */
public class CallStateManager {

    public enum State {
        CONNECTING,  // 呼叫中，等待对方接听
        PEER_BUSY    // 对方忙
    }

    private static final CallStateManager INSTANCE = new CallStateManager();

    private ToneGenerator toneGenerator;
    private State state;

    private CallStateManager() {
    }

    public static CallStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null only stops the current tone. The state field is stored even when the tone then
     * fails to start, so it holds the requested state, not the sound that is playing.
     */
    public synchronized void setState(State state) {
        stopTone();
        this.state = state;
        if (state == null) {
            return;
        }
        try {
            // Volume 80 is on ToneGenerator's 0 to 100 scale. The ringback tone started below has
            // no duration, so it plays until stopTone runs.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            if (state == State.CONNECTING) {
                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            } else {
                // 忙音播放 3 秒
                toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
            }
        } catch (RuntimeException e) {
            // ToneGenerator throws when the audio system cannot give it a track.
            LogUtil2.warn("CallStateManager", "tone " + state + " failed: " + e.getMessage());
            // The field is cleared so the next stopTone call skips this generator.
            toneGenerator = null;
        }
    }

    public synchronized void reset() {
        stopTone();
        state = null;
    }

    /**
     * Callers hold the instance lock. release frees the native audio resources, and nulling the
     * field makes a second call do nothing.
     */
    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
