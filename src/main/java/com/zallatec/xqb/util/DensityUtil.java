/*
 * Converts between dp and px with the display density, rounding the result to the nearest int.
 */
package com.zallatec.xqb.util;

import android.content.Context;

/**
 * dp / px 换算。
 */
public class DensityUtil {

    // dp 转 px
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for positive values, e.g. 3dp at density
        // 1.5 is 4.5, and 4.5 plus 0.5 truncates to 5.
        return (int) (dp * scale + 0.5f);
    }

    // px 转 dp
    public static int px2dip(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
}
