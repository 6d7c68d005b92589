// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
package com.iflytek.cloud;

/** One piece of a dictation result, as JSON text: {"sn":1,"ls":false,"ws":[{"cw":[{"w":"..."}]}]}. */
public class RecognizerResult {
    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}
