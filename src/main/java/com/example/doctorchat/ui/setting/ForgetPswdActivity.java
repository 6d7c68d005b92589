/*
 * Runs the forgotten-password screen in two server steps through HttpRestClient.doHttpFOGETPSW:
 * getCode sends the phone number with Type sendCode, and subMint sends phone, code and new
 * password with Type updatePsw. Both steps check the input locally first, and the first failed
 * check shows a toast and stops. When the code request succeeds (response code 1), the send button
 * is disabled and a 30-second MyCountTimer starts; it writes the remaining seconds onto the button
 * each second and re-enables the button at the end. onDestroy cancels the timer. A successful
 * reset (code 1) closes the screen.
 */
package com.example.doctorchat.ui.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.ValidatorUtil;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPswdActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	
	
	private EditText mPhoneNumber, mCode, mNewPasw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_pswd_layout);
        this.initView();
    }

    private void initView() {
        this.initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("忘记密码");
        this.setNeedBackGesture();
        this.findViewById(R.id.send_code).setOnClickListener(this);
        this.findViewById(R.id.next).setOnClickListener(this);
        
       // 30000 ms total with a 1000 ms tick, so the button counts down about once per second. The
       // timer is built here but only started after a successful code request.
       myCountTimer=new MyCountTimer(30000, 1000);
       
       mGetCodeButton=(Button)findViewById(R.id.send_code);
       mPhoneNumber=(EditText)findViewById(R.id.phone_number);
       mCode=(EditText)findViewById(R.id.code);
       mNewPasw=(EditText) findViewById(R.id.paswd);
    }

    @Override
    public void onClick(View v) {
    	// The keyboard is hidden on every click, including back, before the action runs.
    	SystemUtils.hideSoftBord(ForgetPswdActivity.this, mPhoneNumber);
        switch (v.getId()) {
            case R.id.title_back:
                this.onBackPressed();
                break;
            case R.id.send_code:
                // 请求发送验证码
                getCode();
                break;
            case R.id.next:
            	subMint();
                break;
        }
    }

    
   //  修改密码
	private void subMint() {
				String phone=mPhoneNumber.getText().toString();
				// Checks run in order: phone, code, password. The first failure shows its toast
				// and returns without sending a request.
				if (!ValidatorUtil.checkMobile(phone)) {
					ToastUtil.showShort(ForgetPswdActivity.this, "请输入正确的手机号码");
					return;
				}
				String code=mCode.getText().toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.showShort(ForgetPswdActivity.this, "请输入正确的验证码");
					return;
				}
				String newPaswd = mNewPasw.getText().toString();
				// Length must be 6 to 12 inclusive: 5 characters fail, 6 and 12 pass, 13 fails.
				if(HStringUtil.isEmpty(newPaswd)||(newPaswd.length()<6||newPaswd.length()>12)){
					ToastUtil.showShort(ForgetPswdActivity.this, "密码长度必须是6到12位");
	                 return;
				}
		         // 请求修改密码
				RequestParams params = new RequestParams();
				params.put("phone", mPhoneNumber.getText().toString());
				params.put("Type", "updatePsw");
				params.put("code", mCode.getText().toString());
				params.put("customerPassword", newPaswd);
				HttpRestClient.doHttpFOGETPSW(params, new JsonHttpResponseHandler(this) {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// The server message is toasted whatever the code is. Only code 1 leaves
						// the screen; otherwise the user stays and can retry.
						ToastUtil.showShort(ForgetPswdActivity.this,
								response.optString("message"));
						// 请求成功
						int code = response.optInt("code");
						if (1 == code) {
							onBackPressed();
						}
					}
				});
	}
    
	/**
	 * 获取验证码
	 */
	private void getCode() {
		if (ValidatorUtil.checkMobile(mPhoneNumber.getText().toString())) {
			// 请求发送验证码
			RequestParams params = new RequestParams();
			params.put("phone", mPhoneNumber.getText().toString());
			params.put("Type", "sendCode");
			HttpRestClient.doHttpFOGETPSW(params, new JsonHttpResponseHandler(this) {
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					ToastUtil
							.showShort(ForgetPswdActivity.this, response.optString("message"));
					// 请求成功
					int code = response.optInt("code");
					// Only a code of 1 locks the button. It stays disabled until
					// MyCountTimer.onFinish re-enables it, so taps cannot resend during the
					// countdown.
					if (1 == code) {
						myCountTimer.start();
						mGetCodeButton.setEnabled(false);
					}

				}
			});
		} else {
			ToastUtil.showShort(ForgetPswdActivity.this, "请输入正确的手机号码");
		}
	}
	
	  private Button mGetCodeButton;
	    private MyCountTimer myCountTimer;

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Stops pending ticks so the timer does not keep writing to the button after the
	        // screen is gone. myCountTimer is non-null here because initView creates it during
	        // onCreate.
	        myCountTimer.cancel();
	    }

	    class MyCountTimer extends CountDownTimer {
	        public MyCountTimer(long millisInFuture, long countDownInterval) {
	            super(millisInFuture, countDownInterval);
	        }

	        @Override
	        public void onTick(long millisUntilFinished) {
	        	// Integer division truncates: with 12400 ms left the button reads "12秒".
	        	mGetCodeButton.setText(millisUntilFinished / 1000 + "秒");
	        }

	        @Override
	        public void onFinish() {
	        	mGetCodeButton.setEnabled(true);
	        	mGetCodeButton.setText("发送验证码");
	        }
	    }
}
