/*
 * Pays an order, whose id is passed in the order_id extra, through one of two channels. Each
 * button posts a payment request: Type "zfb" for btn1 or "wx" for btn2, plus ORDER_ID. A reply
 * with code 1 has its "result" object handed to PayUtil (sign and source) or to WxPayUtil. Any
 * other reply shows the server message in a dialog. PayUtil reports back through onCallBack, which
 * shows the text in a dialog and closes the screen on code 1. A new intent carrying "data" shows
 * that text in a dialog as well.
 */
package com.example.doctorchat.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.SingleBtnFragmentDialog;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.pay.demo.PayUtil;
import com.example.doctorchat.simcpux.WxPayUtil;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 支付界面
 */
public class PayChoiseActivity extends BaseFragmentActivity implements View.OnClickListener,PayUtil.OnPayCallBackListener{
	/**
	 * These ids pick both the request Type and the payment helper used once the server replies.
	 */
	private final int PAY_ZHIFUBAO = 1;
	private final int PAY_WXIN = 2;
	/**
	 * This is the intent extra key that callers use to pass the order id.
	 */
	public static final String ORDER_ID = "order_id";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_choise_activity_layout);
		initView();
	}
	
	private void initView() {
		initTitle();
		titleLeftBtn.setOnClickListener(this);
		titleTextV.setText("支付");
		findViewById(R.id.btn1).setOnClickListener(this);
		findViewById(R.id.btn2).setOnClickListener(this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The "data" text of an intent delivered to this existing screen is shown to the user as a
		// one-button dialog.
		if(intent.hasExtra("data")){
			SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), intent.getStringExtra("data"));
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			
			getPayData(PAY_ZHIFUBAO);
			break;
		case R.id.btn2:
			getPayData(PAY_WXIN);
			break;
		case R.id.title_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	
	
	private void getPayData(final int type) {
		String order_id = getIntent().getStringExtra(ORDER_ID);
		// An empty or missing order id stops here with a toast, before any request is sent.
		if (HStringUtil.isEmpty(order_id)) {
			ToastUtil.showShort("订单ID不能为空");
			return;
		}
		RequestParams params = new RequestParams();
		switch (type) {
		case PAY_ZHIFUBAO:
			params.put("Type", "zfb");
			break;
		case PAY_WXIN:
			params.put("Type", "wx");
			break;
		// Any other type returns without a request, so payAction only ever sees 1 or 2.
		default:
			return ;
		}
		params.put("ORDER_ID", order_id);
		HttpRestClient.doHttpPAYMENTMESG(params,new JsonHttpResponseHandler(this){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				int code = response.optInt("code");
				if (code == 1) {
					JSONObject jsonObject = response.optJSONObject("result");
					// type is captured as final, so the reply is handled by the same channel the
					// user chose.
					payAction(type, jsonObject);
				}else {
					SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), response.optString("message"));
				}
				
			}
		});
		
		
	}
	
	private void payAction(int type,JSONObject json) {
		if (type == PAY_ZHIFUBAO) {
			//支付宝支付
			PayUtil pay = new PayUtil(json.optString("sign"),json.optString("source"),this);
			// The listener is set before pay() so the payment result reaches onCallBack.
			pay.setOnPayCallBackListener(this);
			pay.pay();
		}else if(type == PAY_WXIN){
			// The WeChat helper receives the whole result object, not selected fields.
			WxPayUtil pay = new WxPayUtil(this,json);
			pay.pay();
		}
	}
	@Override
	public void onCallBack(final int code, String content) {
		SingleBtnFragmentDialog.showDefault(getSupportFragmentManager(), content,new SingleBtnFragmentDialog.OnClickSureBtnListener() {
			
			@Override
			public void onClickSureHander() {
				// Only code 1 closes the screen after the user confirms the dialog. Other codes
				// keep the screen open so the user can pay again.
				if (code == 1) {
					onBackPressed();	
				}
			}
		});
	}
	
}
