/*
 * Runs one audio call over the AVChat SDK and passes local microphone audio to speech recognition,
 * which turns speech into control commands. Callers construct it and call init, which registers
 * the online-status observer, creates the record directory and builds the recognizer. attachView
 * then registers the SDK observers, and startCall or acceptCall follows. The observers report to
 * the AnswerCallback view and reset the shared CallStateManager, and many ending paths pass
 * through closeSession. After the call is answered, raw frames reach onAudioFrameFilter and are
 * appended to numbered .pcm files, each handed to the recognizer at 300 frames; onRecognized sends
 * the matching command. release undoes the registrations and hands the record directory to
 * BitmapFileUtil.deleteFile.
 */
package com.zallatec.xqb.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.zallatec.xqb.R;
import com.zallatec.xqb.activity.HeControlWaitingActivity;
import com.zallatec.xqb.callback.AnswerCallback;
import com.zallatec.xqb.config.AudioStorage;
import com.zallatec.xqb.nim.avchat.AvChatHelper;
import com.zallatec.xqb.nim.avchat.CallStateManager;
import com.zallatec.xqb.nim.avchat.activity.CallReasonText;
import com.zallatec.xqb.nim.avchat.state.CallState;
import com.zallatec.voice.nim.command.SpeechCommandMapper;
import com.zallatec.xqb.speech.recognition.RecognitionCallback;
import com.zallatec.xqb.speech.recognition.SpeechRecognizer2;
import com.zallatec.xqb.util.BitmapFileUtil;
import com.zallatec.xqb.util.CommandSender;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.xingqubangApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing AVChatStateObserver lets the SDK call onJoinedChannel, onAudioFrameFilter and
 * onLocalRecordEnd here once observeCallEvents(true) registers this object; implementing
 * RecognitionCallback lets SpeechRecognizer2 hand text to onRecognized.
 */
public class CallSession implements AVChatStateObserver,RecognitionCallback {
    // sdk音视频相关
    private boolean videoCrop;
    /**
     * These settings fields are filled from default shared preferences by loadSettings at the
     * start of each startCall and are then copied into callConfig by applyAvChatConfig.
     */
    private boolean videoRotate;
    private int videoQuality;
    private boolean serverRecordAudio;
    private boolean serverRecordVideo;
    private boolean defaultFrontCamera;
    private boolean callProximity;
    private int hwEncoder;
    private int hwDecoder;
    private boolean fpsReported;
    private int aecMode;
    private int agcMode;
    private int nsMode;
    private int maxBitrate;
    private int deviceRotation;
    private int rotationFixedOffset;
    /**
     * Stream onto the current pcmFile: writeAudioFrame opens it when frameCount is 0, closes it
     * and opens the next one at each rollover, and release closes it.
     */
    private OutputStream pcmStream;
    /**
     * Built in init; writeAudioFrame calls recognize on it at every rollover, and if init has not
     * run, that call throws inside a try block that catches it, so the rollover still goes ahead.
     */
    SpeechRecognizer2 speechRecognizer;
    /**
     * Fixed pool created in init and shut down in release.
     */
    ExecutorService executor;
    private String peerAccount;

    /**
     * Built anew by every startCall; acceptCall passes this same object to the SDK's accept.
     */
    private AVChatOptionalConfig callConfig;
    /**
     * Every log line from this class is written under HeControlWaitingActivity's simple name.
     */
    private static final String TAG = HeControlWaitingActivity.class.getSimpleName();


    private Context context;
    private AnswerCallback callView;

    /**
     * Only the context is kept; its application context must be a xingqubangApp, because
     * onAudioFrameFilter and onRecognized cast it to that type.
     */
    public CallSession(Context context,int call_type){
        this.context=context;
        Log.i("", "PlayByVoiceActivityonCreate");
    }

    /**
     * Registered with the auth service in init and removed again in release.
     */
    Observer<StatusCode> onlineStatusObserver;
    {
        onlineStatusObserver = new Observer<StatusCode>(){
            @Override
            public void onEvent(StatusCode status) {
                if (status.wontAutoLogin()) {
                    // 被踢出、账号切换失败
                }
            }
        };
    }

    /**
     * Masking with 0xFF maps a negative byte into 0 to 255 before conversion, and single digits
     * get a leading zero. Example: {0x0A, -1} gives "0a ff ", with a trailing space; an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {

            String strHex = Integer.toHexString(bytes[i] & 0xFF);
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex); //高位补0
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 基本配置
     */
    String demoAccount = "demo_user05";
    String demoPassword = "<password>";
    String demoPeerAccount = "demo_user06";
    /**
     * Static, so all CallSession instances share it: attachView registers the call-event observers
     * only while it is true and then clears it, and observeCallEvents and hangUp2 set it back to
     * true.
     */
    public static boolean callEventsPending = true;
    /**
     * Static counterpart of callEventsPending for the callee-ack observer, cleared by attachView
     * and set again by observeCalleeAck and hangUp2.
     */
    private static boolean calleeAckPending = true;

