/*
 * Runs a voice-driven session screen in one of three modes read from the intent extra "status".
 * Modes 0 and 1 use a cloud speech recognizer whose text becomes device commands through
 * SpeechCommandMapper and BleCommandSender; mode 2 runs a CallSession with a HeartbeatManager.
 * onCreate binds the views, starts the one-second elapsed timer and the wave animation, and calls
 * initSession only after both permission checks pass. In mode 0 a recognised command goes straight
 * to the device. In the other modes it trims the segment list `sections` to the elapsed tick count
 * and appends a new speed node, which history uploads later use. Ending goes through
 * finishSession, reached from a confirm dialog or from a second back press, and onDestroy stops
 * the timers, listening and call resources.
 */
package com.zallatec.xqb.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.zallatec.xqb.R;
import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.MyView.ChuckWaveView;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.blelib.BluetoothLeService;
import com.zallatec.xqb.call.CallSession;
import com.zallatec.xqb.callback.ActionCallback;
import com.zallatec.xqb.callback.AnswerCallback;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.heartbeat.HeartbeatManager;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Node;
import com.zallatec.voice.nim.command.SpeechCommandMapper;
import com.zallatec.xqb.speech.util.AssetTextLoader;
import com.zallatec.xqb.speech.util.RecognizerResultParser;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 播放语音
 */
