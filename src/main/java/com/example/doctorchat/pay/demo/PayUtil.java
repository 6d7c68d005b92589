/*
 * Runs an Alipay payment off the main thread and reports a code and a message back on the main
 * thread. pay() appends the URL-encoded sign and the sign_type to the order string, then calls
 * PayTask. It parses resultStatus and memo out of the returned text with field() and posts the
 * outcome to the listener. Set the listener before the result arrives, because it is read only
 * when the result is posted.
 */
package com.example.doctorchat.pay.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付: 订单信息由服务器给出(source 与 sign), PayTask 在子线程执行, 结果回到主线程
 */
public class PayUtil {

	public interface OnPayCallBackListener {
		/** code 1 支付成功, 其它为失败, content 为原因 */
		void onCallBack(int code, String content);
	}

	private final String mSign;
	private final String mSource;
	private final Activity mActivity;
	private OnPayCallBackListener mListener;

	public PayUtil(String sign, String source, Activity activity) {
		this.mSign = sign;
		this.mSource = source;
		this.mActivity = activity;
	}

	public void setOnPayCallBackListener(OnPayCallBackListener listener) {
		this.mListener = listener;
	}

	public void pay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					String orderInfo = mSource + "&sign=\"" + URLEncoder.encode(mSign, "UTF-8")
							+ "\"&sign_type=\"RSA\"";
					result = new PayTask(mActivity).pay(orderInfo, true);
				} catch (Exception e) {
					// An exception becomes a result string in the same key={value} shape, so the
					// parsing below handles both paths, and the memo is the exception message.
					result = "resultStatus={4000};memo={" + e.getMessage() + "};result={}";
				}
				final String status = field(result, "resultStatus");
				String memo = field(result, "memo");
				final int code = "9000".equals(status) ? 1 : 0;
				final String content;
				if (code == 1) {
					content = "支付成功";
				} else if (memo.length() > 0) {
					content = memo;
				} else if ("8000".equals(status)) {
					content = "支付结果确认中";
				} else if ("6001".equals(status)) {
					content = "支付已取消";
				} else {
					content = "支付失败";
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onCallBack(code, content);
						}
					}
				});
			}
		}, "alipay").start();
	}

	/** key={value} 中取 value, 没有为 "" */
	private static String field(String result, String key) {
		Matcher m = Pattern.compile(key + "=\\{(.*?)\\}").matcher(result == null ? "" : result);
		return m.find() ? m.group(1) : "";
	}
}
