// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** Parameter names and values for setParameter / createUtility. */
public class SpeechConstant {
    public static final String APPID = "appid";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String TYPE_LOCAL = "local";
    public static final String RESULT_TYPE = "result_type";
    public static final String CLOUD_GRAMMAR = "cloud_grammar";
    public static final String LOCAL_GRAMMAR = "local_grammar";
    public static final String ASR_THRESHOLD = "asr_threshold";
    public static final String AUDIO_FORMAT = "audio_format";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
    public static final String TEXT_ENCODING = "text_encoding";
    public static final String DOMAIN = "domain";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    /** "-1": audio is written by the app instead of recorded (no RECORD_AUDIO needed). */
    public static final String AUDIO_SOURCE = "audio_source";
}
