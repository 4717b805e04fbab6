// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API names; not served by any registry): only what the app uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** Common look of a chart component (axis, description). */
public abstract class ComponentBase {
    protected Typeface typeface;
    /**
     * The library's default text colour is black, not dark grey.
     */
    protected int textColor = Color.DKGRAY;
    protected float textSizeDp = 10f;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSizeDp;
    }
}
