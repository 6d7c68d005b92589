/*
 * Press-and-hold voice input and text entry for the patient chat screen. Holding the talk button
 * starts an iFlytek SpeechRecognizer session, and each partial result is merged by its "sn" key
 * into the EditText. The final result sends the box text to the hosting activity through
 * DoctorInputControlListerner. Sliding more than 200 pixels above the button before release
 * cancels the session; a normal release stops listening one second later through mHandler. The
 * host must call setTalkLayout before touches arrive, and the recognizer exists only after
 * onCreateView has run initView.
 */
package com.example.doctorchat.ui.chatting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.adapter.DoctorNewChatAdapter;
import com.example.doctorchat.entity.BaseFragment;
import com.example.doctorchat.ui.views.RippleLayout;
import com.example.doctorchat.utils.JsonParser;
import com.example.doctorchat.utils.LogUtil;
import com.example.doctorchat.utils.RingPlayer;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者端输入框相关
 */
public class ChatInputFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 引擎类型
     */
    private String mEngineType = "cloud";
    /**
     * 用HashMap存储听写结果
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    /**
     * Created in initVoiceData and set to null when released by onDestoryVoice or onDestroy.
     */
    private SpeechRecognizer mIat;
    /**
     * Preferences file that setParam reads for the language, endpoint, punctuation and
     * dynamic-correction settings.
     */
    private final String PREFER_NAME = "com.iflytek.setting";
    private SharedPreferences mSharedPreferences;
    /**
     * 语音转文字
     */
    RecognizerListener mRecognizerListener;

    /**
     * Assigned only by setTalkLayout, which must be called before any touch, recognizer error or
     * failed init, because those paths use it directly.
     */
    private View mTalkRipView;
    /**
     * Ripple inside the talk overlay: started on press and stopped by the delayed stop or by
     * ACTION_CANCEL.
     */
    private RippleLayout mTalkRip;
    DoctorNewChatAdapter mChatAapter;

    /**
     * The speak panel and the text panel below are switched in onClick so that only one of them is
     * visible at a time.
     */
    private View mSpeakViewLayout;
    private View mSoftBordViewLayout;
    /**
     * Set only when the activity implements the interface, so every use checks it for null.
     */
    DoctorInputControlListerner mControlListerner;

    /**
     * talkLayout must contain a RippleLayout with id ripple_layout, because the cast result is
     * used without a check.
     */
    public void setTalkLayout(RelativeLayout talkLayout) {
        mTalkRipView = talkLayout;
        mTalkRip = (RippleLayout) mTalkRipView.findViewById(R.id.ripple_layout);
    }

    public void setAdapter(DoctorNewChatAdapter adapter) {
        this.mChatAapter = adapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_input_controller_layout, null);
        // initView creates the recognizer with mActivity, which onAttach has already set because
        // attach comes before onCreateView.
        initView(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof DoctorInputControlListerner) {
            mControlListerner = (DoctorInputControlListerner) activity;
        }
        // Kept for SDK setup, the preferences lookup, toasts and the press sound.
        mActivity = activity;
        super.onAttach(activity);
    }

    private Activity mActivity;
    private EditText mContent;
    /** Holds the delayed stop after the talk button is released. */
    private final Handler mHandler = new Handler();

    private void initView(View view) {
        mContent = (EditText) view.findViewById(R.id.content);
        initVoiceData();

        final Button mTalkBtn = (Button) view.findViewById(R.id.start_read);

        mTalkBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mTalkBtn.setText(getString(R.string.normal_talk));
                        // Cleared so that a new session does not append to sn-keyed text from the
                        // previous one.
                        mIatResults.clear();
                        // Any session still running is cancelled before a new one starts, and
                        // the delayed stop of the last release with it.
                        mHandler.removeCallbacksAndMessages(null);
                        if (mIat.isListening()) {
                            mIat.cancel();
                        }
                        // Results of this session arrive through mRecognizerListener.
                        mIat.startListening(mRecognizerListener);
                        mTalkRip.startRippleAnimation();
                        mTalkRipView.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getY is relative to the button's top edge, so a negative value means the
                        // finger is above the button. For example, y = -250 is inside the cancel
                        // zone and y = -150 is not.
                        if (ev.getY() < -200) {
                            //取消
                            mTalkBtn.setText(getString(R.string.normal_talk));
                            mTalkRipView.setVisibility(View.VISIBLE);
                            ((TextView) mTalkRipView.findViewById(R.id.rip_text)).setText("手指松开,取消发送");
                        } else {
                            ((TextView) mTalkRipView.findViewById(R.id.rip_text)).setText("手指向上滑,取消发送");
                        }
                        if (ev.getY() < -200) {
                            LogUtil.d("----------------------", ev.getY() + "------true");
                        } else {
                            LogUtil.d("----------------------", ev.getY() + "------false");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release inside the cancel zone drops the stored results, cancels the
                        // session and empties the box.
                        if (ev.getY() < -200) {
                            mIatResults.clear();
                            mIat.cancel();
                            mContent.setText(null);
                            ToastUtil.showShort(mActivity, "已取消语音发送");
                            LogUtil.d("--------------------up--", "------cancle_fasong");
                        } else {
                            // Recording goes on for 1000 ms after release. The runnable is posted
                            // to mHandler so that the next press or onDestroy can remove it.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.d("--------------------up--", "------fasong");
                                    RingPlayer.playPressSound(mActivity);
                                    mTalkRip.stopRippleAnimation();
                                    // Ends input; the final result then comes back with isLast
                                    // set, and onResult sends it.
                                    mIat.stopListening();

                                }
                            },1000);
                        }
                        // The overlay is hidden at once in both branches, while the ripple keeps
                        // running until the delayed stop.
                        mTalkBtn.setText(getString(R.string.press_talk));
                        mTalkRipView.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // The system or a parent took the gesture: the recording is dropped.
                        mIat.cancel();
                        mTalkRip.stopRippleAnimation();
                        mTalkBtn.setText(getString(R.string.press_talk));
                        mTalkRipView.setVisibility(View.GONE);
                        break;
                }
                // Returning false lets the Button's own onTouchEvent run. As a clickable view it
                // consumes the gesture, so MOVE and UP still reach this listener.
                return false;
            }
        });

        mSpeakViewLayout = view.findViewById(R.id.speak_layout);
        mSoftBordViewLayout = view.findViewById(R.id.input_view);
        view.findViewById(R.id.softbord_btn).setOnClickListener(this);
        view.findViewById(R.id.speak_btn).setOnClickListener(this);
        view.findViewById(R.id.send_msg).setOnClickListener(this);

    }

    /**
     * A nonzero init code hides the talk overlay and toasts the code, so mTalkRipView must already
     * be set.
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // 0 表示初始化成功
            if (code != 0) {
                mTalkRipView.setVisibility(View.GONE);
                ToastUtil.showShort(mActivity, "初始化失败，错误码：" + code);
            }
        }
    };

    /**
     * 初始化语音相关控件
     */
    private void initVoiceData() {
        // The app id is registered with SpeechUtility before the recognizer below is created.
        SpeechUtility.createUtility(mActivity, "appid=" + getString(R.string.app_id));
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mIat = SpeechRecognizer.createRecognizer(mActivity, mInitListener);
        this.mSharedPreferences = mActivity.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        // setParam reads both mIat and mSharedPreferences, so it has to come after both are
        // assigned.
        setParam();
    }

    /**
     * 页面销毁后，销毁语音组件，防止内存泄漏
     */
    public void onDestoryVoice() {
        // 退出时释放连接
        if (mIat != null) {
            // Because mIat is nulled here, a second call, or a call after onDestroy, does nothing.
            if (mIat.isListening()) {
                mIat.cancel();
            }
            mIat.destroy();
            mIat = null;
        }
    }

    public void hideSoftBord() {
        SystemUtils.hideSoftBord(getActivity(), mContent);
    }

    @Override
    public void onClick(View v) {
        // Every click hides the keyboard first, whatever the button.
        hideSoftBord();
        switch (v.getId()) {
            case R.id.speak_btn:
                hideSoftBord();
                mSpeakViewLayout.setVisibility(View.VISIBLE);
                mSoftBordViewLayout.setVisibility(View.GONE);
                break;
            case R.id.softbord_btn:
                // Switches to the text panel and also hides the talk overlay, which needs
                // setTalkLayout to have been called.
                SystemUtils.showSoftMode(mContent);
                mTalkRipView.setVisibility(View.GONE);
                mSpeakViewLayout.setVisibility(View.GONE);
                mSoftBordViewLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.send_msg:
                if (mControlListerner != null) {
                    // Passing true marks a send from the button; the voice path passes false.
                    mControlListerner.onSoftWord(true);
                }
                onSendMessage();
                break;
            default:
                break;
        }
    }

    /**
     * The box is always cleared, but only non-empty text reaches the listener. An empty box
     * therefore sends nothing.
     */
    private void onSendMessage() {
        SystemUtils.hideSoftBord(getActivity(), mContent);
        String str = mContent.getEditableText().toString();
        mContent.setText(null);
        if (!TextUtils.isEmpty(str)) {
            if (mControlListerner != null) {
                mControlListerner.onMessageSend(str);
            }
        }
    }

    private void onChatSwitch() {
        hideSoftBord();
        mContent.setText(null);
    }

    /**
     * The host receives non-empty message text. onSoftWord is called just before a send: true for
     * the send button, false for a final voice result.
     */
    public interface DoctorInputControlListerner {
        void onMessageSend(String msg);

        void onSoftWord(boolean isClick);
    }

    /**
     * 语音转文字完毕回调
     */
    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString gives an empty string when "sn" is absent. If parsing throws, sn stays
            // null, which LinkedHashMap accepts as a key.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A repeated sn replaces its earlier text, and LinkedHashMap keeps first-arrival order.
        // For example, sn 1 → "A" then sn 2 → "B" joins to "AB".
        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        LogUtil.d("----------------------", "--------" + resultBuffer.toString());
        // The whole box is replaced by the joined results, so any text typed earlier is
        // overwritten.
        mContent.setText(resultBuffer.toString());// 设置输入值
        mContent.setSelection(mContent.length());//设置输入焦点
    }

    {
        // The instance initializer runs during construction, so this listener exists before
        // initView can pass it to startListening.
        mRecognizerListener = new RecognizerListener() {

            @Override
            public void onBeginOfSpeech() {
                // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            }

            @Override
            public void onError(SpeechError error) {
                // On a recognizer error only the overlay is hidden, and the box keeps any partial
                // text.
                mTalkRipView.setVisibility(View.GONE);
            }

            @Override
            public void onEndOfSpeech() {
                // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                // The last result is added to the box, then the accumulated box text is sent and
                // the box is cleared.
                if (isLast) {
                    printResult(results);
                    if (mControlListerner != null) {
                        // Sends with false to mark the voice path; onSendMessage then sends the
                        // box text and clears it.
                        mControlListerner.onSoftWord(false);
                    }
                    onSendMessage();
                } else {
                    printResult(results);
                }
            }

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        };
    }

    /**
     * 参数设置
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        // The default is "mandarin". Only "en_us" selects English; any other value is passed as
        // the accent with language zh_cn. For example, "mandarin" gives zh_cn with accent
        // mandarin.
        String lag = mSharedPreferences.getString("iat_language_preference", "mandarin");
        if (lag.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "40000"));

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "30000"));

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "1"));

        // 设置听写结果是否结果动态修正，为“1”则在听写过程中动态递增地返回结果，否则只在听写结束之后返回最终结果
        mIat.setParameter("asr_dwa", mSharedPreferences.getString("iat_dwa_preference", "0"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed stop so it cannot call into mIat after mIat is set to null
        // below.
        mHandler.removeCallbacksAndMessages(null);
        // 退出时释放连接
        if (mIat != null) {
            // Cancel ends any running session before the recognizer is destroyed.
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
    }
}
