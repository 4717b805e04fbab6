// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

/** One frame of raw call video (the stand-in has no video). */
public class AVChatVideoFrame {
    public byte[] data;
}
