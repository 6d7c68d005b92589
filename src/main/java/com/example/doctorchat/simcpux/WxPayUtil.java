/*
 * Builds a WeChat PayReq from the prepay JSON the server returned and sends it through an IWXAPI
 * registered with that JSON's appid. It shows a toast when WeChat is not installed or when the
 * request cannot be sent.
 */
package com.example.doctorchat.simcpux;

import android.app.Activity;

import com.example.doctorchat.utils.ToastUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信支付: 用服务器返回的预支付信息生成 PayReq 交给微信
 */
public class WxPayUtil {

	private final Activity mActivity;
	private final JSONObject mJson;

	public WxPayUtil(Activity activity, JSONObject json) {
		this.mActivity = activity;
		this.mJson = json;
	}

	public void pay() {
		PayReq req = new PayReq();
		// optString returns "" for missing keys, so an incomplete JSON still produces a request
		// rather than an exception.
		req.appId = mJson.optString("appid");
		req.partnerId = mJson.optString("partnerid");
		req.prepayId = mJson.optString("prepayid");
		req.packageValue = mJson.optString("package");
		req.nonceStr = mJson.optString("noncestr");
		req.timeStamp = mJson.optString("timestamp");
		req.sign = mJson.optString("sign");
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, req.appId);
		api.registerApp(req.appId);
		if (!api.isWXAppInstalled()) {
			ToastUtil.showShort(mActivity, "未安装微信，无法使用微信支付");
			return;
		}
		if (!api.sendReq(req)) {
			ToastUtil.showShort(mActivity, "微信支付请求发送失败");
		}
	}
}
