/*
 * Second step of changing the phone, where the user enters the new number. getCode asks for a code
 * for it (Type sendnewCode), and sendSure confirms it (Type updatePhone), both through
 * doHttpUPDATEPHONENUM. A code-1 reply to the send starts a 60-second countdown on the send
 * button. A code-1 reply to the confirm writes the new number into the cached login User and
 * leaves the screen. Here the customer id comes from getLoginId rather than from the cached User.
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
import com.example.doctorchat.entity.User;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.ValidatorUtil;

import org.json.JSONObject;

public class UpdatePhoneSecondActivity extends BaseFragmentActivity implements View.OnClickListener {


    private Button mGetCodeButton;
    private EditText mPhoneNumber, mCode;
    private MyCountTimer myCountTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_phone2_layout);
        initView();
    }

    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("输入新手机");
        setNeedBackGesture();
        findViewById(R.id.send_code).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        myCountTimer = new MyCountTimer(60000, 1000);
        mGetCodeButton = (Button) findViewById(R.id.send_code);
        // send_code already received this listener two lines up; setting it again just replaces it
        // with the same one.
        mGetCodeButton.setOnClickListener(this);
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mCode = (EditText) findViewById(R.id.code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_code:
                getCode();
                break;
            case R.id.next:
                sendSure();
                break;
            case R.id.title_back:
                onBackPressed();
                break;
        }
    }

    private void sendSure() {
        // Declared final so the reply callback stores exactly the number that was submitted, even
        // if the field is edited while the request is in flight.
        final String phone = mPhoneNumber.getText().toString();
        if (!ValidatorUtil.checkMobile(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码");
        } else if (TextUtils.isEmpty(mCode.getText().toString())) {
            ToastUtil.showShort(this, "请输入正确的验证码");
        } else {
            RequestParams params = new RequestParams();
            params.put("Type", "updatePhone");
            params.put("newPhone", phone);
            params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
            params.put("code", mCode.getText().toString());
            HttpRestClient.doHttpUPDATEPHONENUM(params, new JsonHttpResponseHandler(UpdatePhoneSecondActivity.this) {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtil.showShort(UpdatePhoneSecondActivity.this, response.optString("message"));
                    // The cache is updated only after the server confirms, so a wrong code leaves
                    // the old number in place.
                    if (1 == response.optInt("code")) {
                        User user = LoginServiceManeger.instance().getLoginEntity();
                        user.PHONE_NUMBER = phone;
                        LoginServiceManeger.instance().setUser(user);
                        // Closes this screen; the first step has already finished itself, so this
                        // returns to the screen that opened it.
                        onBackPressed();
                    }
                }
            });
        }
    }

    private void getCode() {
        String phone = mPhoneNumber.getText().toString();
        if (!ValidatorUtil.checkMobile(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码");
        } else {
            RequestParams params = new RequestParams();
            params.put("Type", "sendnewCode");
            params.put("newPhone", phone);
            // The send-code request carries the same customer id source as the confirm request.
            params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
            HttpRestClient.doHttpUPDATEPHONENUM(params, new JsonHttpResponseHandler(UpdatePhoneSecondActivity.this) {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtil.showShort(UpdatePhoneSecondActivity.this, response.optString("message"));
                    if (1 == response.optInt("code")) {
                        // As in the first step, the button stays disabled until the timer's
                        // onFinish runs.
                        myCountTimer.start();
                        mGetCodeButton.setEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they do not update the button after the activity is destroyed.
        myCountTimer.cancel();
    }

    class MyCountTimer extends CountDownTimer {
        public MyCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 30500 ms left shows "30秒".
            mGetCodeButton.setText(
                    millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            mGetCodeButton.setEnabled(true);
            mGetCodeButton.setText("发送验证码");
        }
    }
}
