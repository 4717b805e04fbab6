// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.NimFarSide;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.standin.NimEngine;

import java.util.List;

/**
 * Audio/video calls. The stand-in holds one call at a time, in memory; the other party is played by
 * NimFarSide. Callbacks and events come on the main thread. Failure code -1: not logged in, or a call
 * is already running (call), or no call to accept / hang up.
 */
public class AVChatManager {

    private static final AVChatManager INSTANCE = new AVChatManager();

    private AVChatManager() {
    }

    public static AVChatManager getInstance() {
        return INSTANCE;
    }

    private static <T> void fail(final AVChatCallback<T> callback) {
        if (callback == null) {
            return;
        }
        NimEngine.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(-1);
            }
        });
    }

    /** Calls account; on success the call is ringing at the other party (NimFarSide.answer ...). */
    public void call(String account, AVChatType callType, AVChatOptionalConfig config,
                     AVChatNotifyOption notifyOption, final AVChatCallback<AVChatData> callback) {
        final AVChatData data;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.status != StatusCode.LOGINED || NimEngine.callState != NimFarSide.CallState.IDLE
                    || account == null) {
                data = null;
            } else {
                NimEngine.callState = NimFarSide.CallState.OUTGOING;
                NimEngine.peerAccount = account;
                NimEngine.chatId++;
                NimEngine.chatType = callType;
                data = new AVChatData(NimEngine.chatId, account, callType,
                        notifyOption == null ? null : notifyOption.extendMessage);
            }
        }
        if (data == null) {
            fail(callback);
            return;
        }
        final List<AVChatStateObserver> observers = NimEngine.copy(NimEngine.stateObservers);
        NimEngine.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(data);
                }
                for (AVChatStateObserver o : observers) {
                    o.onJoinedChannel(200, null, null);
                }
            }
        });
    }

    /** Accepts the incoming call; then both parties are in the call. */
    public void accept(AVChatOptionalConfig config, final AVChatCallback<Void> callback) {
        final String peer;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.callState != NimFarSide.CallState.INCOMING) {
                peer = null;
            } else {
                NimEngine.callState = NimFarSide.CallState.IN_CALL;
                peer = NimEngine.peerAccount;
            }
        }
        if (peer == null) {
            fail(callback);
            return;
        }
        final List<AVChatStateObserver> observers = NimEngine.copy(NimEngine.stateObservers);
        NimEngine.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                for (AVChatStateObserver o : observers) {
                    o.onJoinedChannel(200, null, null);
                    o.onUserJoined(peer);
                    o.onCallEstablished();
                }
            }
        });
    }

    /** Hangs up (or rejects) the running call. */
    public void hangUp(final AVChatCallback<Void> callback) {
        boolean had;
        synchronized (NimEngine.LOCK) {
            had = NimEngine.callState != NimFarSide.CallState.IDLE;
        }
        if (!had) {
            fail(callback);
            return;
        }
        NimEngine.endCall();
        final List<AVChatStateObserver> observers = NimEngine.copy(NimEngine.stateObservers);
        NimEngine.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                for (AVChatStateObserver o : observers) {
                    o.onLeaveChannel();
                }
            }
        });
    }

    /** KEY_AUDIO_FRAME_FILTER true: audio frames of the call go to onAudioFrameFilter. */
    public void setParameters(AVChatParameters parameters) {
        // Only KEY_AUDIO_FRAME_FILTER is read; any other key in parameters is ignored here, while
        // the SDK applies each parameter it defines.
        if (parameters != null && parameters.containsKey(AVChatParameters.KEY_AUDIO_FRAME_FILTER)) {
            synchronized (NimEngine.LOCK) {
                NimEngine.frameFilter = parameters.getBoolean(AVChatParameters.KEY_AUDIO_FRAME_FILTER);
            }
        }
    }

    public boolean speakerEnabled() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.speaker;
        }
    }

    public void setSpeaker(boolean on) {
        synchronized (NimEngine.LOCK) {
            // Only the flag is stored; the SDK also switches the call audio to or from the
            // loudspeaker, which does not happen here.
            NimEngine.speaker = on;
        }
    }

    public boolean isLocalAudioMuted() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.muted;
        }
    }

    public void muteLocalAudio(boolean mute) {
        synchronized (NimEngine.LOCK) {
            // Only the flag is stored and no microphone is touched, whereas the SDK stops sending
            // local audio to the other party.
            NimEngine.muted = mute;
        }
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        NimEngine.observe(NimEngine.stateObservers, observer, register);
    }

    /** The callee's answer to our call. */
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimEngine.observe(NimEngine.calleeAckObservers, observer, register);
    }

    /** The other party hung up. */
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimEngine.observe(NimEngine.hangUpObservers, observer, register);
    }

    public void observeTimeoutNotification(Observer<AVChatTimeOutEvent> observer, boolean register) {
        NimEngine.observe(NimEngine.timeoutObservers, observer, register);
    }

    /** The call was ended because a phone call came in on this phone. */
    public void observeAutoHangUpForLocalPhone(Observer<Integer> observer, boolean register) {
        NimEngine.observe(NimEngine.autoHangUpObservers, observer, register);
    }

    /** Calls coming in from another party (NimFarSide.incomingCall). */
    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        NimEngine.observe(NimEngine.incomingCallObservers, observer, register);
    }
}
