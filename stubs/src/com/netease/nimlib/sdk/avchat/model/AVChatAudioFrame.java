// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

/** One frame of raw PCM call audio, as given to AVChatStateObserver.onAudioFrameFilter. */
public class AVChatAudioFrame {
    public byte[] data;

    public AVChatAudioFrame() {
    }

    public AVChatAudioFrame(byte[] data) {
        this.data = data;
    }
}
