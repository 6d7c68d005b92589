/*
 * Draws filled circles that grow outward from the centre and fade, for as long as a running flag
 * is set. startRippleAnimation records a start time, and each onDraw derives every circle's radius
 * and alpha from the elapsed time. It then requests the next frame, so the loop continues until
 * stopRippleAnimation or detachment clears the flag.
 */
package com.example.doctorchat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 按住说话时的水波纹：运行时从中心向外扩散的几圈圆
 */
public class RippleLayout extends RelativeLayout {

	private static final int RIPPLE_COUNT = 3;
	private static final long DURATION = 2000;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mRunning;
	private long mStartTime;

	public RippleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A RelativeLayout skips onDraw by default, so without this the ripples would never be
		// painted.
		setWillNotDraw(false);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFF3D8BE8);
	}

	public void startRippleAnimation() {
		// A repeated start keeps the original start time, so the circles do not jump back.
		if (!mRunning) {
			mRunning = true;
			mStartTime = System.currentTimeMillis();
			invalidate();
		}
	}

	public void stopRippleAnimation() {
		mRunning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mRunning) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float max = Math.min(cx, cy);
		long elapsed = System.currentTimeMillis() - mStartTime;
		for (int i = 0; i < RIPPLE_COUNT; i++) {
			// 每圈相差 1/RIPPLE_COUNT 个周期，半径由小到大，越大越淡
			float fraction = ((elapsed + i * DURATION / RIPPLE_COUNT) % DURATION) / (float) DURATION;
			mPaint.setAlpha((int) (120 * (1 - fraction)));
			canvas.drawCircle(cx, cy, max * fraction, mPaint);
		}
		// Chains the next frame; once the flag is cleared, onDraw returns early and the chain
		// ends.
		postInvalidateOnAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the flag ends the frame chain when the view leaves its window.
		mRunning = false;
		super.onDetachedFromWindow();
	}
}
