/*
 * Asks the server for update information and shows a prompt on the activity's fragment manager
 * based on the reply. An empty reply shows an up-to-date notice only when isShow is set. A reply
 * containing server_version is parsed as JSON, and MUST_FLAG chooses between a forced
 * single-button prompt and an optional two-button prompt, both leading to a download from
 * DOWNLOAD_URL.
 */
package com.example.doctorchat.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.example.doctorchat.comm.DoubleBtnFragmentDialog;
import com.example.doctorchat.comm.SingleBtnFragmentDialog;
import com.example.doctorchat.net.http.AsyncHttpResponseHandler;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.ui.app.AppUpdateProgress;

import org.json.JSONObject;

/**
 * APP 更新检查
 * 
 */
public class AppUpdateManager {

	FragmentActivity mActivity;
	/**
	 * When false, an empty string falls through to the server_version test, which fails, so
	 * nothing is shown.
	 */
	final boolean isShow;

	public AppUpdateManager(FragmentActivity activity, boolean isShow) {
		super();
		this.mActivity = activity;
		this.isShow = isShow;
	}

	public void checkeUpdate() {
		HttpRestClient.doHttpUpdate(new AsyncHttpResponseHandler() {
			// Kept on the handler so that a second optional prompt from the same handler first
			// dismisses the one already showing.
			private DoubleBtnFragmentDialog doubleBtnFragmentDialog;
			private SingleBtnFragmentDialog singleBtnFragmentDialog;

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if (HStringUtil.isEmpty(content) && isShow) {
					SingleBtnFragmentDialog.showDefault(
							mActivity.getSupportFragmentManager(), "您当前为最新版本");
					return;
				}
				// Any other body, and any exception while parsing or showing dialogs, ends with
				// nothing shown.
				if (content.contains("server_version")) {
					try {
						final JSONObject object = new JSONObject(content);
						// MUST_FLAG defaults to 0 when absent, so a reply without the flag is
						// treated as an optional update.
						if (!mActivity.isFinishing() && object.optInt("MUST_FLAG", 0) == 1) {

							singleBtnFragmentDialog = SingleBtnFragmentDialog
									.show(mActivity.getSupportFragmentManager(),
											"多美小壹", object
													.optString("update_message"),
											"现在更新",
											new SingleBtnFragmentDialog.OnClickSureBtnListener() {

												@Override
												public void onClickSureHander() {
													new AppUpdateProgress(
															mActivity,
															object.optString("DOWNLOAD_URL"));
												}
											});
							// Non-cancelable, so the forced-update prompt cannot be closed without
							// choosing its button.
							singleBtnFragmentDialog.setCancelable(false);

						} else {
							if (doubleBtnFragmentDialog != null) {
								doubleBtnFragmentDialog.dismissAllowingStateLoss();
							}
							doubleBtnFragmentDialog = DoubleBtnFragmentDialog.showDefault(
									mActivity.getSupportFragmentManager(),
									object.optString("update_message"),
									"以后再说", "现在更新",
									new DoubleBtnFragmentDialog.OnDilaogClickListener() {
										@Override
										public void onDismiss(
												DialogFragment fragment) {
										}

										@Override
										public void onClick(
												DialogFragment fragment,
												View v) {
											// The else branch is also reached with MUST_FLAG 1
											// while the activity is finishing, which is why the
											// flag is tested again here.
											if (object.optInt("MUST_FLAG", 0) == 1) {
												new AppUpdateProgress(
														mActivity,
														object.optString("DOWNLOAD_URL"));
											} else {
												// The threshold is 25 * 1024 * 1024 = 26,214,400; at
												// or below it a notice is shown instead of
												// downloading.
												if (SystemUtils
														.getAvailableExternalMemorySize() > 25 * 1024 * 1024) {
													new AppUpdate()
															.donwloadApp(object
																	.optString("DOWNLOAD_URL"));
												} else {
													SingleBtnFragmentDialog
															.showDefault(
																	mActivity
																			.getSupportFragmentManager(),
																	"您的内存空间不足");
												}
											}
										}
									});
						}

					} catch (Exception exception) {
						exception.printStackTrace();

					}

				}
			}
		});
	}

}
