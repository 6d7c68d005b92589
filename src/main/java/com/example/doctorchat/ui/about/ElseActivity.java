/*
 * Menu screen with four entries and a back button, all handled by one click listener. Rating calls
 * SystemUtils.commentGood. The about and contact entries open CommonWebUIActivity through startWeb
 * with a URL from HApplication's URL set. The terms entry builds the intent by hand, passing the
 * robot agreement URL and a title as extras.
 */
package com.example.doctorchat.ui.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.CommonWebUIActivity;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ViewFinder;

public class ElseActivity extends BaseFragmentActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_else_layout);
        initView();
        setNeedBackGesture();
    }

    private void initView() {
        initTitle();
        ViewFinder mFinder = new ViewFinder(this);
        // One call registers this activity as the click listener for all four menu rows.
        mFinder.onClick(this, R.id.grade, R.id.about, R.id.clause, R.id.connection);
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("其他");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.grade:
                SystemUtils.commentGood(this);
                break;
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.about:
                CommonWebUIActivity.startWeb(this, HApplication.getHttpUrls().ABOUTDXY_WEB, "关于多美小壹");
                break;
            // The braces keep the intent variable local to this case; the break after them still
            // ends the case.
            case R.id.clause: {
                Intent intent = new Intent(this, CommonWebUIActivity.class);
                intent.putExtra(CommonWebUIActivity.URL, HApplication.getApplication().getRobotAgreement());
                intent.putExtra(CommonWebUIActivity.TITLE_NAME, "用户协议与隐私条款");
                startActivity(intent);
            }
                break;
            case R.id.connection:
                CommonWebUIActivity.startWeb(this, HApplication.getHttpUrls().CONTACT_WEB, "联系我们");
                break;
        }
    }

}
