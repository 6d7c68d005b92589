/*
 * Wraps Android SharedPreferences in static helpers that read and write app settings across three
 * private preference files: user info, symptom data, and chat appearance together with first-run
 * flags. Each write commits synchronously before returning. Getters fall back to a default when a
 * key is absent, and the two JSON getters return null when the stored text is missing or can't be
 * parsed. Login state is kept in two places: an "islogin" flag in the user-info file and a
 * "loginstatus" entry written through SPUtils. Some methods use the HApplication context, so they
 * need no Context argument.
 */
package com.example.doctorchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.example.doctorchat.entity.User;
import com.example.doctorchat.ui.app.HApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePreUtils {

    // 封装存储方法
    public static final String USER_INFO = "user_info";
    public static final String SYMPTOM_DATA_JSON = "symptom_data_json";
    // 设置背景
    public static final String CHAT_BG = "system_chat_bg";
    // 设置头像
    public static final String CHAT_HEADER = "system_chat_header";

    /**
     * Opens a preference file by name in private mode; getters and setters here pair up by file
     * name plus key.
     */
    public static SharedPreferences getSharePreFernces(Context mContext, String name) {
        return mContext.getSharedPreferences(name, mContext.MODE_PRIVATE);
    }

    /**
     * 获取当前症状表的版本号
     */
    public static String getSymptomJsonVersion(Context context) {
        // Null until updateSymptomVersion has run, so callers can treat a missing version as "no
        // data yet".
        return getSharePreFernces(context, SYMPTOM_DATA_JSON).getString("symptom_datas_version", null);
    }

    /**
     * 增加json数据，并保存版本号
     */
    public static void updateSymptomVersion(Context context, String vresion, String json) {
        // Version and JSON go through one editor and one commit, so they are stored together.
        SharedPreferences shared = getSharePreFernces(context, SYMPTOM_DATA_JSON);
        SharedPreferences.Editor editor = shared.edit();
        editor.remove("symptom_datas_version");
        editor.remove("symptom_datas");
        editor.putString("symptom_datas_version", vresion);
        editor.putString("symptom_datas", json);
        // commit blocks the caller until the data is written.
        editor.commit();
    }

    /**
     * 获取当前症状表的json数据
     */
    public static JSONArray getSymptomJsonArray(Context context) {
        String symptom = getSharePreFernces(context, SYMPTOM_DATA_JSON).getString("symptom_datas", null);
        JSONArray array = null;
        // Returns null both when nothing is stored and when the text is not a valid JSON array, so
        // callers must check for null.
        if (null != symptom) {
            try {
                array = new JSONArray(symptom);
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * 获取聊天背景
     */
    public static int getBgType(Context mContext) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_BG);
        // 0 is the background type until saveBgTpe stores another value.
        return shared.getInt("chat_bg", 0);

    }

    /**
     * 保存聊天背景
     */
    public static void saveBgTpe(Context mContext, int type) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_BG);
        shared.edit().putInt("chat_bg", type).commit();


    }

    /**
     * 获取聊天头像
     */
    public static int getChatHeaderType(Context mContext) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_HEADER);
        // 0 is the header type until saveChatHeaderTpe stores another value.
        return shared.getInt("chat_header", 0);

    }

    /**
     * 保存聊天头像
     */
    public static void saveChatHeaderTpe(Context mContext, int type) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_HEADER);
        shared.edit().putInt("chat_header", type).commit();


    }

    /**
     * 第一次进入
     */
    public static void saveIsFrist(Context mContext) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_HEADER);
        // The key includes the app version name, so the flag reads false again once the version
        // name changes. It lives in the chat-header file beside "chat_header".
        shared.edit().putBoolean("isfrist_" + HApplication.getAppVersionName(), true).commit();
    }


    /**
     * 是否第一次进入
     */
    public static boolean getIsFrist(Context mContext) {
        SharedPreferences shared = getSharePreFernces(mContext, CHAT_HEADER);
        // False until saveIsFrist has run for the current version name.
        return shared.getBoolean("isfrist_" + HApplication.getAppVersionName(), false);
    }


    /**
     * 删除保存的用户信息
     */
    public static void removeUserInfo(Context mContext) {
        SharedPreferences sharePreFernces = getSharePreFernces(mContext, USER_INFO);
        SharedPreferences.Editor edit = sharePreFernces.edit();
        // Removes only the "userinfo" entry; "islogin", the sound setting and the saved account
        // stay.
        edit.remove("userinfo");
        edit.commit();
    }

    /**
     * 取出保存的用户信息，未登录返回null
     */
    public static User getUserLogin(Context mContext) {
        User user = null;
        SharedPreferences sharePreFernces = getSharePreFernces(mContext, USER_INFO);
        // The empty default lets TextUtils.isEmpty cover both an absent and a blank value.
        String login = sharePreFernces.getString("userinfo", "");
        if (!TextUtils.isEmpty(login)) {
            try {
                final JSONObject jsonObject = new JSONObject(login);
                // Any exception while parsing leaves user null, so a corrupt record reads the same
                // as no login.
                user = User.parseFormat(jsonObject);
            } catch (Exception e) {

            }
        }

        return user;

    }

    /**
     * 保存登录状态
     */
    public static void saveLoginStates(boolean islogin) {
        SharedPreferences sharePreFernces = getSharePreFernces(HApplication.getApplication(), USER_INFO);
        SharedPreferences.Editor edit = sharePreFernces.edit();
        edit.putBoolean("islogin", islogin);
        edit.commit();
    }


    /**
     * 获取开机是否自动登录
     */
    public static boolean isAutoLogin() {
        SharedPreferences sharePreFernces = getSharePreFernces(HApplication.getApplication(), USER_INFO);
        // Defaults to true, so auto-login stays on until saveLoginStates(false) is stored.
        return sharePreFernces.getBoolean("islogin", true);
    }

    /**
     * 取出保存消息提醒设置
     */
    public static boolean getSoundsBoolean(Context mContext) {
        SharedPreferences sp = getSharePreFernces(mContext, USER_INFO);
        // Reminder sounds read as off until saveSoundsBoolean stores a value.
        return sp.getBoolean("SOUNDS_BOOLEAN", false);
    }

    /**
     * 存入消息提醒设置
     */
    public static void saveSoundsBoolean(Context mContext, Boolean aBoolean) {
        SharedPreferences sp = getSharePreFernces(mContext, USER_INFO);
        sp.edit().putBoolean("SOUNDS_BOOLEAN", aBoolean).commit();

    }


    /**
     * 取出保存的登录状态，默认false
     */
    public static boolean feachLoginStatus(Context mContext) {
        // This flag is separate from "islogin": it goes through SPUtils under "loginstatus", and
        // the cast expects a Boolean back.
        return (Boolean) SPUtils.get(mContext, "loginstatus", false);
    }


    /**
     * 保存用户登录状态
     */
    public static void saveUserStatues(boolean islogin, Context mContext) {
        SPUtils.put(mContext, "loginstatus", islogin);

    }

    /**
     * 保存用户账号密码
     */
    public static void saveAcctorPaswd(Context mContext, String[] acctorPaswd) {
        SharedPreferences sp = getSharePreFernces(mContext, USER_INFO);
        // Index 0 is the phone and index 1 is the password; an array shorter than two throws
        // ArrayIndexOutOfBoundsException.
        sp.edit().putString("PHONE_NUMBER", acctorPaswd[0]).putString("PAWD_NUMBER", acctorPaswd[1]).commit();
    }

    /**
     * 清除用户账号密码
     */
    public static void clearAcctorPaswd() {
        SharedPreferences sp = getSharePreFernces(HApplication.getApplication(), USER_INFO);
        // Writes empty strings instead of removing the keys, and getAcctorPaswd treats an empty
        // phone as nothing saved.
        sp.edit().putString("PHONE_NUMBER", "").putString("PAWD_NUMBER", "").commit();
    }

    /**
     * 获取用户账号密码，未保存返回null
     */
    public static String[] getAcctorPaswd(Context mContext) {
        SharedPreferences sp = getSharePreFernces(mContext, USER_INFO);
        String phone = sp.getString("PHONE_NUMBER", "");
        // Only the phone decides whether anything is returned; the password in the pair may be
        // empty.
        if (HStringUtil.isEmpty(phone)) {
            return null;
        } else {
            String pawd = sp.getString("PAWD_NUMBER", "");
            return new String[]{phone, pawd};
        }

    }


}
