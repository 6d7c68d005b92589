/*
 * Base activity that supplies the shared title bar and an optional right-swipe back gesture.
 * initTitle looks up the three title views. setTitle and setRight call it lazily, so subclasses
 * can use them without calling it first, and each step works with layouts that lack those views.
 * After setNeedBackGesture, dispatchTouchEvent sees every touch before the child views do.
 */
package com.example.doctorchat.comm;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.example.doctorchat.R;

/**
 * 页面基类: 公共标题栏 (title_bar_layout) 和右滑返回
 */
public class BaseFragmentActivity extends FragmentActivity {
	protected TextView titleLeftBtn;
	protected TextView titleTextV;
	protected TextView titleRightBtn2;

	private boolean mBackGesture;
	private float mDownX, mDownY;
	private long mDownTime;

	/** 找到标题栏, 返回键默认关闭页面 */
	public void initTitle() {
		titleLeftBtn = (TextView) findViewById(R.id.title_back);
		titleTextV = (TextView) findViewById(R.id.title_text);
		titleRightBtn2 = (TextView) findViewById(R.id.title_right2);
		if (titleLeftBtn != null) {
			titleLeftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	public void setTitle(String title) {
		if (titleTextV == null) {
			initTitle();
		}
		if (titleTextV != null) {
			titleTextV.setText(title);
		}
	}

	public void setRight(String text, OnClickListener listener) {
		if (titleRightBtn2 == null) {
			initTitle();
		}
		if (titleRightBtn2 != null) {
			titleRightBtn2.setText(text);
			titleRightBtn2.setOnClickListener(listener);
			titleRightBtn2.setVisibility(View.VISIBLE);
		}
	}

	/** 打开右滑返回 */
	public void setNeedBackGesture() {
		mBackGesture = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mBackGesture) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDownTime = ev.getEventTime();
				break;
			case MotionEvent.ACTION_UP:
				float dx = ev.getX() - mDownX;
				float dy = Math.abs(ev.getY() - mDownY);
				float min = 100 * getResources().getDisplayMetrics().density;
				// A swipe counts when it moves right by more than 100 dp, drifts vertically less
				// than half that distance and lasts under 1000 ms. At density 3.0 the limit is 300
				// px, so dx 400 with dy 150 in 600 ms goes back, while dy 250 does not.
				if (dx > min && dy < dx / 2 && ev.getEventTime() - mDownTime < 1000) {
					// 右滑: 子 View 收到取消, 不再当作点击
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					onBackPressed();
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
