/*
 * Shows a male body when the sex extra is 1 and a female body otherwise, and turns a tap into a
 * region number returned as the string extra "parame". Each tap is mapped from view coordinates
 * into the picture's coordinate space. It is tested against the body regions of the current side,
 * or against the head regions once the head picture is open. Region 0 on the body opens the head
 * picture instead of returning.
 */
package com.example.doctorchat.ui.chatting;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.data.FemaleBoady;
import com.example.doctorchat.data.IBoady;
import com.example.doctorchat.data.ManBoady;

/**
 * 人体部位选择：点击身体图片上的部位（头部再细分），返回 parame = 部位编号
 */
public class HumanBodyActivity extends BaseFragmentActivity implements View.OnClickListener,
		View.OnTouchListener {

	/** 身体图与头部图在部位坐标中的宽度 */
	private static final float PICTURE_WIDTH = 272;

	private IBoady mBoady;
	private boolean mMan;
	/** 0 正面，1 背面 */
	private int mSide = 0;
	/**
	 * While this is set, neither the front tab nor the back tab is highlighted.
	 */
	private boolean mHeader = false;
	private ImageView mImage;
	private TextView mFront, mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.human_body_layout);
		initTitle();
		setTitle("选择部位");
		titleLeftBtn.setOnClickListener(this);
		mMan = 1 == getIntent().getIntExtra("sex", 0);
		mBoady = mMan ? new ManBoady() : new FemaleBoady();
		((TextView) findViewById(R.id.human_body_code)).setText(getIntent().getStringExtra("code"));
		mImage = (ImageView) findViewById(R.id.human_body_image);
		mImage.setOnTouchListener(this);
		mFront = (TextView) findViewById(R.id.human_body_front);
		mBack = (TextView) findViewById(R.id.human_body_back);
		mFront.setOnClickListener(this);
		mBack.setOnClickListener(this);
		showPicture();
	}

	private void showPicture() {
		if (mHeader) {
			mImage.setImageResource(mMan ? R.drawable.human_body_man_head : R.drawable.human_body_woman_head);
		} else {
			mImage.setImageResource(mMan ? R.drawable.human_body_man : R.drawable.human_body_woman);
		}
		mFront.setBackgroundColor(!mHeader && 0 == mSide ? 0xFF3F8FD2 : 0xFFE0E0E0);
		mBack.setBackgroundColor(!mHeader && 1 == mSide ? 0xFF3F8FD2 : 0xFFE0E0E0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		case R.id.human_body_front:
		case R.id.human_body_back:
			// Switching side also leaves the head picture.
			mSide = v.getId() == R.id.human_body_front ? 0 : 1;
			mHeader = false;
			showPicture();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// 头部图时先回到身体图
		if (mHeader) {
			mHeader = false;
			showPicture();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Drawable drawable = mImage.getDrawable();
		// Only the finger lift is acted on, but true is returned for every event, so ACTION_UP
		// still arrives after ACTION_DOWN.
		if (event.getAction() != MotionEvent.ACTION_UP || drawable == null) {
			return true;
		}
		// 视图坐标 -> 图片坐标
		float[] point = { event.getX() - mImage.getPaddingLeft(), event.getY() - mImage.getPaddingTop() };
		Matrix inverse = new Matrix();
		// The inverted image matrix undoes the ImageView's scaling and offset, giving drawable
		// pixels.
		mImage.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		// Rescales drawable pixels to the 272-wide space of the region data, so a 544 px wide
		// drawable halves both x and y.
		float scale = PICTURE_WIDTH / drawable.getIntrinsicWidth();
		float x = point[0] * scale, y = point[1] * scale;
		int region = mHeader ? mBoady.isRectCollisionHeader(x, y) : mBoady.isRectCollisionBoady(mSide, x, y);
		if (0 == region && !mHeader) {
			mHeader = true;
			showPicture();
		} else if (region >= 0) {
			setResult(RESULT_OK, new Intent().putExtra("parame", String.valueOf(region)));
			finish();
		}
		return true;
	}
}
