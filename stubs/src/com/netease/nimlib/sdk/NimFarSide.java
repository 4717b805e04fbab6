// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): the far side (the other party), for tests and harnesses.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.standin.NimEngine;

import java.util.List;

/**
 * NOT part of the NIM SDK: the other party of the NIM stand-in, played by a test or harness.
 * Each method returns false (and does nothing) when the current state does not allow it.
 * Events reach the app's observers on the main thread, as the SDK's would; audio frames are given
 * on the calling thread.
 */
public final class NimFarSide {

    /** The state of the one call the stand-in holds. */
    public enum CallState {
        IDLE, OUTGOING, INCOMING, IN_CALL
    }

    private NimFarSide() {
    }

    /**
     * The callee answers our outgoing call: CALLEE_ACK_AGREE (the call is then established:
     * onUserJoined(peer), onCallEstablished()), CALLEE_ACK_REJECT or CALLEE_ACK_BUSY (the call ends).
     * Goes to the observers of AVChatManager.observeCalleeAckNotification.
     */
    public static boolean answer(AVChatEventType ack) {
        if (ack != AVChatEventType.CALLEE_ACK_AGREE && ack != AVChatEventType.CALLEE_ACK_REJECT
                && ack != AVChatEventType.CALLEE_ACK_BUSY) {
            throw new IllegalArgumentException("not a callee answer: " + ack);
        }
        final String peer;
        final AVChatCalleeAckEvent event;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.callState != CallState.OUTGOING) {
                return false;
            }
            peer = NimEngine.peerAccount;
            event = new AVChatCalleeAckEvent(NimEngine.chatId, peer, NimEngine.chatType, ack);
        }
        if (ack == AVChatEventType.CALLEE_ACK_AGREE) {
            synchronized (NimEngine.LOCK) {
                NimEngine.callState = CallState.IN_CALL;
            }
        } else {
            NimEngine.endCall();
        }
        NimEngine.deliver(NimEngine.calleeAckObservers, event);
        if (ack == AVChatEventType.CALLEE_ACK_AGREE) {
            final List<AVChatStateObserver> observers = NimEngine.copy(NimEngine.stateObservers);
            NimEngine.post(new Runnable() {
                @Override
                public void run() {
                    for (AVChatStateObserver o : observers) {
                        o.onUserJoined(peer);
                        o.onCallEstablished();
                    }
                }
            });
        }
        return true;
    }

    /**
     * The ringing call times out: our outgoing call unanswered (OUTGOING_TIMEOUT) or an incoming call
     * we did not answer (INCOMING_TIMEOUT). Goes to observeTimeoutNotification's observers.
     */
    public static boolean timeout() {
        AVChatTimeOutEvent event;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.callState == CallState.OUTGOING) {
                event = AVChatTimeOutEvent.OUTGOING_TIMEOUT;
            } else if (NimEngine.callState == CallState.INCOMING) {
                event = AVChatTimeOutEvent.INCOMING_TIMEOUT;
            } else {
                return false;
            }
        }
        NimEngine.endCall();
        NimEngine.deliver(NimEngine.timeoutObservers, event);
        return true;
    }

    /**
     * The other party hangs up (or cancels its ringing call): onUserLeave(peer, 0) to the state
     * observers, then an AVChatCommonEvent to observeHangUpNotification's observers.
     */
    public static boolean hangUp() {
        final String peer;
        final AVChatCommonEvent event;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.callState == CallState.IDLE) {
                return false;
            }
            peer = NimEngine.peerAccount;
            event = new AVChatCommonEvent(NimEngine.chatId, peer, NimEngine.chatType);
        }
        NimEngine.endCall();
        final List<AVChatStateObserver> observers = NimEngine.copy(NimEngine.stateObservers);
        NimEngine.post(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserver o : observers) {
                    o.onUserLeave(peer, 0);
                }
            }
        });
        NimEngine.deliver(NimEngine.hangUpObservers, event);
        return true;
    }

    /**
     * fromAccount calls us (an audio call): the AVChatData goes to the observers of
     * AVChatManager.observeIncomingCall; the app answers with AVChatManager.accept or hangUp.
     * False when a call is already running (the stand-in holds one call).
     */
    public static boolean incomingCall(String fromAccount) {
        final AVChatData data;
        synchronized (NimEngine.LOCK) {
            if (NimEngine.callState != CallState.IDLE) {
                return false;
            }
            NimEngine.callState = CallState.INCOMING;
            NimEngine.peerAccount = fromAccount;
            NimEngine.chatId++;
            NimEngine.chatType = AVChatType.AUDIO;
            data = new AVChatData(NimEngine.chatId, fromAccount, AVChatType.AUDIO, null);
        }
        NimEngine.deliver(NimEngine.incomingCallObservers, data);
        return true;
    }

    /**
     * One frame of call audio (raw PCM bytes) reaches onAudioFrameFilter of the state observers, on
     * the calling thread. Only during an established call whose frame filter is on
     * (AVChatParameters.KEY_AUDIO_FRAME_FILTER set true); false otherwise.
     */
    public static boolean sendAudioFrame(byte[] data) {
        return NimEngine.audioFrame(data);
    }

    /** fromAccount asks to be our friend: a SystemMessage of type AddFriend to the system-message observers. */
    public static boolean addFriendRequest(String fromAccount) {
        NimEngine.deliver(NimEngine.systemMessageObservers,
                new SystemMessage(SystemMessageType.AddFriend, fromAccount, "", System.currentTimeMillis()));
        return true;
    }

    public static CallState getCallState() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.callState;
        }
    }

    /** The other party of the current (or last) call. */
    public static String getPeerAccount() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.peerAccount;
        }
    }

    /** The account logged in, or null. */
    public static String getLoginAccount() {
        synchronized (NimEngine.LOCK) {
            return NimEngine.status == StatusCode.LOGINED && NimEngine.loginInfo != null
                    ? NimEngine.loginInfo.getAccount() : null;
        }
    }

    /** Back to a fresh start: logged out, no friends, no call (the running app keeps its observers). */
    public static void reset() {
        NimEngine.reset();
    }
}
