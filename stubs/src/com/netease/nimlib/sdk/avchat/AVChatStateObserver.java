// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

/**
 * The state of the running call (AVChatManager.observeAVChatState). The stand-in calls
 * onJoinedChannel(200, null, null) when we are in the call's channel, onUserJoined(peer) and
 * onCallEstablished() when both are, onUserLeave(peer, 0) when the peer hangs up, onLeaveChannel()
 * when we hang up, and onAudioFrameFilter for each audio frame while the frame filter is on.
 * The other methods are never called by the stand-in (no video, no devices, no live streaming).
 */
public interface AVChatStateObserver {
    /** A frame of call audio; return value 0 (the frame is passed on unchanged). */
    int onAudioFrameFilter(AVChatAudioFrame frame);

    int onVideoFrameFilter(AVChatVideoFrame frame);

    void onAudioOutputDeviceChanged(int device);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    void onStartLiveResult(int code);

    void onStopLiveResult(int code);

    /** We joined the call's channel: code 200 = ok. */
    void onJoinedChannel(int code, String audioFile, String videoFile);

    void onLeaveChannel();

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onProtocolIncompatible(int status);

    void onDisconnectServer();

    void onCallEstablished();

    void onConnectionTypeChanged(int netType);

    void onDeviceEvent(int code, String desc);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    void onVideoFpsReported(String account, int fps);

    void onFirstVideoFrameRendered(String account);

    void onLocalRecordEnd(String[] files, int event);

    void onTakeSnapshotResult(String account, boolean success, String file);

    void onNetworkQuality(String account, int quality);
}
