/*
 * Application subclass that keeps process-wide state in statics: the instance, one AppData, an
 * HttpUrls built lazily from HTTP_URL, and a cached device number. onCreate must run before the
 * static getters, because getAppResources, getHttpUrls, getAppVersionName and getDeviceNumber
 * dereference mApplication. onCreate also initialises the global ImageLoader with the default
 * configuration.
 */
package com.example.doctorchat.ui.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.doctorchat.R;
import com.example.doctorchat.net.http.HttpUrls;
import com.example.doctorchat.utils.SystemUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HApplication extends Application {
	private static HApplication mApplication;
	private static final AppData mAppData = new AppData();
	private static HttpUrls mHttpUrls;
	private static String mDeviceNumber;

	/** 定位结果 {经度, 纬度}, 未定位为 null */
	public String[] location;
	/** 人工服务类型 */
	public String mTalkServiceTY;
	/** 当前人工服务 id, 空为机器人 */
	private String mTalkServiceId = "";

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		// Cleared so the next getHttpUrls call builds it from this instance's resources.
		mHttpUrls = null;
		// A loader that is already initialised is destroyed first, so that init applies the
		// configuration below.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static HApplication getApplication() {
		return mApplication;
	}

	public static Resources getAppResources() {
		return mApplication.getResources();
	}

	public static String getAppVersionName() {
		try {
			return mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failed lookup yields an empty version name.
			return "";
		}
	}

	public static String getDeviceNumber() {
		if (mDeviceNumber == null) {
			// The number is cached after the first lookup; a null result is looked up again on the
			// next call.
			mDeviceNumber = SystemUtils.getIMEI(mApplication);
		}
		return mDeviceNumber;
	}

	public static AppData getAppData() {
		return mAppData;
	}

	public static HttpUrls getHttpUrls() {
		if (mHttpUrls == null) {
			mHttpUrls = new HttpUrls(mApplication.getString(R.string.HTTP_URL));
		}
		return mHttpUrls;
	}

	/** 登出: 清空未读消息和人工服务 */
	public static void clearAll() {
		mAppData.clearAll();
		mAppData.clearLeaveMsg();
		mAppData.clearToAutoContent();
		if (mApplication != null) {
			mApplication.mTalkServiceId = "";
			mApplication.mTalkServiceTY = "";
		}
	}

	public boolean isNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void setMTalkServiceId(String id) {
		mTalkServiceId = id;
	}

	public String getmTalkServiceId() {
		return mTalkServiceId;
	}

	/** 服务条款页 */
	public String getRobotAgreement() {
		// The path is appended with no separator, so the link is well formed only when HTTP_URL
		// ends with a slash.
		return getString(R.string.HTTP_URL) + "page/terms";
	}
}
