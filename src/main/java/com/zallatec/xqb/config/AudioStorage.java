/*
 * Builds, once at class load, an absolute recording folder path under the external storage root,
 * ending in a slash.
 */
package com.zallatec.xqb.config;

import android.os.Environment;

public class AudioStorage {
    /**
     * 录音文件路径
     */
    public static String recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zallatec_audio_records/";
}
