/*
 * Opens the fixed health app through its launch intent, falls back to its market page, and shows a
 * toast if nothing can open either.
 */
package com.example.doctorchat.ui.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.example.doctorchat.utils.ToastUtil;

/**
 * 打开健康应用, 没装时打开它在应用市场的页面
 */
public class AppTools {
	public static final String HEALTH_APP_PACKAGE = "com.example.healthapp";

	public static void startApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(HEALTH_APP_PACKAGE);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HEALTH_APP_PACKAGE));
		}
		// NEW_TASK lets a non-Activity Context such as the Application start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showShort(context, "未找到应用市场");
		}
	}
}
