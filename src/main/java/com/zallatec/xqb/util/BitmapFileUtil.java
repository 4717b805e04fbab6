/*
 * File helpers: the external storage root path, writing a bitmap to a path with the format chosen
 * by the file extension, and recursive deletion.
 */
package com.zallatec.xqb.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片 / 文件存储工具。
 */
public class BitmapFileUtil {

    // 外部存储根目录
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 保存图片到指定路径（不存在的上级目录会被创建）。".png" 存为 PNG，其他存为 JPEG（质量 100）。
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // A path with no directory part has a null parent and is written as it is. A parent
        // directory that cannot be created makes the save fail.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtil2.error("BitmapFileUtil", "cannot create " + parent);
            return false;
        }
        // The check ignores case, so "a.PNG" is saved as PNG, while ".jpg", ".webp" or no
        // extension give JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 matters only for JPEG, because PNG is lossless and ignores it. The
            // compress result is returned unchanged.
            boolean ok = bitmap.compress(format, 100, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            LogUtil2.error("BitmapFileUtil", "saveBitmap " + path + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // 删除文件或目录（含子文件）
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first, so each directory is empty when its own delete runs. A
        // child's failure is ignored, and only the top-level delete decides the result.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }
}
