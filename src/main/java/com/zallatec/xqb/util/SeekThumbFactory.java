/*
 * Builds a SeekBar thumb drawable by drawing a white bold label, centred both ways, on a mutable
 * copy of the given bitmap or on a freshly drawn circle. The caller's bitmap is never drawn on.
 */
package com.zallatec.xqb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 生成 SeekBar 的滑块：在背景图上居中写出当前数值。
 * Without a background bitmap a 32dp round thumb is drawn instead.
 */
public class SeekThumbFactory {

    public static Drawable createThumb(String text, Context context, Bitmap background) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap thumb;
        Canvas canvas;
        if (background != null) {
            // copy with mutable true gives a bitmap the Canvas can draw on, even when the source
            // is immutable.
            thumb = background.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(thumb);
        } else {
            // 32dp in pixels, rounded; at density 3 this is 96 plus 0.5, truncated to 96 px.
            int size = (int) (32 * density + 0.5f);
            thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(thumb);
            Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
            circle.setColor(0xFFE8467C);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // Text is 12dp but never more than half the thumb height, e.g. a 20px-tall background at
        // density 3 gets 10px instead of 36px.
        float textSize = Math.min(12 * density, thumb.getHeight() * 0.5f);
        paint.setTextSize(textSize);
        String value = text == null ? "" : text;
        // 文字基线：让文字在垂直方向居中
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // below the centre, e.g. centre 48, ascent -28 and descent 8 give 48 + 10 = 58.
        float baseline = thumb.getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(value, thumb.getWidth() / 2f, baseline, paint);
        return new BitmapDrawable(context.getResources(), thumb);
    }
}
