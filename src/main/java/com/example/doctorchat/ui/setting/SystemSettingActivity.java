/*
 * Lets a logged-in user switch the push and location flags and save them to the server. initView
 * fills both check boxes from the cached login User. The right title button calls saveSettings,
 * which sends the customer id and all four flags. Only a code-1 reply copies the two edited flags
 * into the cached User and closes the screen. Until then the cache keeps its old values, so
 * leaving early or a rejected save changes nothing locally.
 */
package com.example.doctorchat.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.entity.User;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.utils.ToastUtil;

import org.json.JSONObject;

public class SystemSettingActivity extends BaseFragmentActivity implements View.OnClickListener {



    /**
     * Check boxes only hold the edited state; the cached User is written only after the server
     * accepts the save.
     */
    private CheckBox mPushView , mLocationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_system_layout);
        initView();
    }

    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("系统设置");
        setNeedBackGesture();

        mPushView = (CheckBox) findViewById(R.id.push);
        mLocationView = (CheckBox) findViewById(R.id.location);
        setRight("确定",this);

        // A flag counts as on only when it equals exactly 1, so any other stored value, such as 0
        // or 2, shows unchecked.
        mPushView.setChecked(LoginServiceManeger.instance().getLoginEntity().PUSH_FLAG==1);
        mLocationView.setChecked(LoginServiceManeger.instance().getLoginEntity().LOCATION_FLAG==1);
    }

    private void saveSettings()
    {
        RequestParams params = new RequestParams();
        params.put("CUSTOMER_ID" , LoginServiceManeger.instance().getLoginEntity().CUSTOMER_ID);
        // Booleans are sent as the strings "1" or "0", the same encoding the cached flags use.
        params.put("PUSH_FLAG" , String.valueOf(mPushView.isChecked()?1:0));
        params.put("LOCATION_FLAG" , String.valueOf(mLocationView.isChecked()?1:0));
        // Health and sport flags cannot be edited here but are still sent with their cached
        // values, so every request carries all four flags.
        params.put("HEALTHY_FLAG" , String.valueOf(LoginServiceManeger.instance().getLoginEntity().HEALTHY_FLAG));
        params.put("SPORT_FLAG" , String.valueOf(LoginServiceManeger.instance().getLoginEntity().SPORT_FLAG));
        HttpRestClient.doHttpSYSSETTING(params, new JsonHttpResponseHandler(SystemSettingActivity.this)
        {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // The server message is toasted on every reply, whether or not the code signals
                // success.
                ToastUtil.showShort(SystemSettingActivity.this , response.optString("message"));
                if (1==response.optInt("code"))
                {
                   User user = LoginServiceManeger.instance().getLoginEntity();
                    user.PUSH_FLAG = mPushView.isChecked()?1:0;
                    user.LOCATION_FLAG = mLocationView.isChecked()?1:0;
                    // The same User object returned by getLoginEntity is changed in place and then
                    // handed back through setUser.
                    LoginServiceManeger.instance().setUser(user);
                    finish();
                }
            }
        });

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.title_right2:
                saveSettings();
        }
    }
}
