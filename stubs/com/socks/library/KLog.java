// A small stand-in for the KLog logging library, written from this app's callers: d(msg), d(tag, msg)
// and json(text), printed through android.util.Log.
package com.socks.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KLog {

    private KLog() {
    }

    public static void d(String msg) {
        Log.d(callerTag(), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Logs JSON text indented; text that is not JSON is logged as it is. */
    public static void json(String text) {
        String out = String.valueOf(text);
        try {
            String t = out.trim();
            if (t.startsWith("{")) out = new JSONObject(t).toString(4);
            else if (t.startsWith("[")) out = new JSONArray(t).toString(4);
        } catch (Exception ignored) {
        }
        String tag = callerTag();
        for (String line : out.split("\n")) Log.d(tag, line);
    }

    /** The simple name of the class that called KLog. */
    private static String callerTag() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String c = e.getClassName();
            if (!c.equals(KLog.class.getName())) return c.substring(c.lastIndexOf('.') + 1);
        }
        return "KLog";
    }
}