    Observer<AVChatTimeOutEvent> timeoutObserver;
    {
        // Incoming and outgoing timeouts each show their own text in the view and as a toast.
        // Neither path calls closeSession, so the active flags keep their values.
        timeoutObserver = new Observer<AVChatTimeOutEvent>() {
            @Override
            public void onEvent(AVChatTimeOutEvent event) {
                if(event == AVChatTimeOutEvent.INCOMING_TIMEOUT){
                    callView.showMessage(context.getResources().getString(R.string.call_time_out));
                    ToastUtil.show(context.getResources().getString(R.string.call_time_out),context);
                }
                if(event == AVChatTimeOutEvent.OUTGOING_TIMEOUT){
                    callView.showMessage(context.getResources().getString(R.string.other_no_answer));
                    ToastUtil.show(context.getResources().getString(R.string.other_no_answer),context);
                }

               // Runs for every timeout event, including any other than the two matched above.
               CallStateManager.getInstance().reset();
            }
        };
    }

    Observer<Integer> autoHangUpObserver;
    {
        // Registered through observeAutoHangUpForLocalPhone in observeCallEvents.
        autoHangUpObserver = new Observer<Integer>(){
            @Override
            public void onEvent(Integer info) {
                CallStateManager.getInstance().reset();
                // In showCloseReason, exit code 6 shows the peer-busy text and toast.
                closeSession(6);
            }
        };
    }



    /**
     * 音视频控制指令
     */
    private boolean audioEnabled = true;

    Observer<AVChatControlEvent> controlObserver;
    {
        controlObserver = new Observer<AVChatControlEvent>() {
            @Override
            public void onEvent(AVChatControlEvent event) {
            }
        };
    }

    /**
     * Cleared together with callActive and connected by closeSession.
     */
    public boolean sessionActive = false; // ongoing call

    /**
     * 挂断通知
     */
    Observer<AVChatCommonEvent> hangUpObserver;
    {
        // When the peer hangs up, the call_end text is shown here directly, then the state is
        // reset and the session closed with code 2. closeSession does not hang up on the server;
        // only hangUp2 does that.
        hangUpObserver = new Observer<AVChatCommonEvent>() {
            @Override
            public void onEvent(AVChatCommonEvent avChatHangUpInfo) {
                callView.showMessage(context.getResources().getString(R.string.call_end));
                CallStateManager.getInstance().reset();
                closeSession(2);
            }
        };
    }

    private boolean connected = false;

