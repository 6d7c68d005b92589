// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
// There is no cloud recogniser and no microphone here: hear(String) plays the microphone, and the
// words heard during a session are the text delivered when the session stops.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

public class SpeechRecognizer {
    /** Error codes reported through onInit / onError. */
    public static final int ERROR_NO_UTILITY = 21001, ERROR_NO_MATCH = 10118;

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /** The session that the microphone feeds, and words spoken while nobody listened. */
    private static SpeechRecognizer sActive;
    private static String sPending;

    private final HashMap<String, String> mParams = new HashMap<String, String>();
    private final StringBuilder mHeard = new StringBuilder();
    private RecognizerListener mListener;
    private boolean mListening;
    private int mSession;

    private SpeechRecognizer() {
    }

    /**
     * The microphone: the words a user says. While a session listens they go to it; otherwise
     * they wait for the next session to start. Call it on the main thread.
     */
    public static synchronized void hear(String text) {
        if (text == null) return;
        if (sActive == null) {
            sPending = sPending == null ? text : sPending + text;
            return;
        }
        final SpeechRecognizer r = sActive;
        r.mHeard.append(text);
        final int session = r.mSession, volume = Math.min(30, text.length() * 3);
        sMain.post(() -> {
            if (r.mSession == session) r.mListener.onVolumeChanged(volume, null);
        });
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final int code = SpeechUtility.created() ? 0 : ERROR_NO_UTILITY;
        if (listener != null) sMain.post(() -> listener.onInit(code));
        return new SpeechRecognizer();
    }

    /** "params" with null clears every parameter; the others are kept (no engine reads them here). */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) mParams.clear();
        else mParams.put(key, value);
    }

    public boolean isListening() {
        return mListening;
    }

    public void startListening(RecognizerListener listener) {
        synchronized (SpeechRecognizer.class) {
            if (sActive != null && sActive != this) sActive.cancel();
            cancel();
            mListener = listener;
            mListening = true;
            mHeard.setLength(0);
            if (sPending != null) mHeard.append(sPending);
            sPending = null;
            sActive = this;
        }
        final int session = mSession;
        sMain.post(() -> {
            if (mSession == session) listener.onBeginOfSpeech();
        });
    }

    /**
     * Ends the session: the words heard come as one result (sn 1) followed by the empty last
     * piece (sn 2, isLast true), as the cloud delivers a closing piece; nothing heard is an error.
     */
    public void stopListening() {
        final String text;
        synchronized (SpeechRecognizer.class) {
            if (!mListening) return;
            mListening = false;
            if (sActive == this) sActive = null;
            text = mHeard.toString().trim();
        }
        final RecognizerListener l = mListener;
        final int session = mSession;
        sMain.post(() -> {
            if (mSession != session) return;
            l.onEndOfSpeech();
            if (text.isEmpty()) {
                l.onError(new SpeechError(ERROR_NO_MATCH, "您好像没有说话哦"));
            } else {
                l.onResult(new RecognizerResult(json(1, false, text)), false);
                l.onResult(new RecognizerResult(json(2, true, "")), true);
            }
        });
    }

    /** Ends the session without a result; what it heard is dropped. */
    public void cancel() {
        synchronized (SpeechRecognizer.class) {
            mSession++;
            mListening = false;
            if (sActive == this) sActive = null;
        }
    }

    public boolean destroy() {
        cancel();
        mListener = null;
        return true;
    }

    private static String json(int sn, boolean last, String text) {
        try {
            JSONArray ws = new JSONArray();
            if (!text.isEmpty()) ws.put(new JSONObject().put("bg", 0)
                    .put("cw", new JSONArray().put(new JSONObject().put("sc", 0).put("w", text))));
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0)
                    .put("ws", ws).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
