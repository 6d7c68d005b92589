/*
 * Shows the settings menu. Three rows open the personal data, change-phone and change-password
 * screens, and a checkbox mirrors the stored sounds preference.
 */
package com.example.doctorchat.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.utils.SharePreUtils;

/**
 * 个人设置
 */
public class PersonSettingMainActivity extends BaseFragmentActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_content_main_layout);
        this.initView();
    }

    private void initView() {
        this.initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("个人设置");
        this.setNeedBackGesture();
        this.findViewById(R.id.about_1).setOnClickListener(this);
        this.findViewById(R.id.about_2).setOnClickListener(this);
        this.findViewById(R.id.about_3).setOnClickListener(this);

        CheckBox checkBox = (CheckBox)this.findViewById(R.id.sounds);
        // The checkbox is set from the saved preference before the listener is attached, so this
        // initial set does not write the preference back.
        checkBox.setChecked(SharePreUtils.getSoundsBoolean(this));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved at once; this setting has no save button.
                SharePreUtils.saveSoundsBoolean(PersonSettingMainActivity.this,isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                this.onBackPressed();
                break;
            case R.id.about_1:
                // about_1 leads to PersonSettingActivity, which has its own save step.
                startActivity(new Intent(this, PersonSettingActivity.class));
                break;
            case R.id.about_2:
               startActivity(new Intent(this, UpdatePhoneActivity.class));
                break;
            case R.id.about_3:
                startActivity(new Intent(this, UpdatePswdActivity.class));
                break;
        }
    }

}
