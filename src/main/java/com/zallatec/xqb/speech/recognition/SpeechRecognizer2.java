/*
 * Turns recorded headerless PCM files into text with the iFlytek dictation recognizer. recognize
 * reads the file on the caller's thread and posts the bytes to the main looper, where they join a
 * first-in, first-out queue. startNext takes one item, configures the recognizer, writes the audio
 * in chunks and ends the input. The listener then gathers result pieces until the last one or an
 * error, when finishOne hands the text to the callback and starts the next item. The recognizing
 * flag keeps a second file from starting while one is in progress.
 */
package com.zallatec.xqb.speech.recognition;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.zallatec.xqb.speech.util.RecognizerResultParser;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * 通话音频识别：把通话中录下的 pcm 文件（无文件头）作为音频流写给讯飞听写，
 * 识别出的整句文字在主线程交给 RecognitionCallback。
 * 识别器同一时间只处理一个文件，后到的文件排队依次识别。
 */
public class SpeechRecognizer2 {

    private static final String TAG = "SpeechRecognizer2";
    // 每次写入识别器的字节数
    private static final int WRITE_SIZE = 1280;

    private Context context;
    private RecognitionCallback callback;
    private SpeechRecognizer recognizer;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    // 等待识别的音频
    private LinkedList<byte[]> pending = new LinkedList<byte[]>();
    /**
     * This flag is true from a successful startListening until finishOne. While it is set,
     * startNext leaves the queue alone.
     */
    private boolean recognizing = false;
    // 当前这段音频已返回的文字
    private StringBuilder resultText = new StringBuilder();

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            LogUtil2.log(TAG, "SpeechRecognizer2 init code = " + code);
        }
    };

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(SpeechError error) {
            LogUtil2.log(TAG, "recognize error:" + error.getErrorCode());
            // An error ends the current file just as a last result does. Any text gathered before
            // the error is still delivered, and then the queue moves on.
            finishOne();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Result pieces arrive in order and are appended. An empty JSON adds nothing, and a
            // format error adds only the words parsed before it.
            resultText.append(RecognizerResultParser.parse(results.getResultString()));
            if (isLast) {
                finishOne();
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }
    };

    public SpeechRecognizer2(Context context, RecognitionCallback callback) {
        this.context = context;
        this.callback = callback;
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
    }

    /**
     * 识别一个 pcm 文件。文件在调用时读入内存，之后删除文件不影响识别；结果稍后经 onRecognized 回调。
     * type 为调用方的识别类型（CallSession 传 3），只记入日志。
     *
     * @throws IOException 文件读取失败
     */
    public void recognize(int type, String path) throws IOException {
        // The whole file is read here, before the post, so an IOException reaches the caller, and
        // the file can be deleted once this method returns.
        final byte[] audio = readFile(path);
        LogUtil2.log(TAG, "recognize type " + type + ": " + path + " (" + audio.length + " bytes)");
        // The queue change and startNext run on the main looper, whatever thread called recognize.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pending.add(audio);
                startNext();
            }
        });
    }

    private void startNext() {
        // This check stops a new start while a file is in progress, and it also stops on an empty
        // queue, which ends the chain that finishOne continues.
        if (recognizing || pending.isEmpty()) {
            return;
        }
        if (recognizer == null) {
            LogUtil2.log(TAG, "recognizer not created");
            // With no recognizer, nothing can be processed, so all waiting audio is discarded
            // rather than kept.
            pending.clear();
            return;
        }
        byte[] audio = pending.removeFirst();
        // The buffer is cleared for each file, so text from the previous file never mixes into
        // this one.
        resultText.setLength(0);
        recognizer.setParameter(SpeechConstant.DOMAIN, "iat");
        // 与本机语音控制相同：语言设置为 china 时识别普通话，否则识别英语
        if (PrefsUtil.getString(context, "islanguse", "").equals("china")) {
            recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        } else {
            recognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
        }
        recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
        // 音频来源为写入的音频流
        recognizer.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");
        int code = recognizer.startListening(recognizerListener);
        if (code != ErrorCode.SUCCESS) {
            LogUtil2.log(TAG, "startListening error:" + code);
            // The item was already removed, so a failed start consumes it and tries the next one.
            // Each failure shortens the queue by one, so the recursion always ends.
            startNext();
            return;
        }
        // The flag is set before the audio is written, so a callback that arrives during the
        // writes finds the file marked as in progress.
        recognizing = true;
        // For example, a 4000-byte file is written as three 1280-byte chunks and a final 160-byte
        // chunk. An empty file writes nothing.
        for (int offset = 0; offset < audio.length; offset += WRITE_SIZE) {
            recognizer.writeAudio(audio, offset, Math.min(WRITE_SIZE, audio.length - offset));
        }
        // 音频写完，等待识别结果
        recognizer.stopListening();
    }

    private void finishOne() {
        recognizing = false;
        String text = resultText.toString();
        resultText.setLength(0);
        // Empty results, such as silence or an error before any text arrived, are not reported.
        if (text.length() > 0) {
            callback.onRecognized(text);
        }
        startNext();
    }

    /**
     * The file is copied into a growing in-memory buffer, 4 KB at a time. The stream is closed in
     * the finally block, even when read throws.
     */
    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
