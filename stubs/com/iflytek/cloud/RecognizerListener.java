// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
package com.iflytek.cloud;

import android.os.Bundle;

/** Events of one listening session, all on the main thread. */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
