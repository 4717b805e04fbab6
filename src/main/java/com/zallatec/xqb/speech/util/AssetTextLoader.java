/*
 * Reads a whole asset file into a string through the app's AssetManager and decodes it with the
 * charset the caller names.
 */
package com.zallatec.xqb.speech.util;

import android.content.Context;

import com.zallatec.xqb.util.LogUtil2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 assets 下的文本文件（语法文件、用户词表）。
 */
public class AssetTextLoader {

    /**
     * 按给定编码读出 assets 中 file 的全部内容；文件不存在或读取失败时返回 ""。
     */
    public static String readAsset(Context context, String file, String charset) {
        InputStream in = null;
        try {
            in = context.getAssets().open(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Decoding only after all bytes are read keeps a multi-byte character from being split
            // at a 1024-byte buffer boundary.
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            // This branch also runs for an unknown charset name, because
            // UnsupportedEncodingException is an IOException, so that case returns "" too.
            LogUtil2.error("AssetTextLoader", "read asset " + file + " error:" + e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    // A failure to close is ignored, because the result has already been decided.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
