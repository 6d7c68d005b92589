/*
 * Shows a lottery wheel screen built from a JSON payload passed in the launching Intent, and spins
 * the wheel to a random sector when the pointer image is tapped. initView sets the title from the
 * intent and calls initData. initData picks higher-resolution images on screens wider than 1080
 * pixels, loads the background, wheel and pointer, and lists each description entry as a white
 * text line. startRotate keeps the wheel's final angle in startDegree, so each spin continues from
 * where the last one stopped.
 */
package com.example.doctorchat.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.utils.SystemUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryAcvity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mRotate;
    private ImageView mIndex;
    private ImageLoader mImageLoader;

    /**
     * All three callbacks are empty; each spin attaches this listener without reacting to it.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private String mActivities_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lottery_layout);
        initView();
    }

    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("抽奖");
        mImageLoader = ImageLoader.getInstance();
        titleTextV.setText(getIntent().getStringExtra("ACTIVITIES_NAME"));
        mActivities_id = getIntent().getStringExtra("ACTIVITIES_ID");
        initData();
    }

    private JSONObject mJson;

    private void initData() {
        try {
            // Screens wider than 1080 pixels get the _3X image keys and the rest get the _2X keys;
            // each key's value is appended to the display URL prefix.
            boolean is3x = SystemUtils.getDisplay(this).widthPixels > 1080;
            String picUrl = HApplication.getHttpUrls().LOAD_PIC_DISPLAY;
            // Only a malformed DATA string reaches the catch and closes the screen. For missing
            // keys, optJSONObject returns null and optString returns an empty string instead of
            // throwing.
            JSONObject main = new JSONObject(getIntent().getStringExtra("DATA"));
            mJson = main.optJSONObject("result");
            ImageView mBg = (ImageView) findViewById(R.id.bg);
            if (is3x) {
                mImageLoader.displayImage(picUrl + mJson.optString("BGPIC_ANDROID_3X"), mBg);
            } else {
                mImageLoader.displayImage(picUrl + mJson.optString("BGPIC_ANDROID_2X"), mBg);
            }
            mRotate = (ImageView) findViewById(R.id.rotate);
            if (is3x) {
                mImageLoader.displayImage(picUrl + mJson.optString("TURNTABLE_ANDROID_3X"), mRotate);
            } else {
                mImageLoader.displayImage(picUrl + mJson.optString("TURNTABLE_ANDROID_2X"), mRotate);
            }
            mIndex = (ImageView) findViewById(R.id.index);
            if (is3x) {
                mImageLoader.displayImage(picUrl + mJson.optString("POINTER_ANDROID_3X"), mIndex);
            } else {
                mImageLoader.displayImage(picUrl + mJson.optString("POINTER_ANDROID_2X"), mIndex);
            }
            LinearLayout contentView = (LinearLayout) findViewById(R.id.content);
            JSONArray array = mJson.optJSONArray("content");
            for (int i = 0; i < array.length(); i++) {
                TextView text = new TextView(this);
                text.setLineSpacing(0, 1.5f);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                text.setTextColor(Color.WHITE);
                text.setText(array.optJSONObject(i).optString("ACTIVITIES_DESC"));
                contentView.addView(text, p);
            }
            // The pointer only becomes clickable after the whole payload has been applied, so a
            // failed parse leaves nothing to spin.
            mIndex.setOnClickListener(this);
        } catch (JSONException e) {
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.index:
                startRotate();
                break;

        }
    }

    /**
     * Nominal time per full turn, used to size the animation duration.
     */
    private static final long ONE_WHEEL_TIME = 500; // 每转一圈所需要的时间ms
    private int startDegree = 0;
    /**
     * index is the winning sector number and angles the number of equal sectors, here 6 sectors of
     * 60 degrees each.
     */
    private int index = 3;
    private int angles = 6;

    /**
     * index is 1 to 5, because Math.random()*5 truncates to 0..4. rem is the stop angle for that
     * sector, 60*index minus 90 minus half a sector, so index 3 gives 180-90-30 = 60. Starting at
     * 0 with index 3, the wheel turns from 0 to 3660 and rests at 60. A following index 1 (rem
     * -60) gives extra -60-60 = -120 and ends at 7140, which is 300, the same as -60 modulo 360.
     */
    private void startRotate() {
        index = (int) (Math.random() * 5) + 1; // 获取一个随机数
        int rem = 360 / angles * index - 90 - 360 / angles / 2;

        // full laps, and the extra degrees from where the last spin stopped to this index
        int laps = 10, extraDegrees = rem - startDegree % 360;

        // 旋转生成动画对象
        RotateAnimation rotateAnimation = new RotateAnimation(startDegree, startDegree + laps * 360 + extraDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        // 一会儿我们结束动画时要停留在这个角度
        startDegree = startDegree + laps * 360 + extraDegrees;

        // extraDegrees / 360 is integer division, so an extra of 60 or -120 adds 0 and the spin
        // lasts 10 * 500 = 5000 ms.
        long time = ((long) laps + extraDegrees / 360) * ONE_WHEEL_TIME;
        // 旋转持续时间
        rotateAnimation.setDuration(time);
        // Keeps the wheel drawn at its end angle after the animation, matching the startDegree
        // stored for the next spin.
        rotateAnimation.setFillAfter(true);

        // 动画插值器：先加速后减速
        rotateAnimation.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);

        // 监听开始和结束
        rotateAnimation.setAnimationListener(animationListener);

        // 真正开始旋转
        mRotate.startAnimation(rotateAnimation);
    }



}
