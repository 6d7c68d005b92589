package com.example.doctorchat.ui.about;

import android.os.Bundle;
import android.view.View;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;

/**
 * Contact page: shows its layout and title, and leaves the screen either through the title's back
 * button or through the back gesture.
 */
public class ConnectionActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_connection_layout);
        initTitle();
        setNeedBackGesture();
        titleTextV.setText("联系我们");
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
