/*
 * Turns the string success callback of AsyncHttpResponseHandler into JSON callbacks.
 * onSuccess(int, String) parses the body and passes a parse error with the raw text to onFailure;
 * otherwise it falls through onSuccess(int, JSONObject) to onSuccess(JSONObject), which subclasses
 * override. The loading dialog lives in mLoadingDialog from onStart until onFinish.
 */
package com.example.doctorchat.net.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.example.doctorchat.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回JSON对象的回调; 带Context时从onStart到onFinish显示加载框
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

	private Context mContext;
	private Dialog mLoadingDialog;

	public JsonHttpResponseHandler() {
	}

	public JsonHttpResponseHandler(Context context) {
		mContext = context;
	}

	@Override
	public void onStart() {
		// With no Context, or a finishing Activity, no dialog is made and mLoadingDialog stays
		// null, so onFinish has nothing to dismiss.
		if (mContext == null
				|| (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
			return;
		}
		try {
			mLoadingDialog = DialogUtils.getLoadingDialog(mContext, "加载中...");
			mLoadingDialog.show();
		} catch (Exception e) {
			mLoadingDialog = null;
		}
	}

	@Override
	public void onFinish() {
		try {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception e) {
		}
		mLoadingDialog = null;
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		JSONObject response;
		try {
			response = new JSONObject(content);
		} catch (JSONException e) {
			// Malformed JSON goes to the failure path, and the JSON success callbacks are not
			// called.
			onFailure(e, content);
			return;
		}
		onSuccess(statusCode, response);
	}

	public void onSuccess(int statusCode, JSONObject response) {
		onSuccess(response);
	}

	public void onSuccess(JSONObject response) {
	}
}
