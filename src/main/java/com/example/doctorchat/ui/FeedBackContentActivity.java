/*
 * Screen where the logged-in user types feedback and submits it. The right title button checks
 * that the text box is not empty. sendFeedback then hides the keyboard and posts the text with the
 * login id through HttpRestClient. The server's message is always shown as a toast, and the screen
 * closes only when the reply's code is 1.
 */
package com.example.doctorchat.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;

import org.json.JSONObject;

public class FeedBackContentActivity extends BaseFragmentActivity implements View.OnClickListener{

	private EditText mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_content_layout);
		initView();
	}
	
	/**
	 * Title setup runs before its views get their text and listeners. The keyboard opens on the
	 * content box as soon as the screen appears.
	 */
	private void initView(){
		initTitle();
		titleLeftBtn.setOnClickListener(this);
		titleTextV.setText("意见反馈");
		setNeedBackGesture();
		setRight("确定", this);
		mContent =(EditText) findViewById(R.id.content);
		SystemUtils.showSoftMode(mContent);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		case R.id.title_right2:
			// Text made only of spaces passes this check, because TextUtils.isEmpty rejects only
			// null or zero-length text.
			if(!TextUtils.isEmpty(mContent.getText().toString())){
				sendFeedback(mContent.getText().toString());
			}else {
				ToastUtil.showShort(this, "内容不能为空");
			}
			break;
		}
	}
	
	private void sendFeedback(String content){
		SystemUtils.hideSoftBord(this, mContent);
		RequestParams requestParams = new RequestParams();
		requestParams.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
		requestParams.put("SUGGESTION_CONTENT", content);
		HttpRestClient.doHttpcusSuggestion(requestParams, new JsonHttpResponseHandler(this){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				ToastUtil.showShort(FeedBackContentActivity.this, response.optString("message"));
				// Any other code keeps the screen and its text open so the user can send again.
				if(1 == response.optInt("code")){
					FeedBackContentActivity.this.onBackPressed();
				}
			}
		});
	}

}
