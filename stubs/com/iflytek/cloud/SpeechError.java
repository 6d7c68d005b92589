// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
package com.iflytek.cloud;

/** A failed session: an error code and a Chinese description. */
public class SpeechError extends Exception {
    private final int mCode;

    public SpeechError(int code, String description) {
        super(description);
        mCode = code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + mCode + ")" : getMessage();
    }
}
