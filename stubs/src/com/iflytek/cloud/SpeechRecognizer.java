// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud, not served by any registry): only what the app uses; no audio.
package com.iflytek.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Speech recognizer. The stand-in decodes no audio: what is said is given by the far side,
 * {@link #hear(String)}, which queues an utterance. Utterances are taken in order by sessions:
 * <ul>
 * <li>a microphone session (startListening with the default audio source) takes the next utterance as
 * soon as there is one while it listens;</li>
 * <li>a written-audio session (AUDIO_SOURCE "-1", audio given by writeAudio) takes the next utterance
 * when its audio ends (stopListening); with no utterance queued (or no audio written) it ends with
 * onError(10118, no speech).</li>
 * </ul>
 * Taking an utterance = on the main thread: onBeginOfSpeech(), onResult(result, true) with
 * {@link #resultJson(String)}, then (the session over, isListening() false) onEndOfSpeech().
 * Only one session listens at a time (one microphone): a later startListening takes it over.
 * A microphone session needs RECORD_AUDIO: without it the session fails at once with
 * onError(20006 = ErrorCode.ERROR_AUDIO_RECORD), as the SDK does.
 */
public class SpeechRecognizer {

    private static final LinkedList<String> utterances = new LinkedList<String>();
    private static SpeechRecognizer listening;

    private final Context context;
    private final Map<String, String> params = new HashMap<String, String>();
    private RecognizerListener listener;
    private boolean ownAudio;
    private long audioBytes;

    private SpeechRecognizer(Context context) {
        this.context = context.getApplicationContext();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Creates a recognizer; listener (if any) is told onInit(SUCCESS) on the main thread. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return new SpeechRecognizer(context);
    }

    /** Sets a parameter (SpeechConstant names); a null value removes it. */
    public boolean setParameter(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /** Starts a listening session that reports to listener; returns ErrorCode.SUCCESS. */
    public int startListening(final RecognizerListener listener) {
        // Grammar, engine and threshold parameters are never read here, so results do not depend
        // on them as they do in the SDK.
        boolean fromApp = "-1".equals(params.get(SpeechConstant.AUDIO_SOURCE));
        if (!fromApp && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new SpeechError(ErrorCode.ERROR_AUDIO_RECORD));
                }
            });
            return ErrorCode.SUCCESS;
        }
        synchronized (SpeechRecognizer.class) {
            this.listener = listener;
            ownAudio = fromApp;
            audioBytes = 0;
            listening = this;
        }
        if (!fromApp) {
            takeUtteranceIfListening();
        }
        return ErrorCode.SUCCESS;
    }

    /** Audio for a session with AUDIO_SOURCE "-1"; returns SUCCESS while such a session listens. */
    public int writeAudio(byte[] buffer, int offset, int length) {
        synchronized (SpeechRecognizer.class) {
            if (listening != this || !ownAudio) {
                return ErrorCode.MSP_ERROR_INVALID_OPERATION;
            }
            // Only the byte count is kept, and the audio itself is never examined. The SDK
            // recognises what is written, while here any write of one byte or more lets the next
            // queued utterance through at stopListening.
            audioBytes += Math.max(0, length);
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Ends the audio of the session. A microphone session just stops; a written-audio session then
     * gets its result (the next utterance) or onError(10118).
     */
    public void stopListening() {
        final RecognizerListener l;
        final String words;
        synchronized (SpeechRecognizer.class) {
            if (listening != this) {
                return;
            }
            listening = null;
            if (!ownAudio) {
                // A microphone session ends here with no callback, while the SDK would still send
                // the result for the audio recorded so far.
                return;
            }
            l = listener;
            words = audioBytes > 0 ? utterances.poll() : null;
        }
        if (words != null) {
            deliver(l, words, false);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA));
                }
            });
        }
    }

    /** Ends the session without results. */
    public void cancel() {
        synchronized (SpeechRecognizer.class) {
            if (listening == this) {
                listening = null;
            }
        }
    }

    public boolean isListening() {
        synchronized (SpeechRecognizer.class) {
            return listening == this;
        }
    }

    /** Releases the recognizer. */
    public boolean destroy() {
        cancel();
        return true;
    }

    /** Uploads a user word list; listener is told onLexiconUpdated(name, null). Returns SUCCESS. */
    public int updateLexicon(final String name, String content, final LexiconListener listener) {
        // The list is only stored as a parameter and is always reported as accepted, while the SDK
        // uploads it and can report an error.
        params.put("lexicon." + name, content);
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLexiconUpdated(name, null);
                }
            });
        }
        return ErrorCode.SUCCESS;
    }

    /** The iFlytek "json" result for words: {"sn":1,"ls":true,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0,"w":words}]}]}. */
    public static String resultJson(String words) {
        return "{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":"
                + JSONObject.quote(words) + "}]}]}";
    }

    private static void deliver(final RecognizerListener l, final String words, final boolean endsSession) {
        post(new Runnable() {
            @Override
            public void run() {
                // Only these three callbacks are ever made here, while the SDK also calls
                // onVolumeChanged while recording.
                l.onBeginOfSpeech();
                l.onResult(new RecognizerResult(resultJson(words)), true);
                if (endsSession) {
                    synchronized (SpeechRecognizer.class) {
                        if (listening != null && listening.listener == l) {
                            listening = null;
                        }
                    }
                }
                l.onEndOfSpeech();
            }
        });
    }

    /** Gives the next utterance to the microphone session that is listening, if any. */
    private static void takeUtteranceIfListening() {
        RecognizerListener l;
        String words;
        synchronized (SpeechRecognizer.class) {
            if (listening == null || listening.ownAudio || utterances.isEmpty()) {
                return;
            }
            l = listening.listener;
            words = utterances.poll();
        }
        deliver(l, words, true);
    }

    /**
     * FAR SIDE: words are said. They go to the microphone session listening now, else they wait for
     * the next session (see the class comment).
     *
     * @return true if a microphone session was listening and takes them now
     */
    public static boolean hear(String words) {
        boolean now;
        synchronized (SpeechRecognizer.class) {
            utterances.add(words);
            now = listening != null && !listening.ownAudio;
        }
        takeUtteranceIfListening();
        return now;
    }

    /** FAR SIDE: forgets the words not yet taken and ends any session (between tests). */
    public static void reset() {
        synchronized (SpeechRecognizer.class) {
            utterances.clear();
            listening = null;
        }
    }
}
