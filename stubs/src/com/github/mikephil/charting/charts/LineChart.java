// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3 API names; not served by any registry): only what the app uses.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A plain line chart: for each data set a line through its entries (in list order) with a circle on
 * each entry and, if enabled, the y value above it; grid lines and labels of the x axis and of the
 * left/right y axes; a legend and the description at the bottom. Without data (or after clear()) the
 * no-data text is drawn. animateX(ms) reveals the lines from left to right.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private LineData data;
    private float phaseX = 1f;
    private ValueAnimator animator;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        gridPaint.setColor(Color.rgb(210, 210, 210));
        gridPaint.setStrokeWidth(Math.max(1f, density / 2));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Removes the data: the chart shows the no-data text. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Reveals the lines from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set != null && set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private void useText(AxisBase component) {
        textPaint.setTypeface(component.getTypeface());
        textPaint.setColor(component.getTextColor());
        textPaint.setTextSize(component.getTextSize() * density);
    }

    private static String label(float v) {
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(java.util.Locale.US, "%.1f", v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            textPaint.setTypeface(null);
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(12 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : sets) {
            if (set == null) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        // Of the axis settings, only a custom minimum on the left axis changes the range here; in
        // MPAndroidChart each y axis takes its own range from the data sets that depend on it and
        // also applies a custom maximum.
        if (axisLeft.isAxisMinCustom()) {
            yMin = axisLeft.getAxisMinimum();
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        // Only the top gets 10% headroom here (values 0 to 50 plot up to 55); MPAndroidChart's y
        // axis also leaves space below the lowest value unless a minimum is set.
        yMax += (yMax - yMin) * 0.1f;
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }

        float text = 10 * density;
        float left = getPaddingLeft() + 4 * text;
        float right = getWidth() - getPaddingRight() - 4 * text;
        float top = getPaddingTop() + 2 * text;
        float bottom = getHeight() - getPaddingBottom() - 5 * text;
        if (right <= left || bottom <= top) {
            return;
        }
        float sx = (right - left) / (xMax - xMin);
        float sy = (bottom - top) / (yMax - yMin);

        // y axes: grid lines and labels
        int yLabels = axisLeft.getLabelCount();
        for (int i = 0; i < yLabels; i++) {
            // Labels split the range into equal steps (0 to 55 with 6 labels gives 0, 11, 22, 33,
            // 44, 55), and both y axes show the same values; MPAndroidChart rounds the step to a
            // readable number instead.
            float v = yMin + (yMax - yMin) * i / (yLabels - 1);
            float y = bottom - (v - yMin) * sy;
            if (axisLeft.isDrawGridLinesEnabled() || axisRight.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            useText(axisLeft);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(v), left - text / 2, y + text / 3, textPaint);
            useText(axisRight);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(v), right + text / 2, y + text / 3, textPaint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, top, left, bottom, gridPaint);
        }
        if (axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(right, top, right, bottom, gridPaint);
        }

        // x axis: grid lines, axis line and labels
        boolean xAtBottom = xAxis.getPosition() != XAxis.XAxisPosition.TOP
                && xAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        float xLine = xAtBottom ? bottom : top;
        int xLabels = xAxis.getLabelCount();
        useText(xAxis);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xLabels; i++) {
            // X labels are likewise spaced evenly from the smallest to the largest x, rather than
            // at MPAndroidChart's rounded interval.
            float v = xMin + (xMax - xMin) * i / (xLabels - 1);
            float x = left + (v - xMin) * sx;
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
            canvas.drawText(label(v), x, xAtBottom ? bottom + 1.5f * text : top - text / 2, textPaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, xLine, right, xLine, gridPaint);
        }

        // the lines, up to the animated phase
        float xLimit = xMin + (xMax - xMin) * phaseX;
        canvas.save();
        canvas.clipRect(left - text, top - text, left + (right - left) * phaseX + text, bottom + text);
        for (ILineDataSet set : sets) {
            if (set == null || set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - xMin) * sx;
                float y = bottom - (e.getY() - yMin) * sy;
                if (!started) {
                    path.moveTo(x, y);
                    started = true;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() > xLimit) {
                    continue;
                }
                float x = left + (e.getX() - xMin) * sx;
                float y = bottom - (e.getY() - yMin) * sy;
                linePaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius() * density, linePaint);
                if (set.isDrawValuesEnabled()) {
                    textPaint.setTypeface(null);
                    textPaint.setColor(Color.DKGRAY);
                    textPaint.setTextSize(9 * density);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label(e.getY()), x, y - set.getCircleRadius() * density - text / 3, textPaint);
                }
            }
        }
        canvas.restore();

        // legend (bottom left) and description (bottom right)
        float legendY = getHeight() - getPaddingBottom() - text;
        float lx = getPaddingLeft() + text / 2;
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(text);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : sets) {
            if (set == null) {
                continue;
            }
            linePaint.setColor(set.getColor());
            canvas.drawRect(lx, legendY - text * 0.8f, lx + text * 0.8f, legendY, linePaint);
            lx += text * 1.2f;
            String name = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(name, lx, legendY, textPaint);
            lx += textPaint.measureText(name) + text;
        }
        if (description != null && description.getText() != null) {
            textPaint.setTypeface(description.getTypeface());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - text / 2, legendY, textPaint);
        }
    }
}
