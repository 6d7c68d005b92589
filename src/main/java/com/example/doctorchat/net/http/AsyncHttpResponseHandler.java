package com.example.doctorchat.net.http;

/**
 * 请求回调, 全部在主线程: onStart, 然后 onSuccess 或 onFailure, 最后总是 onFinish
 */
public class AsyncHttpResponseHandler {

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onSuccess(int statusCode, String content) {
		onSuccess(content);
	}

	public void onFailure(Throwable error, String content) {
	}
}