    /**
     * 被叫方接听处理
     */
    Observer<AVChatCalleeAckEvent> calleeAckObserver;
    {
        // For every ack the state manager is reset first, and then one of three branches runs.
        // None of the branches calls closeSession, so a busy or rejecting peer leaves the session
        // flags untouched.
        calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
            @Override
            public void onEvent(AVChatCalleeAckEvent ackInfo) {
                LogUtil2.log("", "callAckObserver");

                CallStateManager.getInstance().reset();
                // On agreement the caller side turns on the frame filter, as acceptCall does on
                // the callee side, so from here on writeAudioFrame starts recording.
                if(ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE){

                    LogUtil2.log("", "CALLEE_ACK_AGREE");
                    callView.showMessage(context.getResources().getString(R.string.accept_success_patry));

                    Log.i("", "AVChatAudioFrame 接通 setParameters");
                    AVChatParameters parameters = new AVChatParameters();
                    // 设置之后sdk才回调 onAudioFrameFilter
                    parameters.setBoolean("key_audio_frame_filter", true);
                    AVChatManager.getInstance().setParameters(parameters);

                    // 音视频状态为已接听
                    enableSpeaker();
                } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
                    // This runs after the reset at the top of the handler, so PEER_BUSY is the
                    // state the manager holds afterwards.
                    CallStateManager.getInstance().setState(CallStateManager.State.PEER_BUSY);
                    callView.showMessage(context.getResources().getString(R.string.other_busies));
                    ToastUtil.show(context.getResources().getString(R.string.other_busies), context);
                } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
                    callView.showMessage(context.getResources().getString(R.string.other_refuse_answer));
                    ToastUtil.show(context.getResources().getString(R.string.other_refuse_answer), context);
                }
            }
        };
    }


    /**
     * 其他端接听通知
     */
    Observer<AVChatOnlineAckEvent> onlineAckObserver;
    {
        onlineAckObserver = new Observer<AVChatOnlineAckEvent>() {
            @Override
            public void onEvent(AVChatOnlineAckEvent ackInfo) {
                // Answered on another device: the state is reset for any client type, but only a
                // client type other than 1 goes on to close the local session.
                CallStateManager.getInstance().reset();
                // 1: Android 端
                if (ackInfo.getClientType() != 1) {
                    String client = null;
                    // Only 16 and 4 get a label; any other type leaves client null.
                    switch (ackInfo.getClientType()) {
                        case 16:
                            client = "Web";
                            break;
                        case 4:
                            client = "Windows";
                            break;
                        default:
                            break;
                    }

                    if (client != null && ackInfo.getEvent() != AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE) {
                    }
                   // showCloseReason has no case for -1, so the session is closed without any
                   // message.
                   closeSession(-1);
                }
            }
        };
    }

    /**
     * Index of the .pcm file being written; onRecognized deletes the file at fileIndex - 1, which
     * relies on the increment done at rollover.
     */
    int fileIndex = 0;
    /**
     * The path is fixed when the object is built, but the directory is only created in init, so
     * init must run before the first frame arrives or createNewFile fails and is only logged.
     */
    File pcmFile = new File(AudioStorage.recordDir + "/" + fileIndex + ".pcm");
    /**
     * Frames in the current file; 0 means writeAudioFrame must open a new stream before writing.
     */
    int frameCount = 0;

    //判断存储设备是否严重不足的检查项
    private boolean storageLow = false;
    //主线程的handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Computes the free bytes on external storage. API 18 and above use the long getters; older
     * levels cast each int to long before multiplying, so the product does not overflow int.
     */
    private Runnable storageChecker = new Runnable() {
        @Override
        public void run() {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Example: block size 4096 times 2,000 free blocks is 8,192,000 bytes, which is below
            // 10 MiB.
            @SuppressWarnings("deprecation")
            long available = Build.VERSION.SDK_INT >= 18 ? fs.getBlockSizeLong() * fs.getAvailableBlocksLong()
                    : (long) fs.getBlockSize() * (long) fs.getAvailableBlocks();
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. At or below it, storageLow is set
            // and the check stops posting itself; above it, the check posts itself again in one
            // second on the main looper until closeSession removes it.
            if (available <= 1024*1024*10) {
                storageLow = true;
                onLowStorage();
            } else {
                // check again one second later;
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    private void onLowStorage() {
    }

    /**
     * Starts at INVALID, and startCall sets only the outgoing audio state. An incoming state must
     * be set through setCallState before acceptCall, or acceptCall takes the video branch.
     */
    private CallState callState = CallState.INVALID;
    /**
     * showCloseReason reads it for exit codes 0 and 2 before closeSession clears it.
     */
    public AtomicBoolean callActive = new AtomicBoolean(false);
    /**
     * Holds the value from the last observeCalleeAck call.
     */
    private boolean calleeAckRegistered;
    private int pendingCount = 0;



    /**
     * 设置会话广播屏蔽状态
     */
    private void observeCalleeAck(boolean observe) {
        // Sets the static pending flag to true whether it registers or unregisters. attachView
        // clears the flag only after this returns, so after release or unobserveCalleeAck a later
        // attachView registers again.
        calleeAckRegistered = observe;
        calleeAckPending = true;
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, observe);
    }

    /**
     * 设置音视频广播屏蔽状态
     */
    private void observeCallEvents(boolean observe) {
        callEventsPending = true;
        // Registering this object is what routes the AVChatStateObserver callbacks, audio frames
        // included, to this class.
        AVChatManager.getInstance().observeAVChatState(this, observe);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, observe);
        AVChatManager.getInstance().observeTimeoutNotification(timeoutObserver, observe);
        AVChatManager.getInstance().observeAutoHangUpForLocalPhone(autoHangUpObserver, observe);
    }

    public void unobserveCalleeAck() {
        observeCalleeAck(false);
    }

    /**
     * Ends the session locally only; it neither hangs up on the server nor unregisters observers.
     */
    public void closeSession(int exitCode) {
        Log.i(TAG, "close session -> " + CallReasonText.getReasonText(exitCode));
        // 移除存储不足的检查
        mainHandler.removeCallbacks(storageChecker);
        // Has to come before callActive is cleared, because the 0 and 2 cases of showCloseReason
        // only show call_end while callActive is still true.
        showCloseReason(exitCode);
        callActive.set(false);
        sessionActive = false;
        connected = false;
    }

    /**
     * The view is stored first because every registered observer calls callView. observe=true
     * registers the call-event observers and observe=false registers only the callee-ack observer,
     * so a caller that needs both calls this twice. Because the pending flags are static, another
     * instance's attachView registers nothing until hangUp2, release or an unobserve method sets
     * them back.
     */
    public void attachView(AnswerCallback view, boolean observe) {
        this.callView = view;

        if (observe) {
            if (callEventsPending) {
                observeCallEvents(true);
                callEventsPending = false;
            }
        } else {
            if (calleeAckPending) {
                observeCalleeAck(true);
                calleeAckPending = false;
            }
        }
    }


    public void setCallState(CallState callState) {
        this.callState = callState;
    }


    /**
     * Numeric settings are stored as strings. The first five parse with no guard, so a stored
     * non-numeric value throws NumberFormatException; the AEC, AGC and NS modes default to 2.
     */
    private void loadSettings(SharedPreferences pref) {

        videoCrop = pref.getBoolean(context.getString(R.string.nrtc_setting_vie_crop_key), true);
        videoRotate = pref.getBoolean(context.getString(R.string.nrtc_setting_vie_rotation_key), true);
        videoQuality = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_vie_quality_key), "0"));
        serverRecordAudio = pref.getBoolean(context.getString(R.string.nrtc_setting_other_server_record_audio_key), false);
        serverRecordVideo = pref.getBoolean(context.getString(R.string.nrtc_setting_other_server_record_video_key), false);
        defaultFrontCamera = pref.getBoolean(context.getString(R.string.nrtc_setting_vie_default_front_camera_key), true);
        callProximity = pref.getBoolean(context.getString(R.string.nrtc_setting_voe_call_proximity_key), true);
        hwEncoder = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_vie_hw_encoder_key), "0"));
        hwDecoder = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_vie_hw_decoder_key), "0"));
        fpsReported = pref.getBoolean(context.getString(R.string.nrtc_setting_vie_fps_reported_key), true);
        aecMode = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_voe_audio_aec_key), "2"));
        agcMode = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_voe_audio_agc_key), "2"));
        nsMode = Integer.parseInt(pref.getString(context.getString(R.string.nrtc_setting_voe_audio_ns_key), "2"));
        String maxBitRateStr = pref.getString(context.getString(R.string.nrtc_setting_vie_max_bitrate_key), "0");
        // TextUtils.isDigitsOnly returns true for "", so the isEmpty check is what stops
        // parseInt(""). Example: "1500" gives 1500, while "15k" and "" both give 0.
        maxBitrate = Integer.parseInt(!TextUtils.isDigitsOnly(maxBitRateStr) || TextUtils.isEmpty(maxBitRateStr) ? "0" : maxBitRateStr);
        String defaultDeviceRotationStr = pref.getString(context.getString(R.string.nrtc_setting_other_device_default_rotation_key), "0");
        deviceRotation = Integer.parseInt(!TextUtils.isDigitsOnly(defaultDeviceRotationStr) || TextUtils.isEmpty(defaultDeviceRotationStr) ? "0" : defaultDeviceRotationStr);
        String rotationFixedOffsetStr = pref.getString(context.getString(R.string.nrtc_setting_other_device_rotation_fixed_offset_key), "0");
        rotationFixedOffset = Integer.parseInt(!TextUtils.isDigitsOnly(rotationFixedOffsetStr) || TextUtils.isEmpty(rotationFixedOffsetStr) ? "0" : rotationFixedOffsetStr);
    }

    /**
     * 音频相关：回调的原始音频数据
     */
    @Override
    public int onAudioFrameFilter(AVChatAudioFrame frame) {
        // Frames are written only when the app sex is 1 and local audio is not muted
        // (toggleMute keeps audioEnabled in step). The frame itself is never altered, and the
        // return value is always 0.
        xingqubangApp app = (xingqubangApp) context.getApplicationContext();
        // The app value is read again on every frame, so a change to it takes effect from the next
        // frame.
        if(app.getSex()==1) {
            if (audioEnabled) {
                // 将录制的音频数据输入到分析应用中
                Log.i("", "onAudioFrameFilter:" + bytesToHex(frame.data));
                // The file work runs inline on the thread the SDK uses for this filter callback.
                writeAudioFrame(frame);
            }
        }
        return 0;
    }

    private final int bufferSize = 110;


    /**
     * Rollover threshold in frames, checked against frameCount after every write.
     */
    int framesPerFile = 300;

    /**
     * Appends one frame to the current .pcm file and, once framesPerFile frames are written,
     * closes the file, hands it to the recognizer and moves on to the next index.
     */
    private void writeAudioFrame(AVChatAudioFrame frame) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed create is only logged; the open in append mode below still runs and
                    // throws its own exception if it fails, and the outer catch logs that.
                    if (!pcmFile.exists()) {
                        pcmFile.createNewFile();
                        Log.i(TAG, "创建文件pcm");
                    }
                } catch (IOException e) {
                    Log.i(TAG, "未能创建pcm");
                }
                try {
                    if (frameCount == 0) {
                        pcmStream = new BufferedOutputStream(new FileOutputStream(pcmFile, true));
                    }

                    pcmStream.write(frame.data);
                    // Example: with framesPerFile at 300, the 300th write brings frameCount to
                    // 300, which triggers the rollover below.
                    frameCount++;

                    //数据量达到阀值,通知识别
                    if (frameCount >= framesPerFile) {
                        if (pcmStream != null) {
                            try {
                                pcmStream.close();
                            } catch (IOException e) {
                            }

                        }
                        try {
                            LogUtil2.log("", "Recpgmose will doRecogise filename" + pcmFile.getCanonicalPath());
                            // The recognizer gets the canonical path, and any exception is caught
                            // here so the counter and index below still advance.
                            speechRecognizer.recognize(3, pcmFile.getCanonicalPath());
                        } catch (Exception e) {
                            Log.i("", "write to delete:" + e.getMessage());
                        }

                        // Example: after frame 300 of 0.pcm, frameCount becomes 0, fileIndex
                        // becomes 1 and writing goes on into 1.pcm.
                        frameCount = 0;
                        fileIndex++;
                        pcmFile = new File(AudioStorage.recordDir + "/" + fileIndex + ".pcm");
                        pcmStream = new BufferedOutputStream(new FileOutputStream(pcmFile, true));
                        Log.i("", "write to pcmToWav:");
                    }
                } catch (Exception er) {
                    Log.i("", "pcm_os.write er:" + er.getMessage());
                }
            }
        };
        // run() is called directly, not submitted to the executor, so each frame is written before
        // the filter returns.
        runnable.run();
    }

    /**
     * 视频相关：回调的原始视频数据
     */
    @Override
    public int onVideoFrameFilter(AVChatVideoFrame frame) {

        return 0;
    }

    @Override
    public void onAudioOutputDeviceChanged(int device) {

    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {
    }
    /**
     * Each outgoing call reloads the preferences, rebuilds callConfig and enables AvChatHelper
     * before the request is sent. member_id is stored under "he_member_id", which onRecognized
     * reads back when it sends commands. Only AUDIO sets callState; other types leave it as it
     * was.
     */
    public  void startCall(final String account, final AVChatType callType,int member_id) {
        callConfig = new AVChatOptionalConfig();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        loadSettings(pref);
        applyAvChatConfig();

        startSession();
        CallStateManager.getInstance().setState(CallStateManager.State.CONNECTING); // 开始呼叫
        //member_id
        PrefsUtil.putString(context, "he_member_id", ""+member_id);
        peerAccount = account;
        if (callType == AVChatType.AUDIO) {
            setCallState(CallState.OUTGOING_AUDIO_CALLING);
        }

        AVChatNotifyOption notifyOption = new AVChatNotifyOption();
        // Extra payload sent to the callee with the call notification.
        notifyOption.extendMessage = "extra_data";
        // 呼叫请求
        AVChatManager.getInstance().call(account, callType, callConfig, notifyOption, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData data) {
                // Success here only means the request went out; the channel result arrives later
                // through onJoinedChannel and onConnectResult.
                DialogMaker.dismissProgressDialog();
                LogUtil2.log("", "AVChatUI outGoingCalling callon Success");
            }

            @Override
            public void onFailed(int code) {
                LogUtil.d(TAG, "avChat call failed code->" + code);
                DialogMaker.dismissProgressDialog();
                CallStateManager.getInstance().reset();
                // 403, 11001 and 408 each get their own text; any other code gets the generic
                // call-failed text. All of them end in closeSession(-1), which adds no message.
                if (code == 403) {
                    ToastUtil.show(context.getResources().getString(R.string.avchat_no_permission), context);
                    callView.showMessage(context.getResources().getString(R.string.avchat_no_permission));
                } else if (code == 11001) {
                    ToastUtil.show(context.getResources().getString(
                            R.string.other_off_line_already), context);
                    callView.showMessage(context.getResources().getString(
                            R.string.other_off_line_already));
                } else if (code == 408) {
                    ToastUtil.show(context.getResources().getString(
                            R.string.call_voice_tiime_out), context);
                    callView.showMessage(context.getResources().getString(
                            R.string.call_voice_tiime_out));
                } else {
                    callView.showMessage(context.getResources().getString(R.string.avchat_call_failed));
                    ToastUtil.show(context.getResources().getString(R.string.avchat_call_failed), context);
                }
                // Every failure is reported to the view, which closes the calling screen.
                closeSession(-1);
            }

            @Override
            public void onException(Throwable e) {
                LogUtil.d(TAG, "avChat call onException->" + e);
                DialogMaker.dismissProgressDialog();
                CallStateManager.getInstance().reset();
                callView.showMessage(context.getResources().getString(R.string.avchat_call_failed));
            }
        });
    }

    public void unobserveCallEvents() {
        observeCallEvents(false);
    }

    /**
     * Maps exit codes to view messages and toasts. 0 and 2 show call_end only while callActive is
     * true; 6 shows peer busy; 4, 8 and 10 show the network error text; 21, 12, 13 and 14 each
     * have their own text. Codes such as -1, 19 and 20 show nothing. Example: onConnectResult(401)
     * leads to closeSession(10), which shows the network error text and toast.
     */
    public void showCloseReason(int exitCode) {
        switch (exitCode) {
            case 0:
            case 2:
                if (callActive.get()) {
                    callView.showMessage(context.getResources().getString(R.string.call_end));
                }
                break;
            case 6:
                callView.showMessage(context.getResources().getString(R.string.avchat_peer_busy));
                ToastUtil.show(context.getResources().getString(R.string.avchat_peer_busy),context);
                break;
            case 4:
            case 8:
            case 10:
                callView.showMessage(context.getResources().getString(
                        R.string.avchat_net_error_then_quit));
                ToastUtil.show(context.getResources().getString(
                        R.string.avchat_net_error_then_quit),context);
                break;
            case 21:
                callView.showMessage(context.getResources().getString(
                        R.string.avchat_local_call_busy));
                ToastUtil.show(context.getResources().getString(
                        R.string.avchat_local_call_busy),context);
                break;
            case 12:
                callView.showMessage(context.getResources().getString(
                        R.string.avchat_local_protocol_low_version));
                ToastUtil.show(context.getResources().getString(
                        R.string.avchat_local_protocol_low_version),context);
                break;
            case 13:
                callView.showMessage(context.getResources().getString(
                        R.string.avchat_peer_protocol_low_version));
                ToastUtil.show(context.getResources().getString(
                        R.string.avchat_peer_protocol_low_version),context);
                break;
            case 14:
                callView.showMessage(context.getResources().getString(
                        R.string.avchat_invalid_channel_id));
                ToastUtil.show(context.getResources().getString(
                        R.string.avchat_invalid_channel_id),context);
                break;
            default:
                break;
        }
    }

    /**
     * Must run before attachView is used for a call and before audio frames arrive, since it
     * creates the directory the .pcm files go into and the recognizer that writeAudioFrame uses.
     */
    public void init() {
        // 监听在线状态
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        // Ten threads, later shut down by release.
        executor = Executors.newFixedThreadPool(10);
        //录音文件目录
        File dir=new File(AudioStorage.recordDir);
        if(!dir.exists())
        {
            dir.mkdirs();
        }
        speechRecognizer = new SpeechRecognizer2(context,this);
    }

    /**
     * Ends a call from this side, and only exit codes 2, 19 and 20 send a hang-up request to the
     * server. The hang-up result arrives later; everything below it runs at once.
     */
    public void hangUp2(int type) {
        //仅这些退出码需要向服务器挂断
        if (type == 2 || type == 19 || type == 20) {
            AVChatManager.getInstance().hangUp(new AVChatCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    callView.showMessage("挂断通话");
                }

                @Override
                public void onFailed(int code) {
                    LogUtil.d(TAG, "hangup onFailed->" + code);
                }

                @Override
                public void onException(Throwable exception) {
                    LogUtil.d(TAG, "hangup onException->" + exception);
                }
            });
        }
        // Setting both static flags back makes the next attachView register its observers again,
        // though nothing here unregisters them.
        calleeAckPending = true;
        callEventsPending = true;
        closeSession(type);
        CallStateManager.getInstance().reset();
    }

    /**
     * ************************ 接听、拒绝、挂断 **************************
     */

    public void acceptCall() {
        if (callState == CallState.INCOMING_AUDIO_CALLING) {
            // The state must change before acceptPendingCall runs: that method calls acceptCall
            // again while the state is INCOMING_AUDIO_CALLING, and with AUDIO_CONNECTING already
            // set it falls through to its default case instead.
            setCallState(CallState.AUDIO_CONNECTING);
            acceptPendingCall();
        } else {
            setCallState(CallState.VIDEO_CONNECTING);
        }
        // On success the frame filter is switched on and the speaker enabled, as on the caller
        // side; onFailed closes the session with code 20, which shows no message, and onException
        // only logs.
        AVChatManager.getInstance().accept(callConfig, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                LogUtil.i(TAG, "accept success");
                callView.showMessage(context.getResources().getString(R.string.answer_success));
                ToastUtil.show(context.getResources().getString(R.string.answer_success),context);
                AVChatParameters parameters = new AVChatParameters();
                // 设置之后sdk才回调 onAudioFrameFilter
                parameters.setBoolean("key_audio_frame_filter", true);

                AVChatManager.getInstance().setParameters(parameters);

                enableSpeaker();
            }

            @Override
            public void onFailed(int code) {
                // -1 gets the start-voice failure text; every other code gets the connection
                // failure text.
                if (code == -1) {
                    callView.showMessage(context.getResources().getString(R.string.start_voice_fail));
                    ToastUtil.show(context.getResources().getString(R.string.start_voice_fail),context);
                } else {
                    callView.showMessage(context.getResources().getString(R.string.build_connect_fail));
                    ToastUtil.show(context.getResources().getString(R.string.build_connect_fail),context);
                }
                LogUtil.e(TAG, "accept onFailed->" + code);
                closeSession(20);
            }

            @Override
            public void onException(Throwable exception) {
                LogUtil.d(TAG, "accept exception->" + exception);
            }
        });
        // Runs as soon as the accept request is issued, before any of the callbacks above.
        CallStateManager.getInstance().reset();
    }

    /**
     * 网络通话建立
     */
    protected void onConnectResult(int code) {
        // Maps the channel join result to an exit code. 200 does nothing, 101 gives 19 (silent),
        // 401 gives 10, 417 gives 14, and any other code gives 10. Example: 417 leads to
        // closeSession(14) and the invalid-channel message.
        LogUtil.i(TAG, "result code->" + code);
        if (code == 200) {
            android.util.Log.d(TAG, "onConnectServer success");
        } else if (code == 101) {
            this.closeSession(19);
        } else if (code == 401) {
            this.closeSession(10);
        } else if (code == 417) {
            this.closeSession(14);
        } else {
            this.closeSession(10);
        }
    }

    /**
     * Acts only when the speaker is off, when it sets !false, which is true, so repeated calls
     * leave the speaker on instead of toggling it.
     */
    public void enableSpeaker() {
        if(AVChatManager.getInstance().speakerEnabled() == false) {
            AVChatManager.getInstance().setSpeaker(!AVChatManager.getInstance().speakerEnabled());

        }
    }

    /**
     * Both branches set a state that acceptCall has already set. For audio, acceptCall calls back
     * into this method, which by then sees AUDIO_CONNECTING and takes the default case.
     */
    public void acceptPendingCall() {
        switch (callState) {
            case INCOMING_AUDIO_CALLING:
                acceptCall();
                setCallState(CallState.AUDIO_CONNECTING);
                break;
            case INCOMING_VIDEO_CALLING:
                acceptCall();
                setCallState(CallState.VIDEO_CONNECTING);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps audioEnabled matched to the SDK mute state, and audioEnabled decides whether
     * onAudioFrameFilter records frames. The SDK's mute state is read rather than the field, so
     * the SDK wins if they ever differ.
     */
    public void toggleMute() {
        if(AVChatManager.getInstance().isLocalAudioMuted() == false) {
            AVChatManager.getInstance().muteLocalAudio(true);
            audioEnabled=false;
        } else {
            AVChatManager.getInstance(). muteLocalAudio(false);
            audioEnabled=true;
        }
    }

    /**
     * Always returns true.
     */
    public boolean startSession() {
        AvChatHelper.getInstance().setEnabled(true);

        return true;
    }




    /**
     * Undoes init and attachView: both observer groups are unregistered, which also sets the
     * static pending flags back to true, and the output stream is closed with errors ignored.
     */
    public void release() {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        AvChatHelper.getInstance().setEnabled(false);
        observeCalleeAck(false);
        observeCallEvents(false);


        if(pcmStream!=null)
        {
            try {
                pcmStream.close();
            } catch (IOException e) {
            }
        }
        try {
            // Exceptions are swallowed, including the NullPointerException when init never ran and
            // executor is still null.
            executor.shutdown();
        } catch (Exception re) {

        }
        // fileIndex, frameCount and pcmFile are not reset, so numbering on this instance carries
        // on from where it stopped.
        BitmapFileUtil.deleteFile(new File(AudioStorage.recordDir));
    }

    @Override
    public void onStartLiveResult(int code) {

    }

    @Override
    public void onStopLiveResult(int code) {

    }

    @Override
    public void onJoinedChannel(int code, String s, String s1) {
        // The SDK's join code goes straight to onConnectResult, which decides whether to close the
        // session.
        onConnectResult(code);

    }

    @Override
    public void onLeaveChannel() {

    }

    @Override
    public void onUserJoined(String account) {
        Log.d(TAG, "onUserJoin -> " + account);
    }

    @Override
    public void onUserLeave(String account, int event) {
        Log.d(TAG, "onUserLeave -> " + account);
    }

    @Override
    public void onProtocolIncompatible(int status) {

    }

    @Override
    public void onDisconnectServer() {

    }

    @Override
    public void onCallEstablished() {
        Log.d(TAG, "onCallEstablished");
    }

    @Override
    public void onConnectionTypeChanged(int netType) {

    }

    @Override
    public void onDeviceEvent(int code, String desc) {

    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {

    }

    @Override
    public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {

    }

    @Override
    public void onVideoFpsReported(String account, int fps) {

    }

    @Override
    public void onFirstVideoFrameRendered(String account) {

    }

    @Override
    public void onLocalRecordEnd(String[] files, int event) {
        // With files, the message names the parent directory of the first file. Without files,
        // only event 1 shows the low-memory text; with files, any non-zero event does.
        if(files!=null && files.length>0){
            String first = files[0];
            String dir =  new File(first).getParent();
            String text;
            // Example: event 2 with one file "/a/b.mp4" gives the low-memory text followed by the
            // saved-to text with "/a".
            if(event==0){
                text = "录制已结束";
            }else{
                text = "你的手机内存不足, 录制已结束";
            }
            if(!TextUtils.isEmpty(dir)){
                text += ", 录制文件已保存至：" + dir;
            }

            ToastUtil.show(text,context);
        }else{
            if (event==1){
                // 内存不足
                ToastUtil.show(context.getResources().getString(R.string.no_enough_memory),context);
            }else {
                ToastUtil.show(context.getResources().getString(R.string.record_end),context);
            }
        }



    }

    @Override
    public void onTakeSnapshotResult(String s, boolean b, String s1) {

    }

    @Override
    public void onNetworkQuality(String user, int quality) {

    }


    /**
     * Copies the loaded settings into callConfig; startCall has to create callConfig before this
     * runs.
     */
    private void applyAvChatConfig() {
        callConfig.enableCallProximity(callProximity)
                .enableVideoCrop(videoCrop)
                .enableVideoRotate(videoRotate)
                .enableServerRecordAudio(serverRecordAudio)
                .enableServerRecordVideo(serverRecordVideo)
                .setDefaultFrontCamera(defaultFrontCamera)
                .setVideoQuality(videoQuality)
                .enableVideoFpsReported(fpsReported)
                .setDefaultDeviceRotation(deviceRotation)
                .setDeviceRotationFixedOffset(rotationFixedOffset);

        // The setting is multiplied by 1024 only when positive. Example: 1500 gives 1,536,000; 0
        // leaves the SDK default.
        if (maxBitrate > 0) {
            callConfig.setVideoMaxBitrate(maxBitrate * 1024);
        }

        // In this and the switches below, only 0, 1 and 2 are mapped; any other stored value
        // leaves that SDK mode unset.
        switch (aecMode) {
            case 0:
                callConfig.setAudioEffectAECMode("audio_effect_mode_disable");
                break;
            case 1:
                callConfig.setAudioEffectAECMode("audio_effect_mode_sdk_builtin_priority");
                break;
            case 2:
                callConfig.setAudioEffectAECMode("audio_effect_mode_platform_builtin_priority");
                break;
        }

        switch (agcMode) {
            case 0:
                callConfig.setAudioEffectAGCMode("audio_effect_mode_disable");
                break;
            case 1:
                callConfig.setAudioEffectAGCMode("audio_effect_mode_sdk_builtin_priority");
                break;
            case 2:
                callConfig.setAudioEffectAGCMode("audio_effect_mode_platform_builtin_priority");
                break;
        }

        switch (nsMode) {
            case 0:
                callConfig.setAudioEffectNSMode("audio_effect_mode_disable");
                break;
            case 1:
                callConfig.setAudioEffectNSMode("audio_effect_mode_sdk_builtin_priority");
                break;
            case 2:
                callConfig.setAudioEffectNSMode("audio_effect_mode_platform_builtin_priority");
                break;
        }

        switch (hwEncoder) {
            case 0:
                callConfig.setVideoEncoderMode("media_codec_auto");
                break;
            case 1:
                callConfig.setVideoEncoderMode("media_codec_software");
                break;
            case 2:
                callConfig.setVideoEncoderMode("media_codec_hardware");
                break;
        }

        switch (hwDecoder) {
            case 0:
                callConfig.setVideoDecoderMode("media_codec_auto");
                break;
            case 1:
                callConfig.setVideoDecoderMode("media_codec_software");
                break;
            case 2:
                callConfig.setVideoDecoderMode("media_codec_hardware");
                break;
        }

        // 观众模式
        callConfig.enableAudienceRole(true);
    }


    /***************************** recog ****************************/
    @Override
    public void onRecognized(String text) {
        // Null or empty text does nothing at all, not even the file deletion below.
        if(text!=null&&text.length()>0)
        {
            LogUtil2.log("PlayByVoiceActivity","Recpgmose result:"+text);
            LogUtil2.log("PlayByVoiceActivity","Recpgmose StringToCommand:"+ SpeechCommandMapper.parseCommand(text));

            // will do send command to server
            /*** 发送网络通讯  */
            xingqubangApp app = (xingqubangApp) context.getApplicationContext();
            // Only sex 1 turns speech into commands, matching the check that gates audio
            // capture.
            if(app.getSex()==1) {
                // The raw text is shown first; an empty command from SpeechCommandMapper sends
                // nothing.
                ToastUtil.show(text,context);
                if (text != null && text.length() > 0) {
                    String command = SpeechCommandMapper.parseCommand(text);
                    if (command != null && command.length() > 0) {
                        boolean sent=false;
                        // If the "islogin" flag is set, the command is sent at once; otherwise a
                        // login is tried first and the command is sent only if it succeeds. The
                        // member id comes from the value startCall stored, defaulting to "".
                        if (PrefsUtil.getBoolean(context, "islogin", false)) {
                            sent = CommandSender.sendCommand(app, app.getHeartbeat(), context, command, PrefsUtil.getString(context, "he_member_id", ""));
                            if (sent)
                                LogUtil2.log("ChatManager", "send control data:" + sent);
                        } else if (CommandSender.sendLogin(app, app.getHeartbeat(), context)) {
                            sent = CommandSender.sendCommand(app, app.getHeartbeat(), context, command, PrefsUtil.getString(context, "he_member_id", ""));
                            if (sent)
                                LogUtil2.log("ChatManager", "send control data:" + sent);
                            LogUtil2.log("MainActivity", "send sendHeart login:" + "ok");
                        } else {
                            LogUtil2.log("MainActivity", "send sendHeart login:" + "error");
                        }

                    }
                }
            }
            // Deletes the file just recognized; recording has already moved on to the next index.
            new File(AudioStorage.recordDir + "/" + (fileIndex - 1) + ".pcm").delete();
        }
    }
}
