/*
 * Settings menu screen whose title back button pops the screen and whose two rows open further
 * settings screens, but only when a login is present. With no login, either row opens
 * LoginActivity instead. The about row leads to PersonSettingActivity and the grade row to
 * SystemSettingActivity.
 */
package com.example.doctorchat.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.LoginActivity;

public class SettingContentActivity extends BaseFragmentActivity implements View.OnClickListener{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_content_layout);
        initTitle();
        // The back button is the shared title button set up by initTitle, so it must be fetched
        // there before the listener is attached.
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("设置");
        setNeedBackGesture();
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.grade).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.about:
                // Login is checked on each tap rather than once in onCreate, so a login completed
                // on LoginActivity takes effect when the user comes back and taps again.
                if (!LoginServiceManeger.isLogined())
                {
                    startActivity(new Intent(this ,LoginActivity.class));
                }else {

                    startActivity(new Intent(this , PersonSettingActivity.class));
                }
                break;
            case R.id.grade:
                if (!LoginServiceManeger.isLogined())
                {
                    startActivity(new Intent(this ,LoginActivity.class));
                }else
                    startActivity(new Intent(this,SystemSettingActivity.class));
                break;
        }
    }
}
