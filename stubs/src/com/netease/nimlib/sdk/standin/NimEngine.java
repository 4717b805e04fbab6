// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NimFarSide;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * INTERNAL state of the NIM stand-in (login, friends, observers, the one call). The app uses the
 * SDK's own API (NIMClient, AVChatManager ...); tests play the other party through
 * {@link NimFarSide}. Everything told to the app is posted to the main thread, except audio frames.
 */
public final class NimEngine {

    private NimEngine() {
    }

    public static final Object LOCK = new Object();

    // ---- login
    public static Context context;
    public static StatusCode status = StatusCode.UNLOGIN;
    public static LoginInfo loginInfo;
    public static boolean notificationEnabled = true;
    public static StatusBarNotificationConfig notificationConfig;
    public static final List<Observer<StatusCode>> onlineObservers = new ArrayList<Observer<StatusCode>>();

    // ---- friends and system messages
    public static final Set<String> friends = new HashSet<String>();
    public static final List<Observer<SystemMessage>> systemMessageObservers = new ArrayList<Observer<SystemMessage>>();

    // ---- the call
    public static NimFarSide.CallState callState = NimFarSide.CallState.IDLE;
    public static String peerAccount;
    public static long chatId;
    public static AVChatType chatType;
    public static boolean frameFilter;
    public static boolean speaker;
    public static boolean muted;
    public static final List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new ArrayList<Observer<AVChatCalleeAckEvent>>();
    public static final List<AVChatStateObserver> stateObservers = new ArrayList<AVChatStateObserver>();
    public static final List<Observer<AVChatCommonEvent>> hangUpObservers = new ArrayList<Observer<AVChatCommonEvent>>();
    public static final List<Observer<AVChatTimeOutEvent>> timeoutObservers = new ArrayList<Observer<AVChatTimeOutEvent>>();
    public static final List<Observer<Integer>> autoHangUpObservers = new ArrayList<Observer<Integer>>();
    public static final List<Observer<AVChatData>> incomingCallObservers = new ArrayList<Observer<AVChatData>>();

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Adds (register) or removes an observer. */
    public static <T> void observe(List<T> list, T observer, boolean register) {
        if (observer == null) {
            return;
        }
        synchronized (LOCK) {
            list.remove(observer);
            if (register) {
                list.add(observer);
            }
        }
    }

    public static <T> List<T> copy(List<T> list) {
        synchronized (LOCK) {
            return new ArrayList<T>(list);
        }
    }

    /** Posts event to each observer in list (as registered when the event is posted). */
    public static <T> void deliver(List<Observer<T>> list, final T event) {
        final List<Observer<T>> targets = copy(list);
        post(new Runnable() {
            @Override
            public void run() {
                for (Observer<T> o : targets) {
                    o.onEvent(event);
                }
            }
        });
    }

    public static void setStatus(StatusCode newStatus) {
        synchronized (LOCK) {
            if (status == newStatus) {
                return;
            }
            status = newStatus;
        }
        deliver(onlineObservers, newStatus);
    }

    /** Ends the call state (after hang-up, reject, timeout ...). */
    public static void endCall() {
        synchronized (LOCK) {
            callState = NimFarSide.CallState.IDLE;
            frameFilter = false;
            muted = false;
        }
    }

    /** Gives one audio frame to the state observers, on the calling thread. */
    public static boolean audioFrame(byte[] data) {
        List<AVChatStateObserver> targets;
        synchronized (LOCK) {
            if (callState != NimFarSide.CallState.IN_CALL || !frameFilter) {
                return false;
            }
            targets = new ArrayList<AVChatStateObserver>(stateObservers);
        }
        for (AVChatStateObserver o : targets) {
            o.onAudioFrameFilter(new AVChatAudioFrame(data));
        }
        return true;
    }

    /** A request outcome given to its callback on the main thread, also if the callback is set late. */
    public static final class Future<T> implements AbortableFuture<T> {
        private RequestCallback<T> callback;
        private boolean done;
        private boolean aborted;
        private boolean success;
        private int code;
        private T result;
        private final Runnable onSuccess;

        /** A pending future; onSuccess (may be null) runs on the main thread when it succeeds. */
        public Future(Runnable onSuccess) {
            this.onSuccess = onSuccess;
        }

