/*
 * Static device and UI helpers. They cover a device identifier with fallbacks, showing and hiding
 * the soft keyboard, free external storage, display metrics and opening the app's store page.
 */
package com.example.doctorchat.utils;

import java.io.File;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SystemUtils {

	/** 设备号: IMEI, 取不到时用 ANDROID_ID, 再取不到用本机保存的随机号 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure, such as a missing permission, leaves id null so the fallbacks run.
			id = tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			// 没有权限或系统不再给出 IMEI
		}
		if (HStringUtil.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// The last fallback is a random id saved under "device_id" in the shared preferences file,
		// so later calls return the same value.
		if (HStringUtil.isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE);
			id = sp.getString("device_id", null);
			if (id == null) {
				// A UUID has 32 hex digits once the dashes are removed; the first 16 are kept.
				id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				sp.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public static void hideSoftBord(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null field or a missing input manager makes this a no-op.
		if (imm != null && editText != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showSoftMode(EditText editText) {
		// The field is made focusable first so requestFocus can succeed.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** 外部存储可用空间(字节), 未挂载为 0 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both factors are long, so large volumes do not overflow; 1,000,000 blocks × 4096 bytes =
		// 4,096,000,000 bytes.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static DisplayMetrics getDisplay(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** 打开应用市场中本应用的页面去评分 */
	public static void commentGood(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// When no app handles the market link, the exception is caught and a toast is shown
			// instead.
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showShort(context, "未找到应用市场");
		}
	}
}
