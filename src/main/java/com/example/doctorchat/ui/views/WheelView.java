/*
 * Implements a vertical picker wheel around a single scroll offset, mScrollY. Every path that
 * moves it (drag, fling, tap, snap) goes through onScrollMoved, which clamps it, picks the nearest
 * row as mCurrentItem and notifies change listeners. setCurrentItem and setAdapter set it directly
 * and notify themselves. A release starts a fling or short scroll on the Scroller, and
 * computeScroll applies that each frame until snap aligns the wheel to a row and ends scrolling.
 * Scroll listeners get one start and one finish per gesture, paired through mScrolling.
 */
package com.example.doctorchat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.example.doctorchat.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：显示适配器的若干行，中间一行为当前项；拖动、快速滑动后停靠到某一行。
 */
public class WheelView extends View {
	/**
	 * Used only to size the view when its height is not exact.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private WheelAdapter mAdapter;
	private int mCurrentItem;
	/** 中间行的滚动位置（像素），行 i 的位置为 i * mItemHeight */
	private int mScrollY;
	private int mItemHeight;
	private float mLastY;
	/**
	 * True between startScrolling and finishScrolling; the guard in each keeps listener callbacks
	 * paired.
	 */
	private boolean mScrolling;
	private final Scroller mScroller;
	/**
	 * Non-null only while a touch gesture is in progress, which computeScroll checks so it never
	 * snaps under the finger.
	 */
	private VelocityTracker mTracker;
	private final int mMinFling, mMaxFling;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final List<OnWheelChangedListener> mChangedListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// Rows are 44 dp tall, converted to pixels.
		mItemHeight = (int) (44 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(0xFF2A9BF0);
		mLinePaint.setStrokeWidth(Math.max(1, density));
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		// A running scroll is stopped because its positions may not fit the new adapter.
		mScroller.forceFinished(true);
		int old = mCurrentItem;
		// Clamps the old index into the new range; with an empty adapter the upper bound is −1 and
		// the outer max makes it 0.
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, getCount() - 1));
		mScrollY = mCurrentItem * mItemHeight;
		if (old != mCurrentItem) notifyChanged(old, mCurrentItem);
		requestLayout();
		invalidate();
	}

	/** 选中第 index 行（超出范围时取最近的一行），并通知 OnWheelChangedListener。 */
	public void setCurrentItem(int index) {
		// With no rows, the call is ignored and the current state is kept.
		if (getCount() == 0) return;
		index = Math.max(0, Math.min(index, getCount() - 1));
		mScroller.forceFinished(true);
		mScrollY = index * mItemHeight;
		int old = mCurrentItem;
		mCurrentItem = index;
		if (old != index) notifyChanged(old, index);
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void addChangingListener(OnWheelChangedListener l) {
		mChangedListeners.add(l);
	}

	public void addScrollingListener(OnWheelScrollListener l) {
		mScrollListeners.add(l);
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private void notifyChanged(int old, int now) {
		// Iterates over a copy so a listener can add listeners during the callback without a
		// ConcurrentModificationException.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mChangedListeners)) l.onChanged(this, old, now);
	}

	/** 滚动位置变化后：限制范围，并把最近的一行设为当前项 */
	private void onScrollMoved() {
		// The largest offset is the last row's position, or 0 when there are no rows.
		int max = Math.max(0, getCount() - 1) * mItemHeight;
		mScrollY = Math.max(0, Math.min(mScrollY, max));
		// Rounds to the nearest row: with 132 px rows, offset 200 gives (200 + 66) / 132 = 2, and
		// offset 197 gives 1.
		int item = (mScrollY + mItemHeight / 2) / mItemHeight;
		// With no rows the computed item is 0 but is not applied.
		if (getCount() > 0 && item != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = item;
			notifyChanged(old, item);
		}
		invalidate();
	}

	private void startScrolling() {
		if (mScrolling) return;
		mScrolling = true;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollListeners)) l.onScrollingStarted(this);
	}

	private void finishScrolling() {
		if (!mScrolling) return;
		mScrolling = false;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollListeners)) l.onScrollingFinished(this);
	}

	/** 停靠到最近的一行；已对齐时结束滚动 */
	private void snap() {
		// mCurrentItem is already the nearest row, so its position is the alignment target.
		int target = mCurrentItem * mItemHeight;
		if (target != mScrollY) {
			// A 200 ms scroll that computeScroll applies frame by frame.
			mScroller.startScroll(0, mScrollY, 0, target - mScrollY, 200);
			postInvalidate();
		} else {
			finishScrolling();
		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, its position is applied; when it ends, snap either starts a
		// final alignment or finishes the gesture.
		if (mScroller.computeScrollOffset()) {
			mScrollY = mScroller.getCurrY();
			onScrollMoved();
			if (mScroller.isFinished()) snap(); else postInvalidate();
		} else if (mScrolling && mTracker == null) {
			snap();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are not consumed when the wheel is disabled or empty, so they reach the parent.
		if (!isEnabled() || getCount() == 0) return false;
		if (mTracker == null) mTracker = VelocityTracker.obtain();
		mTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Touching stops a running fling so the finger takes over.
				mScroller.forceFinished(true);
				mLastY = event.getY();
				// Keeps a scrolling parent from taking over the vertical drag.
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// The delta is positive when the finger moves up, which scrolls toward later rows.
				int delta = (int) (mLastY - event.getY());
				if (delta != 0) {
					startScrolling();
					mScrollY += delta;
					// mLastY moves only by the whole pixels used, so fractional movement carries
					// into the next event instead of being lost.
					mLastY -= delta;
					onScrollMoved();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Velocity is in pixels per second, capped at the system maximum.
				mTracker.computeCurrentVelocity(1000, mMaxFling);
				int vy = (int) mTracker.getYVelocity();
				// Clearing mTracker tells computeScroll that the finger is up.
				mTracker.recycle();
				mTracker = null;
				if (Math.abs(vy) > mMinFling) {
					startScrolling();
					// The velocity is negated because an upward swipe (negative vy) must increase
					// mScrollY; the range covers the first to the last row.
					mScroller.fling(0, mScrollY, 0, -vy, 0, 0, 0, (getCount() - 1) * mItemHeight);
					// Rounds the fling's end to a row boundary so it stops aligned; with 132 px
					// rows, 500 becomes round(3.79) = 4, so 528.
					int end = Math.round((float) mScroller.getFinalY() / mItemHeight) * mItemHeight;
					mScroller.setFinalY(Math.max(0, Math.min(end, (getCount() - 1) * mItemHeight)));
					postInvalidate();
				} else if (mScrolling) {
					snap();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// 轻点上下的行：滚到该行
					int rows = Math.round((event.getY() - getHeight() / 2f) / mItemHeight);
					if (rows != 0) {
						startScrolling();
						// The target row is clamped into the adapter's range.
						int target = Math.max(0, Math.min(mCurrentItem + rows, getCount() - 1)) * mItemHeight;
						mScroller.startScroll(0, mScrollY, 0, target - mScrollY, 300);
						postInvalidate();
					}
				}
				break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// An exact height is used as given; otherwise the view asks for VISIBLE_ITEMS rows plus
		// padding, capped by an AT_MOST limit.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int want = VISIBLE_ITEMS * mItemHeight + getPaddingTop() + getPaddingBottom();
			h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(want, h) : want;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Two lines bracket the centre row.
		canvas.drawLine(0, cy - mItemHeight / 2f, getWidth(), cy - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, cy + mItemHeight / 2f, getWidth(), cy + mItemHeight / 2f, mLinePaint);
		int count = getCount();
		// Only rows within half the height of the centre, plus one extra on each side, are drawn;
		// with no rows, last is −1 and the loop is skipped, so a null adapter is never read.
		int first = Math.max(0, (int) ((mScrollY - cy) / mItemHeight) - 1);
		int last = Math.min(count - 1, (int) ((mScrollY + cy) / mItemHeight) + 1);
		for (int i = first; i <= last; i++) {
			String text = mAdapter.getItem(i);
			if (text == null) continue;
			// The row whose position equals mScrollY lands exactly on the centre.
			float y = cy + i * mItemHeight - mScrollY;
			// dist runs from 0 at the centre to 1 at the edge, so alpha falls from 255 to 76.
			float dist = Math.min(1f, Math.abs(y - cy) / cy);
			boolean current = i == mCurrentItem;
			mTextPaint.setTextSize((current ? 20 : 17) * scaledDensity);
			mTextPaint.setColor(current ? 0xFF222222 : 0xFF888888);
			// Alpha is set after setColor, because setColor also replaces the alpha.
			mTextPaint.setAlpha((int) (255 * (1f - 0.7f * dist)));
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			canvas.drawText(text, cx, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
		}
	}
}
