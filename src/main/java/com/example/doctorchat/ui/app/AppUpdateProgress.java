/*
 * Downloads an APK to update.apk in the app's external files directory, or in internal files when
 * that is unavailable, while a non-cancelable dialog shows the percent done. The constructor shows
 * the dialog and at once queues this Runnable on the long pool. run() streams the file on that
 * worker and posts progress and the result to the main thread through mHandler. On success it
 * opens the system installer.
 */
package com.example.doctorchat.ui.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;

import com.example.doctorchat.utils.ThreadManager;
import com.example.doctorchat.utils.ToastUtil;

/**
 * 强制更新: 下载时显示进度, 下载完打开安装
 */
public class AppUpdateProgress implements Runnable {
	private final FragmentActivity mActivity;
	private final String mUrl;
	private final File mFile;
	private final ProgressDialog mDialog;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AppUpdateProgress(FragmentActivity activity, String url) {
		mActivity = activity;
		mUrl = url;
		File dir = activity.getExternalFilesDir(null);
		mFile = new File(dir != null ? dir : activity.getFilesDir(), "update.apk");
		mDialog = new ProgressDialog(activity);
		mDialog.setTitle("正在下载新版本");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(100);
		mDialog.setCancelable(false);
		mDialog.show();
		ThreadManager.getInstance().createLongPool().execute(this);
	}

	@Override
	public void run() {
		boolean ok = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Is -1 when no length is sent; progress then stays at 0, but the download continues.
			int total = conn.getContentLength();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
				byte[] buf = new byte[8192];
				int len;
				long done = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					done += len;
					if (total > 0) {
						// done is a long, so done * 100 does not overflow for large files; 4096 of
						// 8192 bytes gives 50.
						setProgress((int) (done * 100 / total));
					}
				}
			}
			// Success needs both a completed read and an HTTP 200 status.
			ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			ok = false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		final boolean success = ok;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The dismiss is skipped once the Activity is finishing.
				if (!mActivity.isFinishing()) {
					mDialog.dismiss();
				}
				if (success) {
					install();
				} else {
					ToastUtil.showShort(mActivity, "下载失败, 请稍后重试");
				}
			}
		});
	}

	private void setProgress(final int progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDialog.setProgress(progress);
			}
		});
	}

	private void install() {
		if (Build.VERSION.SDK_INT >= 24) {
			// 安装包以 file 地址交给安装程序
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
		// Both flags go with the file Uri handed to the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showShort(mActivity, "无法打开安装程序");
		}
	}
}
