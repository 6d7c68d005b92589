/*
 * Shows a menu screen with three entries (role, background, more) and a close control, and plays a
 * short pulse on the three entries when the screen is built. The pulse is four chained scale
 * animations of 100 ms each, about 400 ms in all: 80%→90%, 90%→110%, 110%→90%, then 90%→100%. The
 * end callback of each step starts the next step on all three views. Tapping an entry finishes
 * this screen and opens the matching screen. Close and back finish it with a custom exit
 * transition.
 */
package com.example.doctorchat.ui.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.ui.RoleActivity;
import com.example.doctorchat.ui.about.ElseActivity;
import com.example.doctorchat.utils.ViewFinder;

public class SlidingMenuActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * The four pulse steps are created by startAnimTest and shared by all three views, so the
	 * views scale in step with each other.
	 */
	private ScaleAnimation myAnimation_Scale1;
	private ScaleAnimation myAnimation_Scale2;
	private ScaleAnimation myAnimation_Scale3;
	private ScaleAnimation myAnimation_Scale4;
	private View role, bg, more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sliding_menu_layout);
		initView();
	}

	private void jianbian() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
		alphaAnimation.setDuration(1000);
	}

	private void initView() {
		ViewFinder find = new ViewFinder(this);
		// Only the id of the close control is needed in onClick, so its view is not stored.
		find.onClick(R.id.colse, this);
		bg = find.onClick(R.id.bg, this);
		role = find.onClick(R.id.role, this);
		more = find.onClick(R.id.more, this);
		// The animation fields stay null until this call builds them, so it must come before the
		// startAnimation calls.
		startAnimTest();
		// Starting the same instance on all three views runs the first step on all of them at
		// once.
		role.startAnimation(myAnimation_Scale1);
		bg.startAnimation(myAnimation_Scale1);
		more.startAnimation(myAnimation_Scale1);
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition is called right after finish so the custom enter/exit
		// animations replace the default closing transition.
		finish();
		overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The three navigation cases finish this screen before opening the next one, so the menu
		// is not left on the back stack behind it.
		case R.id.more:
			finish();
			intent = new Intent(this, ElseActivity.class);
			startActivity(intent);
			break;
		case R.id.bg:
			finish();
			intent = new Intent(this, ChoiseBgActivity.class);
			startActivity(intent);
			break;
		case R.id.role:
			finish();
			intent = new Intent(this, RoleActivity.class);
			startActivity(intent);
			break;
		case R.id.colse:
			finish();
			overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myAnimation_Scale1 = null;
		myAnimation_Scale2 = null;
		myAnimation_Scale3 = null;
		myAnimation_Scale4 = null;

	}

	private void startAnimTest() {
		// A pivot of 0.5 RELATIVE_TO_SELF on both axes scales each view around its own centre, so
		// it shrinks and grows in place.
		myAnimation_Scale1 = new ScaleAnimation(0.80f, 0.9f, 0.8f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		myAnimation_Scale4 = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		myAnimation_Scale2 = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		myAnimation_Scale3 = new ScaleAnimation(0.90f, 1.0f, 0.90f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// fillAfter keeps a view at the step's end scale until the next step starts, so Scale1
		// ending at 0.9 hands over cleanly to Scale4, which starts at 0.9.
		myAnimation_Scale1.setDuration(100);
		myAnimation_Scale1.setFillAfter(true);

		myAnimation_Scale4.setDuration(100);
		myAnimation_Scale4.setFillAfter(true);

		myAnimation_Scale2.setDuration(100);
		myAnimation_Scale2.setFillAfter(true);

		// The last step has no fillAfter. It ends at 1.0, which is the view's normal size, so
		// nothing jumps when the animation is released.
		myAnimation_Scale3.setDuration(100);

		// 动画依次执行：Scale1 -> Scale4 -> Scale2 -> Scale3
		myAnimation_Scale1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Scale1 finishing starts Scale4 on all three views, and the later listeners
				// repeat this pattern. Scale3 has no listener, so the chain stops after it.
				role.startAnimation(myAnimation_Scale4);
				bg.startAnimation(myAnimation_Scale4);
				more.startAnimation(myAnimation_Scale4);
			}
		});

		myAnimation_Scale4.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				role.startAnimation(myAnimation_Scale2);
				bg.startAnimation(myAnimation_Scale2);
				more.startAnimation(myAnimation_Scale2);
			}
		});

		myAnimation_Scale2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				role.startAnimation(myAnimation_Scale3);
				bg.startAnimation(myAnimation_Scale3);
				more.startAnimation(myAnimation_Scale3);
			}
		});

	}

}