        /** Ends the future on the main thread with success (result) or failure (code). */
        public Future<T> complete(final boolean ok, final T value, final int failCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    RequestCallback<T> cb;
                    synchronized (Future.this) {
                        if (aborted || done) {
                            return;
                        }
                        done = true;
                        success = ok;
                        result = value;
                        code = failCode;
                        cb = callback;
                    }
                    if (ok && onSuccess != null) {
                        onSuccess.run();
                    }
                    tell(cb);
                }
            });
            return this;
        }

        private void tell(RequestCallback<T> cb) {
            if (cb == null) {
                return;
            }
            if (success) {
                cb.onSuccess(result);
            } else {
                cb.onFailed(code);
            }
        }

        @Override
        public void setCallback(final RequestCallback<T> cb) {
            synchronized (this) {
                callback = cb;
                if (!done || aborted) {
                    return;
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    tell(cb);
                }
            });
        }

        @Override
        public synchronized boolean abort() {
            if (done || aborted) {
                return false;
            }
            aborted = true;
            return true;
        }
    }

    // ---- the services NIMClient.getService hands out

    public static final AuthService AUTH = new AuthService() {
        @Override
        public AbortableFuture<LoginInfo> login(final LoginInfo info) {
            final boolean ok = info != null && !TextUtils.isEmpty(info.getAccount()) && !TextUtils.isEmpty(info.getToken());
            setStatus(StatusCode.LOGINING);
            Future<LoginInfo> f = new Future<LoginInfo>(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        loginInfo = info;
                    }
                    setStatus(StatusCode.LOGINED);
                }
            });
            if (!ok) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(StatusCode.PWD_ERROR);
                    }
                });
            }
            // 302: wrong account or token
            return f.complete(ok, info, 302);
        }

        @Override
        public void logout() {
            synchronized (LOCK) {
                loginInfo = null;
            }
            setStatus(StatusCode.UNLOGIN);
        }
    };

    public static final AuthServiceObserver AUTH_OBSERVER = new AuthServiceObserver() {
        @Override
        public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
            observe(onlineObservers, observer, register);
        }
    };

    public static final FriendService FRIENDS = new FriendService() {
        @Override
        public Future<Void> addFriend(final AddFriendData data) {
            Future<Void> f = new Future<Void>(new Runnable() {
                @Override
                public void run() {
                    // A VERIFY_REQUEST succeeds here without anything reaching the other account,
                    // while the SDK delivers it to that account as an add-friend system message.
                    if (data.getVerifyType() == VerifyType.DIRECT_ADD) {
                        synchronized (LOCK) {
                            friends.add(data.getAccount());
                        }
                    }
                }
            });
            boolean ok = data != null && !TextUtils.isEmpty(data.getAccount());
            // 404: no such account
            return f.complete(ok, null, 404);
        }

        @Override
        public Future<Void> ackAddFriendRequest(final String account, final boolean agree) {
            Future<Void> f = new Future<Void>(new Runnable() {
                @Override
                public void run() {
                    if (agree) {
                        synchronized (LOCK) {
                            friends.add(account);
                        }
                    }
                }
            });
            return f.complete(!TextUtils.isEmpty(account), null, 404);
        }

        @Override
        public boolean isMyFriend(String account) {
            synchronized (LOCK) {
                return friends.contains(account);
            }
        }
    };

    public static final SystemMessageObserver SYSTEM_MESSAGES = new SystemMessageObserver() {
        @Override
        public void observeReceiveSystemMsg(Observer<SystemMessage> observer, boolean register) {
            observe(systemMessageObservers, observer, register);
        }
    };

    /**
     * Back to the state of a fresh start (logged out, no friends, no call). The observers stay: they
     * belong to the app running now (a test resets after the app's Application registered its own);
     * those of an earlier run go with {@link #clearObservers()}, when the SDK is initialised again.
     */
    public static void reset() {
        synchronized (LOCK) {
            status = StatusCode.UNLOGIN;
            loginInfo = null;
            notificationEnabled = true;
            notificationConfig = null;
            friends.clear();
            callState = NimFarSide.CallState.IDLE;
            peerAccount = null;
            chatType = null;
            frameFilter = false;
            speaker = false;
            muted = false;
        }
    }

    /** No observers: a new app process (NIMClient.init). */
    public static void clearObservers() {
        synchronized (LOCK) {
            onlineObservers.clear();
            systemMessageObservers.clear();
            calleeAckObservers.clear();
            stateObservers.clear();
            hangUpObservers.clear();
            timeoutObservers.clear();
            autoHangUpObservers.clear();
            incomingCallObservers.clear();
        }
    }
}
