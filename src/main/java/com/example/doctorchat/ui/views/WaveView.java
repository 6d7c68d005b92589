/*
 * Draws a round level gauge. Inside a circular clip it paints a pale disc and two phase-shifted
 * sine waves whose mean height follows mProgress. It then draws the outline ring and the
 * percentage text unclipped. Each onDraw advances mPhase and, while the view is shown, schedules
 * another draw 30 ms later, so the waves move without a separate timer.
 */
package com.example.doctorchat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形水位球：水位高度按 setProgress(0..100)，水面为移动的波浪，中间显示百分比。
 */
public class WaveView extends View {
	private int mProgress;
	private float mPhase;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Both paths are reset and reused on every frame instead of being allocated inside onDraw.
	 */
	private final Path mPath = new Path(), mClip = new Path();

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** 水位百分比，超出 0..100 时取边界值 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Nothing is drawn until layout has given the view a size.
		if (w == 0 || h == 0) return;
		float r = Math.min(w, h) / 2f, cx = w / 2f, cy = h / 2f;
		canvas.save();
		mClip.reset();
		mClip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.clipPath(mClip);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x33FFFFFF);
		canvas.drawCircle(cx, cy, r, mPaint);
		// The surface y goes from the bottom of the circle at 0% to the top at 100%; with r = 100
		// and cy = 100, 25% gives 200 − 50 = 150.
		float level = cy + r - 2 * r * mProgress / 100f;
		// At 0% and 100% the surface is flat, so no wave crest shows at the very bottom or top.
		float amp = mProgress == 0 || mProgress == 100 ? 0 : r / 12f;
		// The back wave is half a cycle (π) out of step and paler, and is drawn first so the front
		// wave covers it.
		drawWave(canvas, cx - r, 2 * r, level, amp, mPhase + (float) Math.PI, 0x6643C6F4);
		drawWave(canvas, cx - r, 2 * r, level, amp, mPhase, 0xCC2A9BF0);
		// Restoring drops the circular clip before the ring and text are drawn.
		canvas.restore();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(2, r / 40));
		mPaint.setColor(0xFF2A9BF0);
		// The radius is reduced by half the stroke width so the whole ring stays inside the view.
		canvas.drawCircle(cx, cy, r - mPaint.getStrokeWidth() / 2, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setTextSize(r / 2.5f);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Ascent is negative and descent positive, so shifting the baseline by half their sum
		// centres the text vertically on cy.
		canvas.drawText(mProgress + "%", cx, cy - (fm.ascent + fm.descent) / 2, mPaint);
		mPhase += 0.15f;
		// Wrapping keeps the phase within one cycle so the float does not keep growing.
		if (mPhase > 2 * Math.PI) mPhase -= 2 * Math.PI;
		if (isShown()) postInvalidateDelayed(30);
	}

	private void drawWave(Canvas canvas, float left, float width, float level, float amp, float phase, int color) {
		mPath.reset();
		// The path starts at the bottom-left and is later closed along the bottom, so the area
		// under the wave is filled; the clip trims it to the circle.
		mPath.moveTo(left, getHeight());
		// Samples every 4 px across the circle's width, which spans exactly one sine cycle.
		for (float x = 0; x <= width; x += 4) {
			mPath.lineTo(left + x, level + amp * (float) Math.sin(2 * Math.PI * x / width + phase));
		}
		mPath.lineTo(left + width, getHeight());
		mPath.close();
		mPaint.setColor(color);
		canvas.drawPath(mPath, mPaint);
	}
}
