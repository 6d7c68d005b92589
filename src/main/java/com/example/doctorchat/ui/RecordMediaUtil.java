/*
 * Wraps the iFlytek cloud SpeechRecognizer for dictation and reports results through a
 * RecordLister callback. The constructor registers the app id from resources, creates the
 * recognizer and applies recognition settings read from the com.iflytek.setting preferences. start
 * then listens and passes each partial result to printResult, which rebuilds the full text so far.
 * setRecordLister has to be called before start, since every recognizer callback calls
 * recordLister without a null check.
 */
package com.example.doctorchat.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.example.doctorchat.R;
import com.example.doctorchat.utils.JsonParser;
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

public class RecordMediaUtil {
    RecordLister recordLister;
    private SpeechRecognizer mIat;
    /**
     * Preference file that setParam reads for language, endpoint timeouts and punctuation.
     */
    public static final String PREFER_NAME = "com.iflytek.setting";
    private SharedPreferences mSharedPreferences;
    /**
     * Partial results keyed by their sn value; LinkedHashMap keeps insertion order, so the
     * concatenation follows the order in which pieces first arrived.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private Context context;

    /**
     * The init result code is ignored.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
        }
    };

    public RecordMediaUtil(Context context) {
        this.context = context;
        SpeechUtility.createUtility(context, "appid=" + context.getString(R.string.app_id));
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
        mSharedPreferences = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        setParam();
    }

    /**
     * onResult receives the whole text recognised so far, not just the newest piece.
     */
    public interface RecordLister {
        void onResult(String str);

        void onError();
        void onVolumeChanged(int volume);
    }

    public void setRecordLister(RecordLister l) {
        recordLister = l;

    }

    /**
     * Clears earlier partial results so a new session does not append to the previous one's text.
     */
    public void start() {
        mIatResults.clear();
        mIat.startListening(new RecognizerListener() {

            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                recordLister.onVolumeChanged(volume);
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                printResult(results);
            }

            @Override
            public void onEndOfSpeech() {
            }

            // Every recognizer error shows the recording-permission toast, whatever the error,
            // before the listener is notified.
            @Override
            public void onError(SpeechError error) {
                ToastUtil.showShort(context,"请手动打开录音权限");
                recordLister.onError();
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onBeginOfSpeech() {
            }
        });
    }

    /**
     * Ends listening via stopListening; Cancle below calls cancel on the recognizer instead.
     */
    public void stop() {
        mIat.stopListening();
    }

    public void Cancle() {
        mIat.cancel();
    }

    /**
     * Called once from the constructor, so preference changes made later only take effect if this
     * is called again.
     */
    public void setParam() {
        mIatResults.clear();
        mIat.setParameter("params", null);

        mIat.setParameter("engine_type", "cloud");

        mIat.setParameter("result_type", "json");

        // The default preference is mandarin; en_us selects English, and any other stored value is
        // passed as the Chinese accent.
        String lag = mSharedPreferences.getString("iat_language_preference",
                "mandarin");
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
        mIat.setParameter(
                "vad_bos",
                mSharedPreferences.getString("iat_vadbos_preference", "30000"));

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter(
                "vad_eos",
                mSharedPreferences.getString("iat_vadeos_preference", "30000"));

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", mSharedPreferences
                .getString("iat_punc_preference", "1"));

        mIat.setParameter("asr_dwa", mSharedPreferences
                .getString("iat_dwa_preference", "0"));
    }

    /**
     * Parses the text of one result piece, stores it under its sn and hands back the concatenation
     * of all pieces so far: pieces sn 1 "你好" then sn 2 "世界" produce "你好" and then "你好世界".
     */
    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the result JSON cannot be parsed, sn stays null and the piece is stored under the
        // null key, which HashMap allows. A repeated sn replaces its earlier text in place.
        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        recordLister.onResult(resultBuffer.toString());
    }
}
