/*
 * Draws one dot per ViewPager page, centred within the padding, filling the dot at mCurrentPage
 * and outlining every dot. The view registers itself as the pager's page change listener, updates
 * mCurrentPage on selection, and forwards all three page events to the optional outer listener.
 * The page count is read live from the adapter, so notifyDataSetChanged only needs to measure and
 * draw again.
 */
package com.example.doctorchat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点页码指示器：每页一个圆点，当前页实心；页面事件转发给 setOnPageChangeListener 设置的监听。
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final float mRadius, mGap;
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG), mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// 4dp radius and 10dp gap converted to pixels, which gives 8 px and 20 px at density 2.
		mRadius = 4 * density;
		mGap = 10 * density;
		mFill.setColor(0xFFFFFFFF);
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(density);
		mStroke.setColor(0xFFBBBBBB);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing; binding a different one first detaches this
		// listener from the old pager.
		if (mViewPager == view) return;
		if (mViewPager != null) mViewPager.removeOnPageChangeListener(this);
		// An adapter is required because the dot count is read from it.
		if (view.getAdapter() == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = view.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) mListener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Width is all dot diameters plus the gaps between them plus 2 px; 3 dots at radius 8 and
		// gap 20 give 48 + 40 + 2 = 90 px before padding.
		int w = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mGap + 2);
		int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) return;
		float total = count * 2 * mRadius + (count - 1) * mGap;
		// This is the centre of the first dot, with the row centred in the padded width.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + mRadius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * (2 * mRadius + mGap);
			// The current dot gets a white fill under the same grey outline as the others.
			if (i == mCurrentPage) canvas.drawCircle(cx, cy, mRadius, mFill);
			canvas.drawCircle(cx, cy, mRadius, mStroke);
		}
	}
}
