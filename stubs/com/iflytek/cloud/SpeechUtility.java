// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
package com.iflytek.cloud;

import android.content.Context;

/** Holds the SDK's start parameters ("appid=..."); recognisers need it to exist first. */
public class SpeechUtility {
    private static SpeechUtility sUtility;
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) sUtility = new SpeechUtility(params);
        return sUtility;
    }

    static boolean created() {
        return sUtility != null && sUtility.mParams != null && sUtility.mParams.startsWith("appid=");
    }
}
