/*
 * Splash screen that starts CoreService, shows the welcome layout, and after three seconds sends
 * the user on. If the stored flag is true it opens DoctorChatActivity with isLogin false.
 * Otherwise it opens GuiActivity. In both cases it finishes itself so back does not return to the
 * splash.
 */
package com.example.doctorchat.ui;

import android.content.Intent;
import android.os.Bundle;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.utils.SharePreUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class WelcomeActivity extends BaseFragmentActivity {

    /** The splash timer; leaving the splash early drops it. */
    private Subscription mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            startService(new Intent(WelcomeActivity.this, CoreService.class));

        }
        this.setContentView(R.layout.activity_welcome_layout);
        // The timer emits once on the main thread, so the map step can start activities directly;
        // its return value is ignored and subscribe takes no callbacks.
        mTimer = Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).map(new Func1<Long, Object>() {
            @Override
            public Object call(Long aLong) {
                boolean isFrist = SharePreUtils.getIsFrist(getApplicationContext());
                if (isFrist) {
                    jumpChat(false);
                } else {
                    Intent intent = new Intent(WelcomeActivity.this, GuiActivity.class);
                    startActivity(intent);
                    finish();
                }

                return null;
            }
        }).subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a splash closed before three seconds would still start the next screen
        // afterwards.
        mTimer.unsubscribe();
    }

    private void jumpChat(boolean isLogin) {
        Intent mIntent = new Intent(this, DoctorChatActivity.class);
        mIntent.putExtra("isLogin", isLogin);
        startActivity(mIntent);
        finish();
    }


}
