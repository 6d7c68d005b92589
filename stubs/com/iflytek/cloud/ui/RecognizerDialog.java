// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud.ui), written from this app's callers.
// The dialog listens through a SpeechRecognizer (fed by SpeechRecognizer.hear); its button
// (id android.R.id.button1, "说完了") ends the session and delivers the words, backing out cancels.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

public class RecognizerDialog extends Dialog {
    private final SpeechRecognizer mRecognizer;
    private final TextView mHint;
    private RecognizerDialogListener mListener;

    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
        mRecognizer = SpeechRecognizer.createRecognizer(context, initListener);
        setTitle("语音输入");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(40, 30, 40, 30);
        mHint = new TextView(getContext()); // the dialog's theme: light text on its dark window
        mHint.setTextSize(18);
        root.addView(mHint);
        Button done = new Button(context);
        done.setId(android.R.id.button1);
        done.setText("说完了");
        done.setOnClickListener(v -> {
            dismiss();
            mRecognizer.stopListening();
        });
        root.addView(done);
        setContentView(root);
        setOnCancelListener(d -> mRecognizer.cancel());
    }

    public void setListener(RecognizerDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        mHint.setText("请说话…");
        super.show();
        mRecognizer.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                mHint.setText("正在聆听…");
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                if (mListener != null) mListener.onResult(results, isLast);
            }

            @Override
            public void onError(SpeechError error) {
                if (mListener != null) mListener.onError(error);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }
}
