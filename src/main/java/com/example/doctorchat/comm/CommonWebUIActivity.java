/*
 * Shows one web page in a WebView under the shared title bar, with the URL and title taken from
 * the intent extras that startWeb sets.
 */
package com.example.doctorchat.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.doctorchat.R;

/**
 * 通用网页: 标题 TITLE_NAME, 打开 URL
 */
public class CommonWebUIActivity extends BaseFragmentActivity {
	public static final String URL = "url";
	public static final String TITLE_NAME = "title_name";
	private WebView mWebView;

	public static void startWeb(Context context, String url, String title) {
		Intent intent = new Intent(context, CommonWebUIActivity.class);
		intent.putExtra(URL, url);
		intent.putExtra(TITLE_NAME, title);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
		// flag is added only in that case.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_web);
		initTitle();
		setNeedBackGesture();
		setTitle(getIntent().getStringExtra(TITLE_NAME));
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra(URL));
	}

	@Override
	public void onBackPressed() {
		// Back, whether from the title button, the system key or the swipe gesture, first steps
		// back through page history and closes the activity only when there is none.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
