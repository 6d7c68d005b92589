/*
 * Lists the logged-in user's past questions and opens one when it is tapped. initView wires the
 * list, adapter and swipe-refresh layout, shows the spinner and calls initData. initData posts the
 * login id and zjbbjumprecord to the history endpoint, and on code 1 copies the c_main30 array
 * into a list for the adapter. The spinner stops in onFinish, and pulling to refresh repeats the
 * same request. Tapping a row opens the chat history screen with that row's zjbb_jump value.
 */
package com.example.doctorchat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.CommonAdapter;
import com.example.doctorchat.comm.CommonViewHolder;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.chatting.HistoryChatContentActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryTitleListActivity extends BaseFragmentActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener{

	private ListView mListView;

	private HistoryTitleAdapter mAdapter;

	private SwipeRefreshLayout mRefreshLayout;

	/**
	 * Sent as the zjbbjumprecord parameter of every request; nothing in this class assigns it
	 * after it is declared.
	 */
	private String zjbbjumprecord="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_content_layout);
		initView();
	}

	private void initView(){
		initTitle();
		setNeedBackGesture();
		titleTextV.setText("历史提问");
		titleLeftBtn.setOnClickListener(HistoryTitleListActivity.this);

		mListView =(ListView) findViewById(R.id.pull_refresh_listview);
		mAdapter =new HistoryTitleAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(HistoryTitleListActivity.this);

		mRefreshLayout =(SwipeRefreshLayout) findViewById(R.id.reshlayout);
		mRefreshLayout.setOnRefreshListener(HistoryTitleListActivity.this);
		// Shows the spinner by hand for the first load, because onRefresh runs only after a user
		// swipe.
		mRefreshLayout.setRefreshing(true);

		initData();
	}

	private void initData(){
		RequestParams requestParams =new RequestParams();
		requestParams.put("customerId", LoginServiceManeger.instance().getLoginId());
		requestParams.put("zjbbjumprecord", zjbbjumprecord);
		HttpRestClient.doHttpXYWENZHENHIS(requestParams, new JsonHttpResponseHandler(this){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// Only a reply with code 1 passes rows to the adapter; any other code leaves the
				// adapter untouched.
				if(1 == response.optInt("code")){
					List<JSONObject> lists =new ArrayList<JSONObject>();
					JSONArray array = response.optJSONObject("result").optJSONArray("c_main30");
					// Each element is read with optJSONObject, so an entry that is not an object
					// is added to the list as null.
					for (int i = 0; i < array.length(); i++) {
						lists.add(array.optJSONObject(i));
					}
					mAdapter.onBoundData(lists);
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Stops the spinner after both the first load and a swipe refresh, because both go
				// through initData.
				mRefreshLayout.setRefreshing(false);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onRefresh() {
		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent =new Intent(HistoryTitleListActivity.this, HistoryChatContentActivity.class);
		// A row without zjbb_jump passes an empty string as the extra.
		intent.putExtra("zjbbjumprecord", mAdapter.getItem(position).optString("zjbb_jump"));
		startActivity(intent);

	}


	class HistoryTitleAdapter extends CommonAdapter<JSONObject  >{

		public HistoryTitleAdapter(Context context) {
			super(context);
		}

		@Override
		public void onBoundView(CommonViewHolder helper, JSONObject item) {
			try {
				// PARA_NOTE_TIME must be a 14-digit yyyyMMddHHmmss value. It is shown as
				// yyyy-MM-dd HH:mm, so the seconds are dropped. A bad time leaves the time empty.
				helper.setText(R.id.text, item.optString("retlist"));
				// The row text is set before parsing, so it still shows when the time fails. A
				// missing key gives an empty string, which fails to parse and clears the time.
				// SimpleDateFormat is lenient by default, so out-of-range fields such as month 13
				// roll over instead of failing.
				Date date = sdf.parse(item.optString("PARA_NOTE_TIME"));
				helper.setText(R.id.time, df2.format(date));
			} catch (ParseException e) {
				helper.setText(R.id.time, "");
				e.printStackTrace();
			}
		}

		@Override
		public int viewLayout() {
			return R.layout.history_title_item;
		}

		/**
		 * Both formatters use the device's default time zone. Because parsing and formatting use
		 * the same zone, the clock digits come through unchanged.
		 */
		SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df2 =new SimpleDateFormat("yyyy-MM-dd HH:mm");

	}


}
