/*
 * Screen with a wave gauge, a list of records and a background image that keeps rotating. initView
 * wires the views and starts the request. On a response with code 1 the records fill the list, and
 * the first record's percent drives the wave. The handler then steps the wave one point every 50
 * ms until it reaches that value. nowPress and press are shared between startPress and the
 * handler.
 */
package com.example.doctorchat.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.CommonAdapter;
import com.example.doctorchat.comm.CommonViewHolder;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.ui.views.WaveView;
import com.example.doctorchat.utils.ToastUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WisdomActivity extends BaseFragmentActivity implements View.OnClickListener {


    private WaveView mWaveView;


    /**
     * Each message raises the progress by one and posts the next until press is reached; starting
     * from 0 with press 37, the wave reaches 37 after 37 messages, about 1.85 seconds.
     */
    Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            nowPress++;

            mWaveView.setProgress(nowPress);

            if (nowPress < press) {
                handler.sendEmptyMessageDelayed(0, 50);//50毫秒之后继续执行
            }

        }

        ;
    };

    private MyAdapter myAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wisdom_layout);
        initView();
        setNeedBackGesture();
    }


    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText(getString(R.string.wisdom_text));
        mWaveView = (WaveView) findViewById(R.id.wave_view);
        mWaveView.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.list);
        myAdapter = new MyAdapter(this);
        mListView.setAdapter(myAdapter);
        ImageView imageView = (ImageView) findViewById(R.id.wis_bg);
        // The rotation turns around the image's centre, one full turn every 3000 ms at constant
        // speed, repeating forever.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotateAnimation);
        initData();
    }

    private void initData() {
        HttpRestClient.doHttpINTELLIGENCEBALL(new JsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // Only code 1 counts as success; any other code shows the server's message as a
                // toast and leaves the list unchanged.
                if (1 == response.optInt("code")) {
                    JSONArray jsonArray = response.optJSONArray("result");
                    List<JSONObject> lists = new ArrayList<>();
                    // The result array is copied into a list of objects because the adapter binds
                    // one JSONObject per row.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        lists.add(jsonArray.optJSONObject(i));
                    }

                    myAdapter.onBoundData(lists);
                    // The wave starts only after the list is bound, because startPress reads row 0
                    // from the adapter.
                    startPress();
                } else {
                    ToastUtil.showShort(WisdomActivity.this, response.optString("message"));
                }

            }
        });
    }


    /**
     * press is the target level and nowPress the level shown; the handler moves nowPress toward
     * press.
     */
    private int press = 0, nowPress = 0;

    /**
     * 波浪效果
     */
    private void startPress() {

        mWaveView.setProgress(0);
        // RECORD_PERCENT is read as a fraction and the cast truncates, so "0.375" gives 37.5 and
        // then a target of 37.
        press = (int) (Double.valueOf(myAdapter.getItem(0).optString("RECORD_PERCENT")) * 100);
        handler.sendEmptyMessageDelayed(0, 50);//50毫秒执行一次


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }


    /**
     * Binds each record's description and time into wisdom_item_layout rows.
     */
    class MyAdapter extends CommonAdapter<JSONObject> {


        /**
         * RECORD_DATE arrives as a compact fourteen-digit timestamp and is shown in the df2
         * pattern, minutes included and seconds dropped.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBoundView(CommonViewHolder helper, JSONObject item) {
            // An unparsable RECORD_DATE leaves the time of the row empty.
            try {
                helper.setText(R.id.content, item.optString("RECORD_DESC"));
                Date date = sdf.parse(item.optString("RECORD_DATE"));
                helper.setText(R.id.time, df2.format(date));
            } catch (ParseException e) {
                helper.setText(R.id.time, "");
                e.printStackTrace();
            }
        }

        @Override
        public int viewLayout() {
            return R.layout.wisdom_item_layout;
        }

    }

}
