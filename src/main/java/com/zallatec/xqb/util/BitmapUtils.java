/*
 * Bitmap helpers: a URL check, drawable conversion, a circle crop, a centre-crop thumbnail, a box
 * blur, and coloured placeholder avatars drawn at runtime. The blur works on a downscaled ARGB int
 * array. It runs two horizontal-then-vertical passes of boxBlur, which keeps a running window sum
 * per line with the help of index and clamp. The avatar getters turn an index into a hue with
 * colorOf, and drawAvatar turns a dp size into pixels.
 */
package com.zallatec.xqb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片工具。
 * The avatar pictures (bubbles, centre avatar, small comment avatars) are drawn here with a
 * Canvas: one solid circle whose colour is picked by the index, so neighbouring indices look
 * different.
 */
public class BitmapUtils {

    /** Bubble avatars on the pairing screens: index 0..20. */
    private static final int BUBBLE_COUNT = 21;
    /** Centre avatars on the pairing screens: index 0..5. */
    private static final int CENTER_COUNT = 6;
    /** Small avatars in the comment list: index 0..19. */
    private static final int SMALL_COUNT = 20;

    // 是否是 http / https 地址（否则调用方会拼上服务器地址）
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // Drawable 转 Bitmap
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is returned, not a copy, so recycling the result also
            // affects the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as a plain colour, report -1 and get a 1 x 1
        // bitmap.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // 裁剪成圆形（取中间的正方形）
    public static Bitmap cropToCircle(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by half the excess centres the square. For example, a 200 x 100
        // source gives size 100 and moves the image 50 px to the left.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * 缩略图：按比例缩放并居中裁剪成 width x height。
     * recycleSource: recycle the source bitmap once the thumbnail is made.
     */
    public static Bitmap createMiniThumb(Bitmap source, int width, int height, boolean recycleSource) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        // The larger of the two scales makes the image cover the target, and the overflow is
        // cropped evenly on both sides. For example, scaling 400 x 200 to 100 x 100 uses scale
        // 0.5, which gives 200 x 100, shifted 50 px to the left.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f,
                (height - source.getHeight() * scale) / 2f);
        Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The source is recycled when recycleSource is set, so the caller must not draw it
        // afterwards.
        if (recycleSource && thumb != source) {
            source.recycle();
        }
        return thumb;
    }

    /**
     * 模糊：两遍（横、纵）盒式模糊，近似高斯。大半径时先缩小再模糊，最后放回原尺寸。
     */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        if (radius < 1) {
            // A radius under 1 returns a mutable copy, never the source itself.
            return source.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Downscaling keeps the window small. Radius 20 gives factor 2, so a 1000 x 600 image is
        // blurred at 500 x 300 with r = 10, while any radius up to 15 keeps factor 1.
        int factor = Math.max(1, radius / 8);
        int w = Math.max(1, source.getWidth() / factor);
        int h = Math.max(1, source.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int r = Math.max(1, radius / factor);
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs the rows from pixels into temp and then the columns back into pixels, so
        // after both passes the result is in pixels again.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, r, true);
            boxBlur(temp, pixels, w, h, r, false);
        }
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        // Scaling back up restores the source size and softens the image further when factor is
        // above 1.
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }

    // 一遍盒式模糊（边缘像素向外延伸）
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        // A horizontal pass walks h rows of length w. A vertical pass walks w columns of length h,
        // and index swaps the roles.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // Primes the window sum for position 0. Positions outside the line repeat the edge
            // pixel, so with r = 1, pixel 0 is counted twice.
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel is the window sum divided by 2r + 1, truncated. The sums fit in an
                // int, since each is at most 255 times the window size.
                out[index(line, i, w, horizontal)] = ((sa / window) << 24) | ((sr / window) << 16)
                        | ((sg / window) << 8) | (sb / window);
                // Slides the window one step by adding the pixel that enters at i + r + 1 and
                // removing the one that leaves at i - r, both clamped to the line.
                int add = in[index(line, clamp(i + r + 1, length), w, horizontal)];
                int sub = in[index(line, clamp(i - r, length), w, horizontal)];
                sa += (add >>> 24) - (sub >>> 24);
                sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    // 配对页面漂浮的气泡头像，index 0..20
    public static Bitmap getBubbleBitmap(Context context, int index) {
        return drawAvatar(context, 56, colorOf(index, BUBBLE_COUNT), true);
    }

    // 配对页面中间的大头像，index 0..5
    public static Bitmap getCenterBitmap(Context context, int index) {
        return drawAvatar(context, 120, colorOf(index, CENTER_COUNT), false);
    }

    // 评论列表的小头像，index 0..19
    public static Bitmap getSmallMaoBitmap(Context context, int index) {
        return drawAvatar(context, 40, colorOf(index, SMALL_COUNT), false);
    }

    // 按序号在色环上取色（相邻序号色相相差较大）
    private static int colorOf(int index, int count) {
        // Wraps any index, negative ones included, into 0..count-1. With count 21, index -1
        // becomes 20 and index 22 becomes 1.
        int i = ((index % count) + count) % count;
        // For example, indices 1, 2 and 3 give hues of about 137.5, 275.0 and 52.5 degrees.
        // Saturation and brightness stay fixed.
        float hue = (i * 137.508f) % 360f;
        return Color.HSVToColor(new float[]{hue, 0.45f, 0.95f});
    }

    /**
     * 头像占位图：一个实心圆（序号决定颜色）；bubble 为半透明。
     */
    private static Bitmap drawAvatar(Context context, int sizeDp, int color, boolean bubble) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding, so 56 dp at density 3 gives 168 px. The size is never
        // below 1 px.
        int size = Math.max(1, (int) (sizeDp * density + 0.5f));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Bubbles keep the RGB and replace the alpha byte with 0xB0. Other avatars stay opaque,
        // because HSVToColor returns full alpha.
        fill.setColor(bubble ? (color & 0x00FFFFFF) | 0xB0000000 : color);
        // A radius of 0.45 of the side leaves a transparent margin around the circle.
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size * 0.45f, fill);
        return bitmap;
    }
}
