// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API names; not served by any registry): only what the app uses.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Ready-made colour palettes for data sets. */
public class ColorTemplate {
    /**
     * The library's five VORDIPLOM colours have other values.
     */
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(120, 200, 90), Color.rgb(240, 200, 60), Color.rgb(245, 150, 70),
            Color.rgb(90, 170, 230), Color.rgb(230, 90, 120)
    };
}
