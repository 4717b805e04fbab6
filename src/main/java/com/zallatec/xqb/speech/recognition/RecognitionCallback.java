/*
 * Receives each non-empty text that SpeechRecognizer2 recognizes, with at most one call per audio
 * file.
 */
package com.zallatec.xqb.speech.recognition;

/**
 * SpeechRecognizer2 的识别结果回调：一段音频识别出文字后，在主线程调用 onRecognized。
 */
public interface RecognitionCallback {
    void onRecognized(String text);
}
