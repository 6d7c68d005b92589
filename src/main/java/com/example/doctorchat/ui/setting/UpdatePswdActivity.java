/*
 * Password change screen. onUpdateHttp runs local checks in a fixed order: old password present,
 * its MD5 equal to the cached CUSTOMER_PASSWORD, new password 6 to 12 characters after trimming,
 * and the confirmation matching. It shows one toast and stops at the first failure. Only when all
 * checks pass does it post the customer id and both passwords to doHttpUPDATEPSW. On a code-1
 * reply it stores the MD5 of the new password in the cached login User and leaves the screen.
 */
package com.example.doctorchat.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.entity.User;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.ToastUtil;

import org.json.JSONObject;

public class UpdatePswdActivity extends BaseFragmentActivity implements View.OnClickListener {

    private EditText mOldPswd , mNewPswd , mAginPswd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_pswd_layout);
        initView();
    }

    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("修改密码");
        setNeedBackGesture();
        findViewById(R.id.sure).setOnClickListener(this);
        mOldPswd = (EditText) findViewById(R.id.old_pawd);
        mAginPswd = (EditText) findViewById(R.id.again_paswd);
        mNewPswd = (EditText) findViewById(R.id.new_pswd);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.sure:
                onUpdateHttp();
                break;
            case R.id.title_back:
                onBackPressed();
                break;
        }
    }

    private void onUpdateHttp()
    {
        // Fetched once and captured by the reply callback, which changes this same object.
        final User user = LoginServiceManeger.instance().getLoginEntity();
        // The emptiness check uses the raw text, but the hash comparison that follows uses the
        // trimmed text. An input of " abc " is therefore hashed as "abc". The comparison needs
        // CUSTOMER_PASSWORD to be non-null.
        if (HStringUtil.isEmpty(mOldPswd.getText().toString()))
        {
            ToastUtil.showShort(this , "请输入旧密码");
        }else if (!user.CUSTOMER_PASSWORD.equals(MD5Utils.getMD5(mOldPswd.getText().toString().trim())))
        {
            ToastUtil.showShort(this , "旧密码输入错误");
        }else {
            String newPaswd = mNewPswd.getText().toString().trim();
            // Length is measured after trimming, e.g. " 12345 " counts as 5 characters and is
            // rejected.
            if (HStringUtil.isEmpty(newPaswd) || (newPaswd.length()<6 || newPaswd.length()>12))
            {
                ToastUtil.showShort(this, "密码长度必须是6到12位");
            }else
            {
                // This comparison uses the untrimmed texts, so "abcdef " and "abcdef" count as
                // different here even though both trim to the same value.
                if (!mNewPswd.getText().toString().equals(mAginPswd.getText().toString()))
                {
                    ToastUtil.showShort(this ,"两次密码输入不一致");
                }else {
                    RequestParams params = new RequestParams();
                    params.put("CUSTOMER_ID" , user.CUSTOMER_ID);
                    // Both passwords are sent as trimmed plain text; hashing applies only to the
                    // locally cached copy.
                    params.put("customerPassword" , mNewPswd.getText().toString().trim());
                    params.put("oldCustomerPassword" , mOldPswd.getText().toString().trim());
                    HttpRestClient.doHttpUPDATEPSW(params, new JsonHttpResponseHandler(UpdatePswdActivity.this)
                    {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            ToastUtil.showShort(UpdatePswdActivity.this, response.optString("message"));
                            if (1==response.optInt("code"))
                            {
                                // The field is read again when the reply arrives and hashed, so
                                // the next old-password check compares against the new hash.
                                user.CUSTOMER_PASSWORD = MD5Utils.getMD5(mNewPswd.getText().toString().trim());
                                LoginServiceManeger.instance().setUser(user);
                                onBackPressed();
                            }
                        }
                    });
                }
            }
        }
    }
}
