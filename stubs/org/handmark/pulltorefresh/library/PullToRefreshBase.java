// A small stand-in for the Android-PullToRefresh library, written from this app's callers: a
// vertical LinearLayout around one refreshable view, with a pull indicator. Pulling down while the
// view is at its top (or up while at its bottom, for OnRefreshListener2) calls the listener.
package org.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far (px) a pull must go before letting go refreshes. */
    private static final int PULL_DISTANCE = 120;

    private final T mRefreshableView;
    private final TextView mIndicator;
    private final int mTouchSlop;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    private boolean mRefreshing;
    private float mDownY;
    private int mPull; // 1 down, -1 up, 0 none

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mIndicator = new TextView(context);
        mIndicator.setGravity(android.view.Gravity.CENTER);
        mIndicator.setPadding(0, 20, 0, 20);
        mIndicator.setVisibility(GONE);
        mRefreshableView = createRefreshableView(context, attrs, mIndicator);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the wrapped view and places the indicator (the text view) in it. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs, TextView indicator);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows the indicator as refreshing; calls no listener. */
    public void setRefreshing() {
        mRefreshing = true;
        showIndicator("正在刷新…");
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mPull = 0;
        mIndicator.setVisibility(GONE);
    }

    private void showIndicator(String text) {
        mIndicator.setText(text);
        mIndicator.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return startPull(ev.getY() - mDownY);
        }
        return false;
    }

    private boolean startPull(float dy) {
        if (dy > mTouchSlop && isReadyForPullDown()) mPull = 1;
        else if (dy < -mTouchSlop && mListener2 != null && isReadyForPullUp()) mPull = -1;
        return mPull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) return false;
        float dy = ev.getY() - mDownY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPull = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPull == 0 && !startPull(dy)) return true;
                boolean far = dy * mPull >= PULL_DISTANCE;
                if (mPull == 1) showIndicator(far ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
                if (mPull != 0 && dy * mPull >= PULL_DISTANCE) {
                    refresh(mPull == 1);
                } else {
                    onRefreshComplete();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                return true;
        }
        return false;
    }

    private void refresh(boolean down) {
        mRefreshing = true;
        if (down) showIndicator("正在刷新…");
        if (mListener2 != null) {
            if (down) mListener2.onPullDownToRefresh(this);
            else mListener2.onPullUpToRefresh(this);
        } else if (mListener != null) {
            mListener.onRefresh(this);
        }
    }
}
