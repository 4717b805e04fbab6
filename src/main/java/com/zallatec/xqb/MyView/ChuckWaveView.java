/*
 * Draws two sine-shaped fills clipped to a circle, then a circular outline over them. Callers set
 * the two ratios; each setter stores its value and invalidates. onDraw rebuilds both paths from
 * the current size on every frame, so the two ratios are the only state carried between draws.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round "water" view: a wave whose height follows waterLevelRatio (0 empty, 1 full) and whose
 * phase follows waveShiftRatio (0 to 1 is one wave length). Both are ObjectAnimator properties.
 */
public class ChuckWaveView extends View {

	private float waveShiftRatio = 0f;
	private float waterLevelRatio = 0.5f;

	private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();
	private final Path wavePath = new Path();

	public ChuckWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontPaint.setColor(Color.parseColor("#CCE13396"));
		backPaint.setColor(Color.parseColor("#66E13396"));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(4f);
		borderPaint.setColor(Color.parseColor("#E13396"));
	}

	public void setWaveShiftRatio(float waveShiftRatio) {
		this.waveShiftRatio = waveShiftRatio;
		invalidate();
	}

	public void setWaterLevelRatio(float waterLevelRatio) {
		this.waterLevelRatio = waterLevelRatio;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// Subtracting the stroke width keeps the outline, which is centred on the radius, inside
		// the view: a 200x300 view gets a radius of 100 - 4 = 96.
		float radius = Math.min(w, h) / 2f - borderPaint.getStrokeWidth();
		clipPath.reset();
		clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		// The back wave is offset by a quarter wave length so the two crests do not line up, and
		// it is drawn first so the front wave covers it.
		drawWave(canvas, w, h, waveShiftRatio + 0.25f, backPaint);
		drawWave(canvas, w, h, waveShiftRatio, frontPaint);
		canvas.restore();
		canvas.drawCircle(w / 2f, h / 2f, radius, borderPaint);
	}

	private void drawWave(Canvas canvas, int w, int h, float shift, Paint paint) {
		// A level ratio of 0.5 on a 200-pixel height puts the mean line at y = 100, and the
		// amplitude is 5% of the height, which is 10 pixels here.
		float level = h * (1f - waterLevelRatio);
		float amplitude = h * 0.05f;
		wavePath.reset();
		wavePath.moveTo(0, h);
		for (int x = 0; x <= w; x += 4) {
			double angle = 2 * Math.PI * ((double) x / w + shift);
			wavePath.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
		}
		wavePath.lineTo(w, h);
		wavePath.close();
		canvas.drawPath(wavePath, paint);
	}
}
