/*
 * Queues an APK download with the system DownloadManager through the application context, shows a
 * toast and returns the download id. The download's notification stays visible after it completes.
 */
package com.example.doctorchat.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.example.doctorchat.ui.app.HApplication;

/**
 * 可选更新: 交给系统 DownloadManager 在后台下载, 完成后通知栏可点开安装
 */
public class AppUpdate {

	public long donwloadApp(String url) {
		Context context = HApplication.getApplication();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle("多美小壹");
		request.setDescription("正在下载新版本");
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		try {
			// If the app's external files directory cannot be used, the error is logged and the
			// request keeps DownloadManager's default destination.
			request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");
		} catch (Exception e) {
			LogUtil.d("AppUpdate", "default download dir: " + e.getMessage());
		}
		long id = dm.enqueue(request);
		ToastUtil.showShort(context, "正在后台下载新版本");
		// The id is what DownloadManager uses to query or cancel this download.
		return id;
	}
}
