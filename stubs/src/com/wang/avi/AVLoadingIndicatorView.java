// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served by any registry): only what the app uses.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: a ring of dots, one of them highlighted, turning while the view is shown.
 * {@link #show()} makes the view VISIBLE, {@link #hide()} makes it GONE. No XML attributes.
 */
public class AVLoadingIndicatorView extends View {

    private static final int DOTS = 8;
    private static final long STEP_MS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultSize;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is fixed here and the attributes are ignored, while the library's view takes
        // its colour from the indicatorColor attribute or from setIndicatorColor.
        paint.setColor(Color.rgb(233, 30, 99));
        defaultSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the indicator (VISIBLE) and starts turning. */
    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Hides the indicator (GONE). */
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = Math.min(cx, cy) * 0.7f;
        float dot = Math.max(1f, Math.min(cx, cy) * 0.15f);
        int lead = (int) ((SystemClock.uptimeMillis() / STEP_MS) % DOTS);
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            int age = (lead - i + DOTS) % DOTS;
            paint.setAlpha(255 - age * (200 / DOTS));
            canvas.drawCircle(cx + (float) (ring * Math.cos(angle)), cy + (float) (ring * Math.sin(angle)),
                    age == 0 ? dot * 1.4f : dot, paint);
        }
        if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
            postInvalidateDelayed(STEP_MS);
        }
    }
}
