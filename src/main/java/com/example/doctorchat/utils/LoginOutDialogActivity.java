/*
 * Builds its notice screen in code: a message and a re-login button stacked vertically. Tapping
 * the button opens LoginActivity and closes this activity. Touches outside the window do not close
 * it.
 */
package com.example.doctorchat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.doctorchat.ui.LoginActivity;

/**
 * 账号在别处登录后的提示框, 可去重新登录
 */
public class LoginOutDialogActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("下线通知");
		setFinishOnTouchOutside(false);
		// 16 dp of padding, converted to pixels.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView msg = new TextView(this);
		msg.setText("您的账号已在其他设备登录, 如非本人操作请及时修改密码");
		msg.setTextSize(16);
		root.addView(msg);
		Button login = new Button(this);
		login.setText("重新登录");
		login.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = pad;
		root.addView(login, lp);
		setContentView(root);
		// After the content is set, the window is made as wide as its parent and as tall as its
		// content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing means that coming back from the login screen does not show this notice again.
		finish();
	}
}
