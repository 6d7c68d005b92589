/*
 * Runs the phone-number login and registration screen, where two check boxes switch between a
 * login panel and a registration panel that share the phone and password fields. Login first
 * validates the input and logs out any open socket session. It then sends the phone and either an
 * MD5 of the typed password or the saved value held in the password field's tag on a pool thread,
 * and waits for a LoginEvent from EventBus while a 30 second timeout message is pending on
 * mHandler. Registration posts the form over HTTP and, when the server answers code 1, goes
 * straight into the login path. Requesting a verification code starts a 60 second countdown on the
 * code button.
 */
package com.example.doctorchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.SingleBtnFragmentDialog;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.SocketManager;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.setting.ForgetPswdActivity;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ThreadManager;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.ValidatorUtil;
import com.example.doctorchat.utils.ViewFinder;
import com.example.doctorchat.utils.WeakHandler;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Copied from the input fields by onLogin and read later by the background task in login,
     * including the re-run after a logout, so they hold the values of the last validated attempt.
     */
    private String phone;
    private String paswd;
    private EditText mPhoneNumber;
    private EditText mPaswd;
    private EditText mCode;
    private Button mGetCodeButton;
    /**
     * Drives the countdown text on mGetCodeButton; set to null in onDestroy.
     */
    private MyCountTimer myCountTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        initView();
    }

    private boolean isLogin = true;
    /**
     * Progress overlay shown while a login is in flight; hidden on success, on failure or when the
     * timeout fires.
     */
    private View mLodingView;

    /**
     * Message 1 is the login timeout: login posts it 30000 ms ahead and both LoginEvent results
     * remove it, so it only fires when neither arrives in time. It hides the overlay and shows a
     * timeout dialog, but does nothing to the login request itself.
     */
    WeakHandler mHandler = new WeakHandler(new Handler.Callback() {

        @SuppressWarnings("rawtypes")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mLodingView.setVisibility(View.GONE);
                    SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), "登录超时,请稍后重试!");
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * The two boxes act as tabs: onCheckedChanged unchecks the other box and disables the checked
     * one, so only one panel is selected at a time.
     */
    CheckBox mLoginCheck;
    CheckBox mRegistCheck;

    @SuppressWarnings("deprecation")
    private void initView() {
        setNeedBackGesture();
        ViewFinder finder = new ViewFinder(this);
        finder.onClick(this, R.id.colse, R.id.foegetpswd, R.id.login, R.id.regist);
        mPhoneNumber = (EditText) findViewById(R.id.number);
        mPaswd = (EditText) findViewById(R.id.password);
        mCode = (EditText) findViewById(R.id.code);
        mGetCodeButton = (Button) findViewById(R.id.get_code);
        mGetCodeButton.setOnClickListener(this);
        // 60000 ms in total with a tick every 1000 ms, so the code button counts down for about 60
        // seconds.
        myCountTimer = new MyCountTimer(60000, 1000);

        mLoginCheck = (CheckBox) findViewById(R.id.login_check_login);
        mLoginCheck.setOnCheckedChangeListener(this);
        mRegistCheck = (CheckBox) findViewById(R.id.login_check_regist);
        mRegistCheck.setOnCheckedChangeListener(this);
        // When the box was not already checked, this runs onCheckedChanged, which shows the login
        // panel and fills in the saved account.
        mLoginCheck.setChecked(true);


        // The stored account is a phone/password pair; the password goes into the field and into
        // its tag, and a non-null tag marks that the field still holds the saved value. The
        // TextWatchers are only attached below, so this first fill does not clear the tag.
        String[] acctor = SharePreUtils.getAcctorPaswd(this);
        if (acctor != null) {
            mPhoneNumber.setText(acctor[0]);
            mPaswd.setText(acctor[1]);
            mPaswd.setTag(acctor[1]);
        }

        // Any edit to the password or the phone number clears the tag, so a typed password gets
        // the length check and is MD5-hashed in login instead of the saved value being sent as is.
        mPaswd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                mPaswd.setTag(null);
            }
        });
        mPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                mPaswd.setTag(null);
            }
        });
        mLodingView = findViewById(R.id.login_status);
    }

    @Override
    public void onClick(View v) {
        Intent nIntent = null;
        switch (v.getId()) {
            case R.id.colse:
                onBackPressed();
                break;
            case R.id.foegetpswd:
                nIntent = new Intent(this, ForgetPswdActivity.class);
                startActivity(nIntent);
                break;
            case R.id.login:
                // Login is only attempted when the application reports a network; otherwise a
                // dialog asks the user to check it.
                if (HApplication.getApplication().isNetWork()) {
                    onLogin();
                } else {
                    SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), "请检查您的网络");
                }
                break;
            case R.id.get_code:
                getCode();
                break;
            case R.id.regist:
                onRegistHttp();
                break;
        }
    }

    /**
     * Validates before any network work: the phone must pass checkMobile, and the password must be
     * non-empty and, unless the tag still holds the saved value, 6 to 12 characters long. A saved
     * value therefore skips the length rule, while a typed 5-character password is rejected.
     */
    private void onLogin() {
        phone = mPhoneNumber.getText().toString();
        paswd = mPaswd.getText().toString();
        if (!ValidatorUtil.checkMobile(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码");
        } else if (HStringUtil.isEmpty(paswd) || mPaswd.getTag() == null && (paswd.length() < 6 || paswd.length() > 12)) {
            ToastUtil.showShort(this, "密码长度必须是6到12位");
        } else {
            mLodingView.setVisibility(View.VISIBLE);
            isLogin = false;
            // With a live socket the old session is logged out first, and login runs later from
            // the LOGIN_OUT_SUCCESS event; without one it runs at once.
            if (SocketManager.isConnected()) {
                CoreService.actionLogOut(this);
                LoginServiceManeger.instance().loginOut();
            } else {
                login();
            }

        }
    }

    /**
     * Arms the 30 second timeout before handing the request to a pool thread, so the wait ends
     * even if no LoginEvent ever arrives.
     */
    public void login() {
        //超时在登陆
        mHandler.sendEmptyMessageDelayed(1, 30000);
        // The call runs off the main thread; its outcome is handled when a LoginEvent reaches
        // onEventMainThread.
        ThreadManager.getInstance().createLongPool().execute(new Runnable() {
            @Override
            public void run() {
                // A local, as login() runs again on each LOGIN_OUT_SUCCESS and must not hash the hash
                String md5 = mPaswd.getTag() != null ? mPaswd.getTag().toString() : MD5Utils.getMD5(paswd);
                LoginServiceManeger.instance().login(phone, md5);
            }
        });


    }

    /**
     * EventBus delivers LoginEvents here on the main thread while the activity is registered
     * between onStart and onStop. Success closes the screen and failure shows the event's message
     * in a dialog; both remove the pending timeout so it cannot fire as well.
     */
    public void onEventMainThread(LoginEvent event) {
        switch (event.getEvent()) {
            case ACTION_LOGIN_OK: //登录成功
                isLogin = true;
                mHandler.removeMessages(1);
                if (mLodingView != null) {
                    mLodingView.setVisibility(View.GONE);
                }
                finish();
                break;
            case ACTION_LOGIN_FAILUES://登录失败
                isLogin = false;
                mHandler.removeMessages(1);
                if (mLodingView != null) {
                    mLodingView.setVisibility(View.GONE);
                }
                SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), event.getMesge());
                break;
            // Reached after the logout started in onLogin; login reuses the phone and paswd saved
            // at that point.
            case LOGIN_OUT_SUCCESS: //注消成功  重新登录
                login();
                break;
        }
    }

    /**
     * Only checks are handled. The uncheck caused by setChecked(false) on the other box re-enters
     * this method with isChecked false and does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.login_check_login:
                    findViewById(R.id.login_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.regist_view).setVisibility(View.GONE);
                    // A disabled checked box cannot be unticked by a tap, which would otherwise
                    // leave both boxes unchecked.
                    mLoginCheck.setEnabled(false);
                    mRegistCheck.setEnabled(true);
                    mRegistCheck.setChecked(false);
                    // Here the TextWatchers are attached and setText fires them, clearing the tag,
                    // so setTag has to come after both setText calls for onLogin to recognise the
                    // saved value.
                    String[] acctor = SharePreUtils.getAcctorPaswd(this);
                    if (acctor != null) {
                        mPhoneNumber.setText(acctor[0]);
                        mPaswd.setText(acctor[1]);
                        mPaswd.setTag(acctor[1]);
                    }
                    // cancel stops any running countdown, and the direct onFinish call puts the
                    // code button back to its idle text and enabled state.
                    myCountTimer.cancel();
                    myCountTimer.onFinish();
                    break;
                case R.id.login_check_regist:
                    findViewById(R.id.login_view).setVisibility(View.GONE);
                    findViewById(R.id.regist_view).setVisibility(View.VISIBLE);
                    mRegistCheck.setEnabled(false);
                    mLoginCheck.setEnabled(true);
                    mLoginCheck.setChecked(false);
                    // Clearing the fields also clears the password tag through the TextWatchers,
                    // so registration starts from empty input.
                    mPhoneNumber.setText("");
                    mPaswd.setText("");
                    break;
            }
        }


    }

    /**
     * Checks the phone, then a 6 to 12 character password with no saved-value exemption, then a
     * non-empty code, and shows only the first failing message. The password is posted as typed,
     * together with the device IMEI as TERMINALID.
     */
    private void onRegistHttp() {
        String phone = mPhoneNumber.getText().toString();
        if (!ValidatorUtil.checkMobile(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码");
        } else if (HStringUtil.isEmpty(mPaswd.getText().toString()) || mPaswd.getText().toString().length() < 6
                || mPaswd.getText().toString().length() > 12) {
            ToastUtil.showShort(this, "密码长度必须是6到12位");
        } else if (HStringUtil.isEmpty(mCode.getText().toString())) {
            ToastUtil.showShort(this, "请输入验证码");
        } else {
            RequestParams params = new RequestParams();
            params.put("phone", mPhoneNumber.getText().toString());
            params.put("TERMINALID", SystemUtils.getIMEI(this));
            params.put("customerPassword", mPaswd.getText().toString());
            params.put("code", mCode.getText().toString());
            HttpRestClient.doHttpREGIST(params, new JsonHttpResponseHandler(this) {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtil.showShort(LoginActivity.this, response.optString("message"));
                    // A response code of 1 counts as success; onLogin then re-reads the same
                    // fields and logs the new account in.
                    if (1 == response.optInt("code")) {
                        onLogin();
                    }
                }
            });
        }
    }

    /**
     * Requests a verification code for the phone. It applies the same phone and password checks as
     * registration, so the password must already be filled in.
     */
    private void getCode() {
        String phone = mPhoneNumber.getText().toString();
        if (!ValidatorUtil.checkMobile(phone)) {
            ToastUtil.showShort(this, "请输入正确的手机号码");
        } else if (HStringUtil.isEmpty(mPaswd.getText().toString()) || mPaswd.getText().toString().length() < 6
                || mPaswd.getText().toString().length() > 12) {
            ToastUtil.showShort(this, "密码长度必须是6到12位");
        } else {
            RequestParams params = new RequestParams();
            params.put("phone", phone);
            HttpRestClient.doHttpSENDCODE(params, new JsonHttpResponseHandler(this) {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtil.showShort(LoginActivity.this, response.optString("message"));
                    // On success the button stays disabled for the countdown until
                    // MyCountTimer.onFinish re-enables it; any other code leaves it usable for
                    // another try.
                    if (1 == response.optInt("code")) {
                        myCountTimer.start();
                        mGetCodeButton.setEnabled(false);
                    } else {
                        mGetCodeButton.setEnabled(true);
                    }

                }
            });
        }
    }

    /**
     * Countdown shown on the code button; onCheckedChanged also calls onFinish directly to reset
     * the button.
     */
    class MyCountTimer extends CountDownTimer {

        public MyCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mGetCodeButton.setText("发送验证码");
            mGetCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down by integer division: 42500 ms remaining shows 42秒.
            mGetCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Because the activity registers here and unregisters in onStop, it does not receive
     * LoginEvents posted while it is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Drops a pending timeout message and stops the countdown, so neither touches the views after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (myCountTimer != null) {
            myCountTimer.cancel();
            myCountTimer = null;
        }
    }
}
