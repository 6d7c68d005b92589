/*
 * Shows short toasts from any thread, always through the application context of the given context,
 * so no activity is kept alive by a pending toast.
 */
package com.example.doctorchat.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.doctorchat.ui.app.HApplication;

/**
 * 短提示, 任意线程都可调用
 */
public class ToastUtil {

	public static void showShort(String msg) {
		showShort(HApplication.getApplication(), msg);
	}

	public static void showShort(Context context, final String msg) {
		final Context ctx = context.getApplicationContext();
		// On the main thread the toast is shown at once; on any other thread it is posted to the
		// main looper, because a Toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
