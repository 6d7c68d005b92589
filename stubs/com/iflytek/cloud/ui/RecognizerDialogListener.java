// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud.ui), written from this app's callers.
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/** Results and errors of a RecognizerDialog session, on the main thread. */
public interface RecognizerDialogListener {
    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
