/*
 * Lists the call screen states, from no call, through outgoing or incoming ringing, to connecting.
 */
package com.zallatec.xqb.nim.avchat.state;

/**
 * 音视频通话的界面状态。
 */
public enum CallState {
    INVALID,                 // 无通话
    OUTGOING_AUDIO_CALLING,  // 语音呼出中
    INCOMING_AUDIO_CALLING,  // 语音来电
    INCOMING_VIDEO_CALLING,  // 视频来电
    AUDIO_CONNECTING,        // 语音接通中
    VIDEO_CONNECTING         // 视频接通中
}
