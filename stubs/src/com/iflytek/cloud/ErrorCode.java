// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** Result codes of the speech calls. */
public class ErrorCode {
    public static final int SUCCESS = 0;
    /** The microphone could not be opened (e.g. RECORD_AUDIO not granted). */
    public static final int ERROR_AUDIO_RECORD = 20006;
    /** No speech in the audio. */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** The call is not allowed now (e.g. writeAudio with no written-audio session listening). */
    public static final int MSP_ERROR_INVALID_OPERATION = 10132;
}
