// Stand-in for the NetEase NIM SDK (com.netease.nimlib.sdk, not served by any registry): only the members the app calls, in-memory.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

/** Optional call settings (the stand-in keeps them; it has no media engine to apply them to). */
public class AVChatOptionalConfig {
    /**
     * Each setter stores its argument in one map under a fixed key and returns this, so calls can
     * be chained. get reads a value back by that key, and a second call to the same setter
     * overwrites the first value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    private AVChatOptionalConfig put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** A setting by its setter's name without "enable"/"set", e.g. "CallProximity", or null. */
    public Object get(String key) {
        return values.get(key);
    }

    public AVChatOptionalConfig enableCallProximity(boolean enable) {
        return put("CallProximity", enable);
    }

    public AVChatOptionalConfig enableVideoCrop(boolean enable) {
        return put("VideoCrop", enable);
    }

    public AVChatOptionalConfig enableVideoRotate(boolean enable) {
        return put("VideoRotate", enable);
    }

    public AVChatOptionalConfig enableServerRecordAudio(boolean enable) {
        return put("ServerRecordAudio", enable);
    }

    public AVChatOptionalConfig enableServerRecordVideo(boolean enable) {
        return put("ServerRecordVideo", enable);
    }

    public AVChatOptionalConfig setDefaultFrontCamera(boolean front) {
        return put("DefaultFrontCamera", front);
    }

    public AVChatOptionalConfig setVideoQuality(int quality) {
        return put("VideoQuality", quality);
    }

    public AVChatOptionalConfig enableVideoFpsReported(boolean enable) {
        return put("VideoFpsReported", enable);
    }

    public AVChatOptionalConfig setDefaultDeviceRotation(int rotation) {
        return put("DefaultDeviceRotation", rotation);
    }

    public AVChatOptionalConfig setDeviceRotationFixedOffset(int offset) {
        return put("DeviceRotationFixedOffset", offset);
    }

    public AVChatOptionalConfig setVideoMaxBitrate(int bitrate) {
        return put("VideoMaxBitrate", bitrate);
    }

    public AVChatOptionalConfig setAudioEffectAECMode(String mode) {
        return put("AudioEffectAECMode", mode);
    }

    public AVChatOptionalConfig setAudioEffectAGCMode(String mode) {
        return put("AudioEffectAGCMode", mode);
    }

    public AVChatOptionalConfig setAudioEffectNSMode(String mode) {
        return put("AudioEffectNSMode", mode);
    }

    public AVChatOptionalConfig setVideoEncoderMode(String mode) {
        return put("VideoEncoderMode", mode);
    }

    public AVChatOptionalConfig setVideoDecoderMode(String mode) {
        return put("VideoDecoderMode", mode);
    }

    public AVChatOptionalConfig enableAudienceRole(boolean enable) {
        return put("AudienceRole", enable);
    }
}
