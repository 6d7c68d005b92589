/*
 * Process-wide singleton that reports one location result, or a failure, to a single callback.
 * startLocation posts locate() to the main thread, which returns the first cached fix from GPS,
 * network or passive providers. Failing that, it asks the first enabled provider for one update
 * and posts a 30-second timeout. A fix cancels the timeout, and the timeout removes the listener
 * and reports failure. mWaiting prevents overlapping requests.
 */
package com.example.doctorchat.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.example.doctorchat.ui.app.HApplication;

/**
 * 定位: 用系统 LocationManager, 先取最近一次位置, 没有就等一次定位, 超时或无可用定位源则回调失败
 */
public class BaiduLocationManager implements LocationListener {
	private static final long TIME_OUT = 30 * 1000;
	/**
	 * The order decides which provider's cached fix wins and which enabled provider is asked.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
	private static BaiduLocationManager mInstance;
	private final Context mContext;
	/**
	 * Posting to the main looper keeps locate, the location callbacks and the timeout on one
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationListenerCallBack mCallBack;
	private boolean mWaiting;

	public interface LocationListenerCallBack {
		void locationListenerCallBack(double longitude, double latitude);

		void locationListenerCallBackFaile();
	}

	private BaiduLocationManager(Context context) {
		// Keeps the application context, so the singleton does not hold an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is kept; later ones are ignored.
	 */
	public static synchronized BaiduLocationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BaiduLocationManager(context);
		}
		return mInstance;
	}

	public static BaiduLocationManager getInstance() {
		return getInstance(HApplication.getApplication());
	}

	/**
	 * There is one callback slot; setting a new one replaces the old one.
	 */
	public void setCallBack(LocationListenerCallBack callBack) {
		mCallBack = callBack;
	}

	public void startLocation() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				locate();
			}
		});
	}

	private void locate() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			onFailed();
			return;
		}
		try {
			for (String provider : PROVIDERS) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					return;
				}
			}
			for (String provider : PROVIDERS) {
				if (lm.isProviderEnabled(provider)) {
					// If a request is already pending, no second one starts; its result or timeout
					// goes to whatever callback is set when it arrives.
					if (!mWaiting) {
						mWaiting = true;
						lm.requestSingleUpdate(provider, this, Looper.getMainLooper());
						mHandler.postDelayed(mTimeOut, TIME_OUT);
					}
					return;
				}
			}
		} catch (SecurityException e) {
			LogUtil.d("BaiduLocationManager", "no location permission");
		} catch (IllegalArgumentException e) {
			LogUtil.d("BaiduLocationManager", e.getMessage());
		}
		// Also reached when no provider has a cached fix and none is enabled.
		onFailed();
	}

	private final Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// Removes the pending single update so a late fix cannot follow the failure.
			lm.removeUpdates(BaiduLocationManager.this);
			onFailed();
		}
	};

	private void onFailed() {
		mWaiting = false;
		if (mCallBack != null) {
			mCallBack.locationListenerCallBackFaile();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mWaiting = false;
		// Cancels the timeout so it cannot report failure after success.
		mHandler.removeCallbacks(mTimeOut);
		if (mCallBack != null) {
			mCallBack.locationListenerCallBack(location.getLongitude(), location.getLatitude());
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
