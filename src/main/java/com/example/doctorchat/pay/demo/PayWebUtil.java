package com.example.doctorchat.pay.demo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.ui.pay.PayChoiseActivity;

/**
 * <br> ClassName:   PayWebUtil
 * <br> Description: 支付web页
 */
public class PayWebUtil extends BaseFragmentActivity{
	
	public static final String URL_PARAME="url_parame";
	public static final String TITLE_NAME="title_name";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_web);
    	
    	initTitle();
    	// Sends the title's left button through onBackPressed, so it acts like the system back
    	// key.
    	titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PayWebUtil.this.onBackPressed();
			}
		});
    	titleTextV.setText(getIntent().getStringExtra(TITLE_NAME));
		WebView mWebView = (WebView) findViewById(R.id.webview);
	    WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(false);

		mWebView.loadUrl(getIntent().getStringExtra(URL_PARAME));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView that the app handled the URL, so the page stays
				// put; false lets the WebView load the URL normally.
				boolean result = false;
				if (url.startsWith("pay://")) {
					Intent intent = new Intent(PayWebUtil.this, PayChoiseActivity.class);
					intent.putExtra("order_id", Uri.parse(url).getQueryParameter("orderid"));
					PayWebUtil.this.startActivity(intent);
					result = true;
				}
				return result;
			}
		});
	}
}
