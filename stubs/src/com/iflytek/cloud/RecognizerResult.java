// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

/** One recognition result; its text is JSON when RESULT_TYPE is "json" (see SpeechRecognizer.hear). */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