public class PlayByVoiceActivity extends AppCompatActivity implements View.OnClickListener, ActionCallback, AnswerCallback,
        PermissionUtil.PermissionCallback, Runnable {
    /**
     * Tag used for the recognizer and init log lines; other log calls pass literal tags.
     */
    private static String tag = PlayByVoiceActivity.class.getSimpleName();
    /**
     * Set to this in onCreate, so listeners and callbacks can pass the activity as a context for
     * toasts, preferences and asset reads.
     */
    PlayByVoiceActivity activity;
    /**
     * Created only in initSession for mode 2. onResume registers it, and onDestroy unregisters and
     * disconnects it, checking for null because a refused permission skips initSession.
     */
    private HeartbeatManager heartbeat;
    private TextView voiceHintText;
    private ChuckWaveView waveView;
    /**
     * Rebuilt each time the top bar's report button is clicked. Close and a successful
     * submitReport both dismiss this latest instance.
     */
    private PopupWindow reportPopup;
    private EditText resultText;
    private EditText questionText;
    /**
     * Loop condition for run(); onDestroy clears it, so a running amplitude loop ends after its
     * current 100 ms sleep.
     */
    private boolean running = true;
    private ImageView controlIcon;
    private TextView startStatusText;
    Button pauseButton;
    private Button submitButton;

    TextView statusText;
    private TextView timeText;

    private CheckBox personalAbuseBox;
    private CheckBox maliciousBox;
    private CheckBox illegalBox;
    private CheckBox otherBox;
    private int elapsedSeconds = 0;    // 统计用的秒数
    private int selectionStart;
    private int selectionEnd;
    /**
     * True while the session is active. The pause button's click with true stops the timer and
     * listening and sets false; onResume restarts listening only while it is true, and onPause
     * sets it true after stopping an active recognizer.
     */
    private boolean isPaused = true;
    /**
     * Text as it was just before an edit, captured in beforeTextChanged so afterTextChanged can
     * decide whether to cut the question at 100 characters.
     */
    private CharSequence previousText;
    private HashMap<String, String> requestParams = new LinkedHashMap<String, String>();
    /**
     * Label of the checked report reason, copied at submit time and posted as complaint_key.
     */
    private String complaintKey;
    /**
     * Question text copied at submit time and posted as complaint_content.
     */
    private String complaintContent;
    private GoogleApiClient apiClient;
    /**
     * Registry of open activities; onCreate adds this one, so finishAll from the close dialog or
     * an errcode 4 reply closes it with the rest.
     */
    private ActivityStack helper = ActivityStack.getInstance(this);
    /**
     * Created by initRecognizer only for modes 0 and 1, so mode 2 code paths check status before
     * touching it.
     */
    private SpeechRecognizer recognizer;
    /**
     * Holds the cloud engine constant; updateUserWords sets the engine type directly from
     * SpeechConstant instead.
     */
    private String engineType = SpeechConstant.TYPE_CLOUD;
    /**
     * Return code of the latest startListening or updateLexicon call, compared against
     * ErrorCode.SUCCESS.
     */
    int startCode = 0;
    /**
     * Receives the result of the user-word upload in updateUserWords; only success is logged, and
     * a failure is passed over silently.
     */
    private LexiconListener lexiconListener = new LexiconListener() {
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            if (error == null) {
                LogUtil2.debug("", "regist keyworld succ");
            }
        }
    };
    private String pendingText = "";
    /**
     * Recognizer callbacks: end of speech restarts listening, final text is turned into commands,
     * and volume drives the wave height.
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            // Calling startListening again here keeps recognition going utterance after utterance
            // until the pause button, onPause or onDestroy stops it.
            startListening();
        }

        @Override
        public void onError(SpeechError error) {
            // Only error code 20006 shows a message, the prompt to open the microphone; every
            // other error is ignored and listening is not restarted from here.
            if (error.getErrorCode() == 20006) {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.open_microphone_first), activity);
            }
        }

        @Override
        public void onEvent(int eventType, int isLast, int eventData, Bundle params) {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(tag, results.getResultString());
            // RecognizerResultParser extracts the plain text from the JSON result; a null or empty
            // result skips handleSpeechResult.
            String text = RecognizerResultParser.parse(results.getResultString());
            if (text != null && text.length() > 0) {
                handleSpeechResult(text);
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Volume above 5 raises the wave by volume / 10 in integer division, so 23 gives 2 and
            // 9 gives 0. Volume 5 or below resets the level to 0.5 without changing the stored
            // waterLevel.
            PlayByVoiceActivity.this.volume = volume;
            if (PlayByVoiceActivity.this.volume > 5) {
                animateWaterLevel(PlayByVoiceActivity.this.volume / 10);
            } else {
                resetWaterLevel();
            }
            // Logs the size of the audio buffer delivered with each volume update.
            LogUtil2.verbose(tag, "返回音频数据：" + data.length);
        }
    };
    /**
     * Latest recognizer volume, written only by onVolumeChanged.
     */
    private int volume = 0;
    /**
     * True until the first command in a non-trial session; selects the trimming of the loaded
     * model over the extension of the previously appended node.
     */
    private boolean isFirstRound = true;
    /**
     * Start value of the next level animation. It begins at 0.3, and onCreate moves it to 0.5.
     */
    private float waterLevel = 0.3f;
    /**
     * Set currently animating the wave; replaced and cancelled by each animateWaterLevel call and
     * cancelled in onDestroy.
     */
    private AnimatorSet waveAnimator;

    /**
     * Animates the water level from the stored waterLevel to newWaterLevel over 2000 ms with
     * deceleration, while the wave shift loops from 0 to 1 every 2000 ms.
     */
    private void animateWaterLevel(float newWaterLevel) {
        List<Animator> animators = new ArrayList<>();
        // The wave shift repeats indefinitely. Each call cancels the previous call's animators, so
        // one runs at a time, and onDestroy cancels the last.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(2000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", waterLevel, newWaterLevel);
        waterLevelAnim.setDuration(2000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(waterLevelAnim);
        waveView.invalidate();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        waveAnimator = animatorSet;
        animatorSet.start();
        // Stored at start, not at end, so a call made mid-animation starts from this target rather
        // than from the level currently drawn.
        waterLevel = newWaterLevel;
    }

    /**
     * Only logs the recognizer's initialisation code; recognizer setup in initRecognizer continues
     * without waiting for it.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(tag, "SpeechRecognizer init() code = " + code);
        }
    };
    /**
     * Handles the messages run() sends every 100 ms. When a recorder exists it converts the peak
     * amplitude to decibels: 1000 gives ratio 10 and 20 dB, and any ratio of 1 or less leaves 0.
     */
    private Handler amplitudeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (recorder != null) {
                double ratio = (double) recorder.getMaxAmplitude() / 100;
                double db = 0;
                if (ratio > 1) {
                    db = 20 * Math.log10(ratio);
                }
            }
        }
    };
    private MediaRecorder recorder;
    /**
     * Session mode from the intent, -1 when the extra is missing. Modes 0 and 1 use the recognizer
     * and mode 2 is a call; the other branches test these three values only.
     */
    private int status = 0;
    /**
     * Read only for mode 1. When true, a successful use-complete reply triggers uploadModelRecord.
     */
    private boolean isHistory = false;
    /**
     * Listens for the close and BLE-exit broadcasts. During a call a close request only asks for a
     * new BLE connection; otherwise a prompt opens whose OK stops the device and closes every
     * activity.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zallatec.xqb.closeactivity")) {
                if (status == 2) {
                    Intent connectIntent = new Intent("com.zallatec.xqb.connectbleonly");
                    getApplicationContext().sendBroadcast(connectIntent);
                } else {
                    // The dialog is skipped while the activity is finishing, since it needs this
                    // activity as its window owner.
                    if (!isFinishing()) {
                        new DialogHelper(PlayByVoiceActivity.this, closeBleListener).showOkDialog(getApplicationContext().getResources().getString(R.string.device_connection_interrupt), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                    }
                }
            } else if (action.equals("com.zallatec.xqb.bleexit")) {
                if (!isFinishing()) {
                    new DialogHelper(PlayByVoiceActivity.this, closeBleListener).showOkDialog(getApplicationContext().getResources().getString(R.string.link_device_first), getApplicationContext().getResources().getString(R.string.system_prompt), null);
                }
            }
        }

    };
    //确认关闭蓝牙
    DialogClickListener closeBleListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {
            // The device stop is attempted only with a bound BLE service, and its failure is
            // logged; finishAll then runs in both cases.
            if (app.getBluetoothService() != null) {
                try {
                    BleCommandSender.stopDevice(app, PlayByVoiceActivity.this);
                } catch (Exception ex) {
                    LogUtil2.info("", "关闭蓝牙错误" + ex.getMessage());
                }
            }
            helper.finishAll();
        }

        @Override
        public void onDialogClickCancel(View v) {
            // 如果点击取消什么都不用做
        }
    };

    //权限
    private int permissionState = 0;
    /**
     * 模型试用计数id
     */
    private int countId = 0;
    DialogClickListener exitListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {
            PlayByVoiceActivity.this.finish();
        }

        @Override
        public void onDialogClickCancel(View v) {
            //如果点击取消什么都不用做
        }

    };

    @Override
    public void onClick(View v) {
    }


    /**
     * 计时更新UI的handler
     */
    Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Shows the elapsed seconds and moves the seek bar to the same value. The bar's max is
            // model minutes times 60, so 75 s on a 30-minute model shows 01:15 at 75 of 1800.
            timeText.setText(formatTime(elapsedSeconds));
            runtimeSeekBar.setProgress(elapsedSeconds);
        }
    };
    /**
     * 当前时间runnable
     */
    Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // Counts one second, sends the count to timerHandler and reschedules itself. Each
            // pending post is its own chain, so posting again without removeCallbacks would count
            // twice per second.
            elapsedSeconds++;
            timerHandler.sendMessage(Message.obtain(timerHandler, elapsedSeconds));
            timerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Used by doBindHim, which has already removed the timer. OK ends the session, and Cancel
     * restarts the timer after 1 ms.
     */
    DialogClickListener endUseListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {
            //使用结束
            finishSession();
        }

        @Override
        public void onDialogClickCancel(View v) {
            //如果点击取消则继续计时
            timerHandler.postDelayed(timerTask, 1);
        }
    };
    /**
     * Application object holding account data, sex, charging state and the bound BLE service; set
     * in onCreate before any use.
     */
    xingqubangApp app;
    /**
     * Lets onResume broadcast a BLE connect request once. Later resumes that still find no service
     * only show the open-device prompt.
     */
    private int connectRetries = 0;
    /**
     * Working segment list, loaded from the model by loadSegments. handleSpeechResult trims it and
     * appends nodes, and uploadModelRecord sends it.
     */
    List<Node> sections = new ArrayList<>();
    SeekBar runtimeSeekBar;
    /**
     * Tick count captured when the latest non-trial command arrives; the trimming and extension in
     * handleSpeechResult measure against it.
     */
    private int recordedSeconds = 0;
    private CallSession callSession;
    /**
     * Model passed in the intent. It is null when absent, and loadSegments and the server requests
     * read it without a check.
     */
    private Article2 model;
    private RequestQueue requestQueue;
    /**
     * Seconds since onBleConnected first posted waveTask, counted from 1. handleSpeechResult reads
     * it as the current playback position.
     */
    private int ticks = 1;
    Handler waveHandler = new Handler();
    Runnable waveTask = new Runnable() {

        @Override
        public void run() {
            // Adds one tick and reschedules itself every 1000 ms until onDestroy removes the
            // callback.
            ticks++;
            waveHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Backs the call-ended dialog from showMessage; OK closes this screen and Cancel does nothing.
     */
    DialogClickListener finishListener = new DialogClickListener() {

        @Override
        public void onDialogClickOK(View v) {
            activity.finish();
        }

        @Override
        public void onDialogClickCancel(View v) {
        }
    };


    /**
     * Wires the inflated report layout: a 100-character question field, four reason boxes that
     * behave as a single choice, a submit button and a close button.
     */
    private void initReportDialog(View reportDialog) {
        questionText = (EditText) reportDialog.findViewById(R.id.tvTitle_question);
        questionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the caret position before the edit; afterTextChanged reads the end
                // position after it.
                previousText = s;
                selectionStart = questionText.getSelectionStart();
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionEnd = questionText.getSelectionEnd();
                // Caps the question at 100 characters by deleting from index 100 to the end,
                // moving the cursor to where the delete left it and showing a limit message.
                if (previousText.length() > 100) {
                    s.delete(100, s.length());
                    questionText.setSelection(selectionEnd);
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.max_question), getApplicationContext());
                }
            }
        });

        personalAbuseBox = (CheckBox) reportDialog.findViewById(R.id.report_personal_abuse);
        maliciousBox = (CheckBox) reportDialog.findViewById(R.id.report_malicious_mischief);
        illegalBox = (CheckBox) reportDialog.findViewById(R.id.report_illegal_information);
        otherBox = (CheckBox) reportDialog.findViewById(R.id.report_other_information);

        submitButton = (Button) reportDialog.findViewById(R.id.btnGetAndExit);
        // Each reason click checks its own box and clears the other three, so at most one reason
        // is checked.
        personalAbuseBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                personalAbuseBox.setChecked(true);
                maliciousBox.setChecked(false);
                illegalBox.setChecked(false);
                otherBox.setChecked(false);
            }
        });
        maliciousBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                personalAbuseBox.setChecked(false);
                maliciousBox.setChecked(true);
                illegalBox.setChecked(false);
                otherBox.setChecked(false);
            }
        });
        illegalBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                personalAbuseBox.setChecked(false);
                maliciousBox.setChecked(false);
                illegalBox.setChecked(true);
                otherBox.setChecked(false);
            }
        });
        otherBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                personalAbuseBox.setChecked(false);
                maliciousBox.setChecked(false);
                illegalBox.setChecked(false);
                otherBox.setChecked(true);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The checks run in order and the last checked box wins. With none checked,
                // complaintKey keeps the value from an earlier submit, or null before the first.
                if (personalAbuseBox.isChecked()) {
                    complaintKey = personalAbuseBox.getText().toString();
                }
                if (maliciousBox.isChecked()) {
                    complaintKey = maliciousBox.getText().toString();
                }
                if (illegalBox.isChecked()) {
                    complaintKey = illegalBox.getText().toString();
                }
                if (otherBox.isChecked()) {
                    complaintKey = otherBox.getText().toString();
                }
                // The question is read at submit time, after the 100-character cap has already
                // been applied.
                complaintContent = questionText.getText().toString();
                submitReport();
            }
        });

        ImageButton closeButton = (ImageButton) reportDialog.findViewById(R.id.btnCloseDialog);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reportPopup.dismiss();
            }
        });
    }

    /**
     * Called from onResume for history sessions with sex 2 and a bound service. Sends the model's
     * whole command batch, reloads the segments and restarts the tick counter.
     */
    private void onBleConnected(BluetoothLeService leService) {
        LogUtil2.info("PlayByVoiceActivity", "PlayByVoiceActivity蓝牙正常连接");
        LogUtil2.info("PlayByVoiceActivity", "PlayByVoiceActivity开始发送蓝牙数据");
        /***
         * 发送开始命令
         */
        BleCommandSender.sendCommandBatch(leService, getApplicationContext(), model);
        // Reloading replaces any segments trimmed or appended by earlier commands, so each resume
        // starts again from the model's original list.
        loadSegments();
        // Starts the one-second tick counter that handleSpeechResult reads as the playback
        // position. A resume that runs this again replaces the pending tick, so one chain counts.
        waveHandler.removeCallbacks(waveTask);
        waveHandler.postDelayed(waveTask, 1000);
    }

    /**
     * 格式化时间
     */
    private String formatTime(int seconds) {
        // Splits seconds into h, m and s. 3725 gives 1, 2 and 5 and returns "01:02:05"; 75 gives
        // "01:15". Each single digit is padded with a leading zero.
        int hours = seconds / 3600;
        int minutes = (seconds - (hours * 3600)) / 60;
        int secs = seconds - (hours * 3600) - (minutes * 60);
        String hoursString = hours + "";
        if (Integer.toString(hours).length() == 1) {
            hoursString = "0" + hours;
        } else {
            hoursString = hours + "";
        }
        String minutesString = minutes + "";
        if (Integer.toString(minutes).length() == 1) {
            minutesString = "0" + minutes;
        } else {
            minutesString = minutes + "";
        }
        String secondsString = secs + "";
        if (Integer.toString(secs).length() == 1) {
            secondsString = "0" + secs;
        } else {
            secondsString = secs + "";
        }
        // The hour field appears only when nonzero, so times under an hour use the m:ss form.
        if (Integer.parseInt(hoursString) > 0) {
            return hoursString + ":" + minutesString + ":" + secondsString;
        } else {
            return minutesString + ":" + secondsString;
        }
    }

    /**
     * Starts recognition with recognizerListener; onEndOfSpeech calls this again to continue. A
     * non-success code is only stored in startCode.
     */
    private void startListening() {
        startCode = recognizer.startListening(recognizerListener);
        if (startCode != ErrorCode.SUCCESS) {
        }
    }

    /**
     * Shows the recognised text, maps it to a device command and applies it. Mode 0 sends the
     * command straight to the device. Other modes, in practice mode 1 since only modes 0 and 1
     * create the recognizer, rebuild the segment timeline.
     */
    private void handleSpeechResult(String text) {
        LogUtil2.debug("PlayByVoiceActivity", "speech_recognizer_result" + text);
        if (text != null && text.length() > 0) {
            ToastUtil.show(text, activity);
            String command = SpeechCommandMapper.parseCommand(text);
            if (command != null && command.length() > 0) {
                if (status == 0) {
                    // Without a bound BLE service the trial command is dropped, and resultText is
                    // left unchanged.
                    if (app.getBluetoothService() != null) {
                        BleCommandSender.sendCommand(app.getBluetoothService(), this, command);
                        resultText.setText(command);
                        resultText.setSelection(resultText.length());
                    }
                } else {
                    BleCommandSender.stopRequested = true;
                    // The position is the tick count since the device batch was sent; it is used
                    // for every segment calculation below.
                    recordedSeconds = ticks;
                    // First command: find the section in which the position falls, cut its
                    // children at that offset and drop every later section. With section ends 30
                    // and 40 and position 50, the running sum reaches 70 in the second section,
                    // giving offset 40 + (50 - 70) = 20.
                    if (isFirstRound) {
                        int recordedTicks = 0;
                        int segmentTicks = 0;
                        int foundSegmentIndex = sections.size();
                        for (int j = 0; j < sections.size(); j++) {
                            segmentTicks = 0;
                            // Sections that are null or have no children add nothing to the
                            // running sum and can never be chosen.
                            if (sections.get(j) != null && sections.get(j).getChildren() != null && sections.get(j).getChildren().size() > 0) {
                                for (int k = 0; k < sections.get(j).getChildren().size(); k++) {
                                    int startTime = sections.get(j).getChildren().get(k).getTop();
                                    int duration = sections.get(j).getChildren().get(k).getRight();
                                    // segmentTicks keeps the largest start + duration of this section.
                                    if (segmentTicks < startTime + duration) {
                                        segmentTicks = startTime + duration;
                                    }
                                }
                                recordedTicks = recordedTicks + segmentTicks;
                                if (recordedTicks > recordedSeconds) {
                                    //找到精确位置
                                    recordedTicks = segmentTicks + (recordedSeconds - recordedTicks);

                                    //替换时间起止点
                                    foundSegmentIndex = j + 1;
                                    for (int k = 0; k < sections.get(j).getChildren().size(); k++) {
                                        int startTime = sections.get(j).getChildren().get(k).getTop();
                                        int duration = sections.get(j).getChildren().get(k).getRight();

                                        // Children starting after the offset are zeroed. Earlier
                                        // ones end at the offset: a child starting at 10 gets
                                        // duration 10 for offset 20, and one starting at 25
                                        // becomes 0/0.
                                        if (startTime > recordedTicks) {
                                            sections.get(j).getChildren().get(k).setTop(0);
                                            sections.get(j).getChildren().get(k).setRight(0);
                                        } else {
                                            sections.get(j).getChildren().get(k).setRight(recordedTicks - startTime);
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                        // Removing index j and then decrementing j keeps the index fixed, so every
                        // section from foundSegmentIndex to the end is deleted. When the position
                        // exceeds the whole model, the index equals the size and nothing is
                        // removed.
                        if (foundSegmentIndex < sections.size()) {
                            for (int j = foundSegmentIndex; j < sections.size(); j++) {
                                sections.remove(j--);
                            }
                        }
                    } else {//不是第一次
                        // Later commands: add up the ends of every section but the last, which is
                        // the node appended by the previous command. That node's children then get
                        // the remaining time; a sum of 50 at position 65 gives each child a
                        // duration of 15.
                        if (sections != null && sections.size() > 0) {
                            int recordedTicks = 0;
                            int segmentTicks = 0;
                            for (int j = 0; j < (sections.size() - 1); j++) {
                                segmentTicks = 0;
                                if (sections.get(j) != null && sections.get(j).getChildren() != null && sections.get(j).getChildren().size() > 0) {
                                    for (int k = 0; k < sections.get(j).getChildren().size(); k++) {
                                        int startTime = sections.get(j).getChildren().get(k).getTop();
                                        int duration = sections.get(j).getChildren().get(k).getRight();
                                        if (segmentTicks < startTime + duration) {
                                            segmentTicks = startTime + duration;
                                        }
                                    }
                                    recordedTicks = recordedTicks + segmentTicks;
                                }
                            }
                            if ((sections.size() - 1) >= 0 && sections.get((sections.size() - 1)) != null && sections.get((sections.size() - 1)).getChildren() != null && sections.get((sections.size() - 1)).getChildren().size() > 0) {
                                for (int k = 0; k < sections.get((sections.size() - 1)).getChildren().size(); k++) {
                                    sections.get((sections.size() - 1)).getChildren().get(k).setRight(recordedSeconds - recordedTicks);
                                }
                            }
                        }
                    }
                    // 字节化未title字段
                    for (int i = 0; i < sections.size(); i++) {
                        // Sets each section's name to the hex text of its command frame, built
                        // from the section count, its index and its children, so names follow the
                        // trimmed data.
                        if (sections.get(i) != null && sections.get(i).getChildren() != null) {
                            for (int j = 0; j < sections.get(i).getChildren().size(); j++) {
                                byte[] secBts = BleCommandSender.buildCommandFrame(sections.size(), i, sections.get(i).getChildren());
                                String title = HexUtils.toFormattedHex(secBts, "");
                                sections.get(i).setName(title);
                            }
                        }
                    }
                    // The new speed node is added after the renaming, at index sections.size(),
                    // and becomes the last section that the next command extends.
                    isFirstRound = false;
                    Node node = BleCommandSender.sendSpeedCommand(app.getBluetoothService(), getApplicationContext(), command, sections.size(), recordedSeconds);
                    sections.add(node);
                }
            }
        }
    }

    /**
     * Reads the asset "userwords" as UTF-8 and uploads it as the lexicon "userword" on the cloud
     * engine. The result reaches lexiconListener.
     */
    private void updateUserWords() {
        String userWords = AssetTextLoader.readAsset(activity, "userwords", "utf-8");
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        recognizer.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");
        startCode = recognizer.updateLexicon("userword", userWords, lexiconListener);
        if (startCode != ErrorCode.SUCCESS) {
        }
    }

    /**
     * Animates the level to a flat 0.5 over 2000 ms. The set is not kept in waveAnimator, so it
     * neither cancels nor is cancelled by animateWaterLevel's looping shift.
     */
    private void resetWaterLevel() {
        List<Animator> animators = new ArrayList<>();
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(2000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 0.5f, 0.5f);
        waterLevelAnim.setDuration(2000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(waterLevelAnim);
        waveView.invalidate();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * Binds resultText and creates the recognizer in the dictation domain "iat". The stored
     * preference "islanguse" equal to "china" selects Mandarin Chinese; any other value, including
     * a missing one, selects US English.
     */
    private void initRecognizer() {
        resultText = (EditText) findViewById(R.id.resultText);
        recognizer = SpeechRecognizer.createRecognizer(PlayByVoiceActivity.this, initListener);
        // 设置识别引擎
        recognizer.setParameter(SpeechConstant.DOMAIN, "iat");
        if (PrefsUtil.getString(activity, "islanguse", "").equals("china")) {
            recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            recognizer.setParameter(SpeechConstant.ACCENT, "mandarin ");
        } else {
            recognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
        }
    }

    /**
     * Registers closeReceiver on the application context for both actions; onDestroy unregisters
     * it from that same context.
     */
    private void registerCloseReceiver() {
        // 动态注册接收器
        IntentFilter filter = new IntentFilter();
        // 添加过滤的Action值
        filter.addAction("com.zallatec.xqb.closeactivity");
        filter.addAction("com.zallatec.xqb.bleexit");
        // 注册
        ActivityUtil.registerOwnReceiver(getApplicationContext(), closeReceiver, filter);
    }

    /**
     * Runs once both permissions are granted. Mode 1 requests a usage count id, and mode 2 sets up
     * the call and the heartbeat.
     */
    private void initSession() {
        //请求试用数量
        if (status == 1) {
            requestModelCount();
        }

        if (status == 2) {//打电话
            callSession = new CallSession(this, 2);
            // The call session is initialised only for sex 1. It is still attached and put
            // on speaker for every call.
            if (app.getSex() == 1) {
                callSession.init();
            }
            callSession.attachView(this, true);
            callSession.enableSpeaker();
            heartbeat = new HeartbeatManager(getApplicationContext(), app);
        }
        // Listening starts here only with sex 2 and a trial or history session. With sex
        // 1 it waits for the pause button or onResume.
        if (app.getSex() == 2) {
            if (status == 0 || status == 1) {
                startListening();
            }
        }
    }

    /**
     * Posts model_id, taken from the model timestamp, and member_id. On success the reply's
     * count_id goes into countId, which onDestroy requires above 0 before reporting completion.
     */
    private void requestModelCount() {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.BLE_MODEL_COUNT_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    LogUtil2.verbose("PlayByVoiceActivity", "model_count responseBody:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without result.errcode throws and lands in the outer catch, which
                    // only logs it.
                    int errcode = jsonObject.getJSONObject("result").getInt("errcode");
                    // errcode 4 is handled as the account being bound on another phone. Product code,
                    // sex, mobile and token are cleared, the home screen is
                    // reset and this screen closes.
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();

                        MemberSync.sync(getApplicationContext(), app);
                        PlayByVoiceActivity.this.finish();
                    } else {
                        // A missing data or count_id is logged and leaves countId at 0, so no
                        // completion report is sent later.
                        try {
                            JSONObject data = jsonObject.getJSONObject("data");
                            countId = data.getInt("count_id");
                        } //end try
                        catch (Exception ex) {
                            Log.d("PlayByVoiceActivity", "model_count error: " + ex.getMessage());
                        }//end catch - block
                    }


                }//end try
                catch (Exception ex) {
                    Log.e("", "model_count error:" + ex.getMessage());
                }//end catch - block
            }
        }, new Response.ErrorListener() {
            // The error text is compared with the server-error message, but neither result
            // triggers any action.
            @Override
            public void onErrorResponse(VolleyError error) {

                String errobody = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (errobody != null && errobody.length() > 0) {
                    if (errobody.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Every request in this class takes its headers from RequestHeaders, built from
                // the application context.
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                Log.i("PlayByVoiceActivity", "model_count");
                params.put("model_id", model.getTimestamp() + "");
                params.put("member_id", app.getMemberId() + "");
                Log.i("Playbyvoiceactivity", "send params" + app.getMemberId() + model.getTimestamp() + "");
                return params;
            }
        };
        requestQueue.add(request);
    }

    //结束时请求服务器
    private void requestModelUseComplete() {
        // Sent from onDestroy for mode 1 once countId is set. Posts model_id, member_id and
        // count_id; the reply's count_id replaces countId, and history sessions then upload the
        // segment record.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.BLE_MODEL_USE_COMPLETE_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    LogUtil2.verbose("PlayByVoiceActivity", "model_usecomplete responseBody:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    //每个节点都要判断是否其他手机登录
                    int errcode = jsonObject.getJSONObject("result").getInt("errcode");
                    // Handles errcode 4 like the count request but without finishing anything,
                    // since this reply arrives after onDestroy.
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();

                        MemberSync.sync(getApplicationContext(), app);
                    } else {
                        try {
                            JSONObject data = jsonObject.getJSONObject("data");
                            countId = data.getInt("count_id");
                            //如果是从历史记录进入这里上传使用历史
                            if (isHistory) {
                                uploadModelRecord();
                            }
                        } catch (Exception ex) {
                            Log.d("PlayByVoiceActivity", "model_usecomplete error: " + ex.getMessage());
                        }
                    }
                }//end try
                catch (Exception ex) {
                    Log.e("", "model_usecomplete error:" + ex.getMessage());
                }//end catch - block
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errobody = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (errobody != null && errobody.length() > 0) {
                    if (errobody.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Log.i("PlayByVoiceActivity", "model_usecomplete");
                params.put("model_id", model.getTimestamp() + "");
                params.put("member_id", app.getMemberId() + "");
                params.put("count_id", countId + "");
                Log.i("MyHimSpaceActivity", "send params" + countId + "");
                return params;
            }
        };
        requestQueue.add(request);
    }

    //历史记录上传
    private void uploadModelRecord() {

        // Numbers each non-empty section by its index in id, size and parentId, and names it with
        // its command-frame hex. Empty sections keep their old fields but stay in the list.
        if (sections != null && sections.size() > 0) {
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i) != null && sections.get(i).getChildren() != null && sections.get(i).getChildren().size() > 0) {
                    sections.get(i).setId(i);
                    sections.get(i).setSize(i);
                    sections.get(i).setParentId(i);
                    byte[] secBts = BleCommandSender.buildCommandFrame(sections.size(), i, sections.get(i).getChildren());
                    String title = HexUtils.toFormattedHex(secBts, "");
                    sections.get(i).setName(title);
                }
            }
        }
        // The record copies the model's create and update times and timestamp, with the timestamp
        // cast to int. likeCount carries the section count, alongside the segments and the count
        // id.
        Article2 article = new Article2();
        article.setTitle("");
        article.setCreateTime(model.getCreateTime());
        article.setUpdateTime(model.getUpdateTime());
        article.setUserId(app.getMemberId() + "");
        article.setSubtitle("");
        article.setLikeCount(sections.size());
        article.setItems(sections);
        article.setCountId(countId);
        article.setTimestamp((int) model.getTimestamp());
        LogUtil2.debug("playbyvoiceactivity", "upload model:" + article.toString());

        // Gson serialises the whole record, segments included, and BleCommandSender uploads the
        // JSON with this activity as the callback.
        Gson gson = new Gson();
        String json = gson.toJson(article);

        BleCommandSender sender = new BleCommandSender(this);
        sender.uploadModel(app, json, "", this, false);
    }

    /**
     * Binds the screen's controls. The control icon toggles the stored "iscontrol" flag and its
     * status text; switching it on is refused with a toast while the app reports charging.
     */
    private void initViews() {
        controlIcon = (ImageView) findViewById(R.id.img_iscontrol);
        controlIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                boolean isControl = PrefsUtil.getBoolean(activity, "iscontrol", false);
                if (isControl) {
                    controlIcon.setImageBitmap(BitmapUtils.drawableToBitmap(getApplicationContext().getResources().getDrawable(R.drawable.iscontrol_close)));
                    PrefsUtil.putBoolean(activity, "iscontrol", false);
                    startStatusText.setText(getApplicationContext().getResources().getString(R.string.paused));
                } else {
                    if (app.isCharging()) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.charging_statues),
                                getApplicationContext());
                    } else {
                        controlIcon.setImageBitmap(BitmapUtils.drawableToBitmap(getApplicationContext().getResources().getDrawable(R.drawable.iscontrol_open)));
                        PrefsUtil.putBoolean(activity, "iscontrol", true);
                        startStatusText.setText(getApplicationContext().getResources().getString(R.string.start));
                    }
                }
            }
        });
        startStatusText = (TextView) findViewById(R.id.tvStartStatus);
        voiceHintText = (TextView) findViewById(R.id.pop_pub_view_voice);
        runtimeSeekBar = (SeekBar) findViewById(R.id.sbRuntime);
        timeText = (TextView) findViewById(R.id.tvTime);
        statusText = (TextView) findViewById(R.id.tvStatus);
        pauseButton = (Button) findViewById(R.id.btnRefuse);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The click with isPaused true pauses: the timer stops, and modes 0 and 1 stop
                // listening while mode 2 toggles the call mute. The next click reverses each step.
                if (isPaused) {
                    pauseButton.setBackgroundResource(R.drawable.kaishi);
                    isPaused = false;
                    resetWaterLevel();
                    timerHandler.removeCallbacks(timerTask);
                    if (status == 0 || status == 1) {
                        recognizer.stopListening();
                    } else if (status == 2 && callSession != null) {
                        callSession.toggleMute();
                    }
                } else {
                    isPaused = true;
                    // A delay of 0 restarts the timer chain at once. The first click removed the
                    // previous chain, so only one chain runs.
                    timerHandler.postDelayed(timerTask, 0);

                    if (status == 0 || status == 1) {
                        // The restart calls the recognizer directly, so startCode is not updated
                        // here.
                        recognizer.startListening(recognizerListener);
                        animateWaterLevel(0.5f);
                    } else {
                        resetWaterLevel();
                        if (status == 2 && callSession != null) {
                            callSession.toggleMute();
                        }
                    }
                    pauseButton.setBackgroundResource(R.drawable.zanting);
                }
            }
        });
        // The left button asks to end the session through doBindHim. The right button opens the
        // report popup and is hidden for modes 0 and 1.
        BoldBtnTopbar topBar = (BoldBtnTopbar) findViewById(R.id.BoldBtnTopbar);
        topBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayByVoiceActivity.this.doBindHim(view);
            }
        });
        topBar.setTitle(getApplicationContext().getResources().getString(R.string.play_by_voice));
        if (status == 0 || status == 1) {//试听的页面不显示举报
            topBar.rightButton.setVisibility(View.GONE);
        } else {
            topBar.rightButton.setVisibility(View.VISIBLE);
        }
        topBar.setRightTitle(getApplicationContext().getResources().getString(R.string.report));
        topBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil2.log("PlayByVoidActivity举报页面-show report view");
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = LayoutInflater.from(PlayByVoiceActivity.this);
                View reportView = inflater.inflate(R.layout.report_dialog, null);
                initReportDialog(reportView);
                // A new popup is built on each click, and reportPopup is pointed at it so submit
                // and close act on the one shown.
                reportPopup = new PopupWindow(reportView);
                reportPopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);

                reportPopup.setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
                reportPopup.setFocusable(true);
                reportPopup.setOutsideTouchable(true);
                reportPopup.setBackgroundDrawable(new BitmapDrawable());
                reportPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
                reportPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Posts the chosen reason, the question, member_id and des_memberid from the stored
     * "he_member_id". A data.result of "1" shows success and closes the popup; errcode 4 signs the
     * account out and closes all activities.
     */
    private void submitReport() {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.PLAY_COMPLAINT_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    LogUtil2.verbose("MainActivity", "getMemberId responseBody:" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    //每个节点都要判断是否其他手机登录
                    int errcode = jsonObject.getJSONObject("result").getInt("errcode");
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setMobile("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();

                        MemberSync.sync(getApplicationContext(), app);
                        helper.finishAll();
                    } else {
                        // A reply other than "1", or one missing data, leaves the popup open;
                        // parse errors are only logged.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String reportResult = data.getString("result");
                        if (reportResult.equals("1")) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.report_success), activity);
                            reportPopup.dismiss();
                        }
                    }
                }//end try
                catch (Exception ex) {
                    Log.d("MainActivity", "MainActivity error: " + ex.getMessage());
                }//end catch - block
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errobody = VolleyErrorUtil.getErrorMessage(error, getApplicationContext());
                if (errobody != null && errobody.length() > 0) {
                    if (errobody.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders(getApplicationContext());
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("complaint_key", complaintKey);
                params.put("complaint_content", complaintContent);

                params.put("member_id", app.getMemberId() + "");
                params.put("des_memberid", PrefsUtil.getString(getApplicationContext(), "he_member_id", ""));
                return params;

            }
        };
        requestQueue.add(request);
    }

    /**
     * Modes 0 and 1 open the completion screen with the formatted and raw elapsed seconds, stop
     * the device if bound, and finish. Mode 2 stops the device only for sex 2, hangs up and
     * finishes. Any other status does nothing.
     */
    private void finishSession() {
        if (status == 0 || status == 1) {
            Intent intent = new Intent(this, ProductUsedCompleteActivity.class);
            String timeStr = formatTime(elapsedSeconds);
            intent.putExtra("usetime", timeStr);
            intent.putExtra("timecount", elapsedSeconds);
            startActivity(intent);
            if (app.getBluetoothService() != null) {
                try {
                    BleCommandSender.stopDevice(app, this);
                } catch (Exception ex) {
                    LogUtil2.info("", "关闭蓝牙错误" + ex.getMessage());
                }
            }
            finish();
        } else if (status == 2) {
            // Only sex 2 stops the device before hanging up.
            if (app.getSex() == 2) {
                if (app.getBluetoothService() != null) {
                    try {
                        BleCommandSender.stopDevice(app, this);
                    } catch (Exception ex) {
                        LogUtil2.info("", "关闭蓝牙错误" + ex.getMessage());
                    }
                }
            }
            if (callSession != null) {
                callSession.hangUp2(2);
            }
            finish();
        }
    }

    /**
     * Replaces the segments with the model's items. The model must be non-null, and the items are
     * added as they are, so later trims also change the model's own list.
     */
    private void loadSegments() {
        if (sections != null && sections.size() > 0) {
            sections.clear();
        }
        for (int i = 0; i < model.getItems().size(); i++) {
            sections.add(model.getItems().get(i));
        }
    }

    /**
     * A back press more than 2000 ms after the last one only shows a mode-specific hint and
     * records the time; a second press within 2000 ms ends the session. lastBackPressTime starts
     * at 0, so the first press always shows the hint.
     */
    public void handleBackPress() {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            if (status == 2) {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.exit_chat_voice), activity);
            } else {
                ToastUtil.show(getApplicationContext().getResources().getString(R.string.exit_chat_voice_activity), activity);
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finishSession();
        }
    }

    @Override
    public void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (message.equals(getApplicationContext().getResources().getString(R.string.call_end))) {
                new DialogHelper(this, finishListener).showOkDialog(getApplicationContext().getResources().getString(R.string.hung_up_and_over), getApplicationContext()
                        .getResources().getString(R.string.system_prompt), null);
            } else {
                finish();
            }
        }
    }

    /**
     * Time of the last back press that showed the exit hint; handleBackPress compares against it.
     */
    private long lastBackPressTime;

    @Override
    public void onResult(String result) {
        if (result.equals("ok")) {
        } else if (result.equals("error")) {
        }
    }

    @Override
    public void onPermissionResult(int step) {
        // 0、8 为权限请求码；100 时按 permissionState 申请缺少的权限
        if (step == 0) {
            initSession();
        } else if (step == 8) {
            if (PermissionUtil.checkPermission(this, 0) == PackageManager.PERMISSION_GRANTED) {
                initSession();
            } else {
                permissionState = 2;
                onPermissionResult(100);
            }
        } else if (step == 100) {
            // Step 100 requests the permission recorded in permissionState, 1 for code 8 and 2 for
            // code 0. Any other state requests nothing.
            if (permissionState == 1) {
                PermissionUtil.requestPermission(this, 8);
            } else if (permissionState == 2) {
                PermissionUtil.requestPermission(this, 0);
            }
        }
    }

    /**
     * Stops the timer before showing the confirm dialog, so elapsed time does not grow while it is
     * open. The message differs for calls.
     */
    public void doBindHim(View v) {
        timerHandler.removeCallbacks(timerTask);
        DialogHelper dialogHelper = new DialogHelper(PlayByVoiceActivity.this, endUseListener);
        if (status == 2) {
            dialogHelper.showOkCancelDialog(getApplicationContext().getResources().getString(R.string.will_be_disconnected_after_the_end),
                    getApplicationContext().getResources().getString(R.string.reminder), v);
        } else {
            dialogHelper.showOkCancelDialog(getApplicationContext().getResources().getString(R.string.will_stop_using_after_the_end),
                    getApplicationContext().getResources().getString(R.string.reminder), v);
        }
    }

    /**
     * Order matters: initViews must run before the model block sets the seek bar's max, and
     * waveView must be bound before animateWaterLevel targets it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        requestQueue = Volley.newRequestQueue(this);
        app = ((xingqubangApp) getApplication());
        setContentView(R.layout.activity_play_by_voice);
        Intent intent = getIntent();
        // A missing extra gives -1, which matches none of the mode branches below.
        status = intent.getIntExtra("status", -1);//0 试用 1历史使用
        if (status == 1) {
            isHistory = intent.getBooleanExtra("history", false);
        }

        initViews();
        if (intent != null && intent.getSerializableExtra("model") != null) {
            model = (Article2) intent.getSerializableExtra("model");
            // Seek bar max in seconds, e.g. a 30-minute model gives 1800; without a model the max
            // is one hour, 3600.
            int maxSeconds = model.getMinutes() * 60;
            TextView modelNameText = (TextView) findViewById(R.id.tvModelName);
            modelNameText.setText(model.getTitle());
            runtimeSeekBar.setMax(maxSeconds);
        } else {
            LogUtil2.debug("", "no model");
            runtimeSeekBar.setMax(60 * 60);
        }
        // 波形图
        waveView = (ChuckWaveView) findViewById(R.id.main_wave_v);
        animateWaterLevel(0.5f);
        // 定时器
        timerHandler.postDelayed(timerTask, 10);
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
                .build();

        // Only modes 0 and 1 build the recognizer and upload user words; a call never creates one.
        if (status == 0 || status == 1) {
            initRecognizer();
            updateUserWords();
        }
        // Registering here lets finishAll, called from the close dialog or an errcode 4 reply,
        // close this screen.
        helper.addActivity(this);
        registerCloseReceiver();

        // The control switch is offered only for a call with sex 2.
        if (app.getSex() == 2) {
            if (status == 2) {
                controlIcon.setVisibility(View.VISIBLE);
                startStatusText.setText(getApplicationContext().getResources().getString(R.string.paused));
            } else {
                controlIcon.setVisibility(View.GONE);
                startStatusText.setText(getApplicationContext().getResources().getString(R.string.start));
            }
        } else if (app.getSex() == 1) {
            controlIcon.setVisibility(View.GONE);
            startStatusText.setText(getApplicationContext().getResources().getString(R.string.start));
        }
        // initSession only runs once both permission checks pass. Otherwise the missing one is
        // requested through onPermissionResult.
        if (PermissionUtil.checkPermission(this, 8) == PackageManager.PERMISSION_GRANTED) {
            if (PermissionUtil.checkPermission(this, 0) == PackageManager.PERMISSION_GRANTED) {
                initSession();
            } else {
                permissionState = 2;
                onPermissionResult(100);
            }
        } else {
            // permissionState 1 means check 8 failed. onPermissionResult(100) then requests 8, and
            // its result leads to check 0.
            permissionState = 1;
            onPermissionResult(100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends run()'s loop so amplitude messages stop.
        running = false;
        // heartbeat exists only after initSession for mode 2; the null check covers a refused
        // permission.
        if (status == 2) {
            if (heartbeat != null) {
                heartbeat.unregister();
            }
        }
        timerHandler.removeCallbacks(timerTask);
        waveHandler.removeCallbacks(waveTask);
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        // Modes 0 and 1 always have a recognizer from onCreate, so it is stopped without a null
        // check.
        if (status == 0 || status == 1) {
            recognizer.stopListening();
        }
        if (status == 1) {
            // countId stays 0 unless the count request succeeded, so completion is reported only
            // for sessions the server counted.
            if (countId > 0) {
                requestModelUseComplete();
            }
        }
        if (status == 2) {
            // Both stay null when the permissions were refused and initSession never ran.
            if (callSession != null) {
                callSession.release();
            }
            if (heartbeat != null) {
                heartbeat.disconnect();
            }
            // For sex 1 the app's sub-device type is set back to 0 when the call screen closes.
            if (app.getSex() == 1) {
                app.setSubDeviceType(0);
            }
        }
        // Unregisters from the application context to match registerCloseReceiver.
        getApplicationContext().unregisterReceiver(closeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 判断是否点击了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so back never closes the screen directly;
            // handleBackPress decides.
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil2.debug("", "activityhistory onPause");
        if (status != 2) {
            if (recognizer != null) {
                if (recognizer.isListening()) {
                    isPaused = true;
                    recognizer.stopListening();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil2.debug("", "activityhistory onResume");
        if (status != 2) {
            // Resuming with isPaused true restarts listening; false only makes sure the recognizer
            // is stopped. Neither branch changes the flag's value.
            if (isPaused == true) {
                recognizer.startListening(recognizerListener);
                isPaused = true;
            } else {
                recognizer.stopListening();
                isPaused = false;
            }
        }
        // The heartbeat is registered on each resume while in a call.
        if (status == 2) {
            if (heartbeat != null) {
                heartbeat.register();
            }
        }
        // For sex 2, a bound service in mode 1 resends the model via onBleConnected on every
        // resume. Without a service, the first resume broadcasts a connect request and later ones
        // show the open-device prompt.
        if (app.getSex() == 2) {
            // With sex 2, history sessions send the model's commands on each resume if the
            // device service is bound.
            if (app.getBluetoothService() != null) {
                if (status == 0) {
                } else if (status == 1) {
                    if (status == 1) {
                        onBleConnected(app.getBluetoothService());
                    }
                }
            } else {
                if (connectRetries > 0) {
                    LogUtil2.debug("PlayByVoiceActivity", "blue conn error");
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.open_ble_device), activity);
                } else {
                    connectRetries++;
                    Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                    getApplicationContext().sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil2.debug("", "activityhistory onStop");
    }

    @Override
    public void run() {
        while (running) {
            amplitudeHandler.sendEmptyMessage(0);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
