/*
 * Shows a past chat session with the virtual-doctor service. On create it builds one shared
 * request object (mJsonObject), fetches the stored history and hands it to DoctorNewChatAdapter,
 * with the text input hidden. Each outgoing message goes through onMessageSend, sendMessage or
 * onActivityResult. The code snapshots mJsonObject, posts a MessageEntity whose JSON array holds
 * the snapshot and then the live object, and calls doHttpVirtualDoctor. MJsonHttpResponseHandler
 * records the send state and passes replies to onMessageReceive, which copies reply fields back
 * into mJsonObject and queues display or navigation on mHandler with delays.
 */
package com.example.doctorchat.ui.chatting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.example.doctorchat.R;
import com.example.doctorchat.adapter.DoctorNewChatAdapter;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.DoubleBtnFragmentDialog;
import com.example.doctorchat.db.ChatUserHelper;
import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.app.AppTools;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryChatContentActivity extends BaseFragmentActivity
		implements ChatInputFragment.DoctorInputControlListerner,
		View.OnClickListener {
	/**
	 * Default delay in seconds before opening the customer info page when a reply has no
	 * "functionparm"; 2 becomes 2000 ms in onMessageReceive.
	 */
	private static final long JUMP_TIMER = 2;
	private static final String TAG = HistoryChatContentActivity.class
			.getName();
	/**
	 * Handler "what" code for opening DoctorChatMyinformation, kept apart from codes 1 to 3.
	 */
	private static final int JUMP_CUSTOMERINFO = 1001;
	public ChatInputFragment mChatInputFragment;
	ListView mListView;
	JSONObject mJsonObject;
	/**
	 * Id used as the bot side of every entity: the sender of replies and the receiver of the
	 * user's messages.
	 */
	String mReciverId = "10000";
	/**
	 * Nothing in this class assigns it beyond the empty default; initData copies it into
	 * "Customerid".
	 */
	String mUserId = "";
	/**
	 * Serial from the last reply; when non-empty it is put before outgoing smsTEXT with a space,
	 * e.g. "S1" and "cough" give "S1 cough".
	 */
	String mRetserial = "";

	private DoctorNewChatAdapter mChatAapter;
	private PullToRefreshListView mRefreshLayout;
	/**
	 * Last reply object, read by request 200 in onActivityResult to refill smsCode, smsserial,
	 * smsClass and vpage.
	 */
	private JSONObject mActioncacheJson;
	/**
	 * Background drawables picked by SharePreUtils.getBgType; an index outside 0 to 5 throws, and
	 * onResume swallows that, leaving no background.
	 */
	private int[] ids = new int[] { R.drawable.chat_bg_1, R.drawable.chat_bg_2,
			R.drawable.chat_bg_3, R.drawable.chat_bg_4, R.drawable.chat_bg_5,
			R.drawable.chat_bg_6 };

	/**
	 * Message codes: 1 opens the body page, 2 appends a bot reply, 3 appends a ready entity, and
	 * JUMP_CUSTOMERINFO opens the info page for request 200.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Codes 1 and 2 arrive 1 to 2 seconds after posting, so the activity may already
				// be finishing.
				if (!isFinishing()) {
					onStartBoadyActivity(msg.arg1, (String) msg.obj);
				}
				break;
			case 2:
				if (!isFinishing()) {
					// Builds a bot-side entity (sender mReciverId, sendFlag false, state 1) around
					// the array built by onNewMesgHandler.
					MessageEntity entity = new MessageEntity();
					entity.setSendState(1);
					entity.setSenderId(mReciverId);
					entity.setReceiverId(mUserId);
					entity.setType(4);
					entity.setSendFlag(false);
					entity.setContentJsonArray((JSONArray) msg.obj);
					mChatAapter.onDataChange(entity);
					// 动作回复后把光标定位到底部
					mListView
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
				break;
			case 3:
				mChatAapter.onDataChange((MessageEntity) msg.obj);
				break;
			case JUMP_CUSTOMERINFO:
				try {
					Intent intent = new Intent(HistoryChatContentActivity.this,
							DoctorChatMyinformation.class);
					// msg.obj is the whole reply string from onMessageReceive; its modify_Content
					// and ltalkname become extras, and the result returns as request 200.
					final JSONObject json = new JSONObject(msg.obj.toString());
					intent.putExtra("modify_Content",
							json.optString("modify_Content"));
					intent.putExtra("titleName",
							json.optString("ltalkname"));
					startActivityForResult(intent, 200);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_doctor_layout);
		initView();
	}

	Bitmap mBgBitmap = null;

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Releases the previous bitmap first, so a resume does not keep two decoded
			// backgrounds alive.
			onReleaseBg();
			mBgBitmap = BitmapFactory.decodeResource(getResources(),
					ids[SharePreUtils.getBgType(getApplicationContext())]);
			getWindow().setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
		} catch (Exception e) {
		}
	}

	private void onReleaseBg() {
		// Detaches the drawable before recycling, so the window is never left drawing a recycled
		// bitmap.
		getWindow().setBackgroundDrawable(null);
		if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
			mBgBitmap.recycle();
			mBgBitmap = null;
			System.gc();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		onReleaseBg();
		// The adapter's recording is stopped whenever the activity leaves the screen, not only on
		// destroy.
		mChatAapter.stopRecoard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases voice resources in the input fragment and the adapter.
		mChatInputFragment.onDestoryVoice();
		mChatAapter.destorySpeed();
		// Drops pending delayed messages (body page, bot reply, info page).
		mHandler.removeCallbacksAndMessages(null);
	}

	private String V_send_code;


	public HistoryChatContentActivity() {
		// "0" stays until the history response supplies the first record's vSendCode.
		V_send_code = "0";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data, such as a plain back press from the child page, change nothing.
		if (data != null) {
			switch (requestCode) {
			// Result of HumanBodyActivity. The snapshot keeps the fixed display text, and the live
			// object then gets "parame", with mRetserial and a space put before it when set.
			case 100:
				try {
					String parame = data.getStringExtra("parame");
					if (parame != null && parame.length() != 0) {
						mJsonObject.put("smsTEXT", "就是这些症状了");
						final JSONObject jsonObject = new JSONObject(
								mJsonObject.toString());
						mListView
								.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						if (!"".equals(mRetserial)) {
							mJsonObject.put("smsTEXT", mRetserial + " "
									+ parame);
						} else {
							mJsonObject.put("smsTEXT", parame);
						}
						JSONArray array = new JSONArray();
						array.put(jsonObject);
						array.put(mJsonObject);
						MessageEntity entity = new MessageEntity();
						entity.setSendState(2);
						entity.setSenderId(mUserId);
						entity.setReceiverId(mReciverId);
						entity.setType(4);
						entity.setSendFlag(true);
						entity.setContent("就是这些症状了");
						entity.setContentJsonArray(array);
						mChatAapter.onDataChange(entity);
						// Written after the snapshot, so only the live element of the array
						// carries original_smstext.
						mJsonObject.put("original_smstext", entity.getContent());
						HttpRestClient
								.doHttpVirtualDoctor(mJsonObject,
										new MJsonHttpResponseHandler(entity));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Result of DoctorChatMyinformation: an optional "data" replaces the cached reply, and
			// "json" becomes Modify_Content and follows smsserial in smsTEXT.
			case 200:
				try {
					if (data.hasExtra("data")) {
						mActioncacheJson = new JSONObject(data
								.getStringExtra("data"));
					}
					// Nothing in this class sets Modify_flag back to "0", so later sends still
					// carry "1".
					mJsonObject.put("Modify_flag", "1");
					mJsonObject.put("Modify_Content",
							data.getStringExtra("json"));
					// getString throws if smsserial is absent; the catch then skips the send, but
					// the two Modify fields are already written.
					mJsonObject.put("smsTEXT", mActioncacheJson
							.getString("smsserial")
							+ " "
							+ data.getStringExtra("json"));
					mJsonObject.put("smsCode",
							mActioncacheJson.optString("retCode"));
					mJsonObject.put("smsserial",
							mActioncacheJson.optString("retserial"));
					mJsonObject.put("smsClass",
							mActioncacheJson.optString("retClass"));
					mJsonObject.put("vpage",
							mActioncacheJson.optString("vpage"));
					sendMessage(mJsonObject, "您看填的对不对?");
				} catch (JSONException e) {
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Any click hides the soft keyboard first; only the title back button does more.
		mChatInputFragment.hideSoftBord();
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * sex and code come from a reply with manflag 1 or 3; the chosen text returns as request 100.
	 */
	private void onStartBoadyActivity(int sex, String code) {
		Intent intent = new Intent(this, HumanBodyActivity.class);
		intent.putExtra("sex", sex);
		intent.putExtra("code", code);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onMessageSend(String content) {
		// Returns only when both are empty, so an empty send with a pending serial still goes out
		// as a canned reply.
		if ("".equals(content) && "".equals(mRetserial)) {
			return;
		}
		try {
			// An empty send picks a canned reply from the last reply's code, kept as smsCode; it is
			// seeded as "" in initData, so getString does not throw on the first call.
			if (content.length() == 0) {
				MessageEntity entity = new MessageEntity();
				String retCode = mJsonObject.getString("smsCode");
				// For codes other than those listed, neither smsTEXT nor the entity content is set
				// here, so smsTEXT keeps its previous value.
				if ("ZJBB001".equals(retCode) || "ZJBB0012".equals(retCode)
						|| "ZJBB021".equals(retCode)
						|| "ZJBB011".equals(retCode)) {
					mJsonObject.put("smsTEXT", "我没有其他症状了");
					entity.setContent("我没有其他症状了");
				} else if ("ZJBB002".equals(retCode)) {
					mJsonObject.put("smsTEXT", "这个问题我清楚了");
					entity.setContent("这个问题我清楚了");
				}
				final JSONObject jsonObject = new JSONObject(
						mJsonObject.toString());
				entity.setSendState(2);
				entity.setSenderId(mUserId);
				entity.setReceiverId(mReciverId);
				entity.setType(4);
				entity.setSendFlag(true);

				if (!"".equals(mRetserial)) {
					// The live object gets the serial plus a fixed suffix, while the snapshot
					// taken above keeps the canned text.
					mJsonObject.put("smsTEXT", mRetserial + " " + 777);
				}
					JSONArray array = new JSONArray();
					array.put(jsonObject);
					array.put(mJsonObject);
					mListView
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					entity.setContentJsonArray(array);
					mChatAapter.onDataChange(entity);
					mJsonObject.put("original_smstext", entity.getContent());
					HttpRestClient.doHttpVirtualDoctor(mJsonObject,
							new MJsonHttpResponseHandler(entity));
			} else {
				// The snapshot holds the plain text for display; the request object may then get
				// the serial-prefixed form.
				mJsonObject.put("smsTEXT", content);
				final JSONObject jsonObject = new JSONObject(
						mJsonObject.toString());
				// 如果存在retserial值，smstext前加上该值
				if (!"".equals(mRetserial)) {
					mJsonObject.put("smsTEXT", mRetserial + " " + content);
				}
				mListView
						.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				JSONArray array = new JSONArray();
				array.put(jsonObject);
				array.put(mJsonObject);
				MessageEntity entity = new MessageEntity();
				entity.setSendState(2);
				entity.setSenderId(mUserId);
				entity.setReceiverId(mReciverId);
				entity.setType(4);
				entity.setSendFlag(true);
				entity.setContentJsonArray(array);
				entity.setContent(content);
				mChatAapter.onDataChange(entity);
				mJsonObject.put("original_smstext", entity.getContent());
				HttpRestClient.doHttpVirtualDoctor(mJsonObject,
						new MJsonHttpResponseHandler(entity));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ties one request to its entity: state 2 while sending, 1 on any success callback, 0 on
	 * failure, and onFinish then stores that state through ChatUserHelper.
	 */
	class MJsonHttpResponseHandler extends JsonHttpResponseHandler {
		final MessageEntity mEntity;

		public MJsonHttpResponseHandler(MessageEntity entity) {
			mEntity = entity;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			mEntity.setSendState(1);
			// The state becomes 1 before this check, so a non-200 success still counts as sent,
			// but only a 200 with a body is processed.
			if (!isFinishing() && statusCode == 200
					&& response != null) {
				onMessageReceive(response);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Jumps to the last row as the request starts.
			mListView.setSelection(mChatAapter.getCount());
		}

		@Override
		public void onFailure(Throwable error, String content) {
			mEntity.setSendState(0);
		}

		@Override
		public void onFinish() {
			ChatUserHelper.getInstance(getApplication())
					.updateChatMessageSendState(mEntity);
		}
	}

	@Override
	public void onSoftWord(boolean isSoftword) {
		// Passes the keyboard-shown flag straight to the adapter field.
		mChatAapter.isSoftword = isSoftword;
	}

	/**
	 * Same snapshot-then-live pattern as onMessageSend, but with a caller-filled object; the
	 * entity returned by onDataChange is the one the handler later updates.
	 */
	public void sendMessage(JSONObject json, String content) {
		try {
			mListView
					.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			final JSONObject jsonObject = new JSONObject(
					json.toString());
			JSONArray array = new JSONArray();
			array.put(jsonObject);
			array.put(json);
			MessageEntity entity = new MessageEntity();
			entity.setSendState(2);
			entity.setSenderId(mUserId);
			entity.setReceiverId(mReciverId);
			entity.setType(4);
			entity.setSendFlag(true);
			entity.setContentJsonArray(array);
			entity.setContent(content);
			entity = mChatAapter.onDataChange(entity);
			json.put("original_smstext", content);
			HttpRestClient.doHttpVirtualDoctor(json,
					new MJsonHttpResponseHandler(entity));
		} catch (JSONException e) {
		}
	}

	/***
	 * 处理接收到的内容
	 * 
	 * */
	private void onMessageReceive(JSONObject jsonObject) {
		// Cached before the retflag check, so request 200 can use even a reply that is otherwise
		// ignored.
		mActioncacheJson = jsonObject;
		try {
			// With retflag 3 nothing is copied, so mRetserial and smsCode keep the previous
			// reply's values.
			if (3 == jsonObject.optInt("retflag")) {
				return;
			}
			// Each getString throws on a missing key; the catch then drops the rest of the reply,
			// and the fields already written stay in mJsonObject.
			mJsonObject.put("zjbb_jump", jsonObject.getString("zjbb_jump"));
			mJsonObject.put("smsfeature", jsonObject.getString("retfeature"));
			mJsonObject.put("smsClass", jsonObject.getString("retClass"));
			mJsonObject.put("smsCode", jsonObject.getString("retCode"));
			mJsonObject.put("vpage", jsonObject.getString("vpage"));
			mRetserial = jsonObject.getString("retserial");
			mJsonObject.put("smsserial", mRetserial);
			mJsonObject.put("redflag", jsonObject.getString("redflag"));
			mJsonObject.put("singlemultiple",
					jsonObject.getString("singlemultiple"));
			mJsonObject.put("Modify_Content",
					jsonObject.getString("modify_Content"));
			// manflag routes the reply: 4 shows the app dialog, 1 or 3 open the body page after 2
			// s with retsex and retlist.cont, and any other value shows the reply parts.
			int manflag = jsonObject.getInt("manflag");
			int sex = jsonObject.getInt("retsex");
			jsonObject.getString("redflag");
			if (manflag == 4) {
				jumpApp();
			} else if (manflag == 1 || manflag == 3) {
				Message msg = mHandler.obtainMessage();
				msg.arg1 = sex;
				JSONObject json = new JSONObject(jsonObject.getString("retlist"));
				String cont = json.getString("cont");
				msg.obj = cont;
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 2000);
			} else {
				// Each non-empty part (client string, client array, retlist, greeting) becomes its
				// own bot message in that order, each posted with a 1 s delay.
				if (!"".equals(jsonObject.getString("retclientstr"))) {
					String cont = jsonObject.getString("retclientstr");
					JSONArray keywords = jsonObject
							.optJSONArray("retclientstr_keywords");
					mJsonObject.put("smsTEXT", cont);
					mJsonObject.put("redflag", "0");
					final JSONObject jsonObject2 = new JSONObject(
							mJsonObject.toString());
					// Keywords go only into the snapshot, never into the shared request object.
					if (keywords != null && keywords.length() > 0) {
						jsonObject2.put("keyWords", keywords);
					}
					JSONArray array = new JSONArray();
					array.put(jsonObject2);
					array.put(jsonObject);
					onNewMesgHandler(array);
				}
				if (jsonObject.getJSONArray("retclient").length() != 0) {
					String cont = jsonObject.getJSONArray("retclient").toString();
					mJsonObject.put("smsTEXT", cont);
					mJsonObject.put("redflag", "0");
					final JSONObject jsonObject2 = new JSONObject(
							mJsonObject.toString());
					JSONArray array = new JSONArray();
					array.put(jsonObject2);
					array.put(jsonObject);
					onNewMesgHandler(array);
				}
				if (!"".equals(jsonObject.getString("retlist"))) {
					JSONObject retlist = new JSONObject(jsonObject
							.optString("retlist"));
					JSONArray btn_array = retlist.optJSONArray("btns");
					if (btn_array != null) {
						JSONObject temp;
						// Turns button type 3 into 4 before storing retlist back, e.g. {"type":3}
						// becomes {"type":4}; history loading applies the same rule.
						for (int i = 0; i < btn_array.length(); i++) {
							temp = btn_array.getJSONObject(i);
							if (temp.has("type")) {
								int btnType = temp.getInt("type");
								if (3 == btnType) {
									temp.put("type", 4);
								}
							}
						}
					}
					jsonObject.put("retlist", retlist.toString());
					// The snapshot taken next holds the parsed retlist as smsTEXT with redflag "1";
					// the unconverted response sits second and the live request object third.
					mJsonObject.put("smsTEXT", retlist);
					final JSONObject jsonObject2 = new JSONObject(
							mJsonObject.toString());
					JSONArray array = new JSONArray();
					array.put(jsonObject2);
					array.put(jsonObject);
					jsonObject2.put("redflag", "1");
					onNewMesgHandler(array);
				}
				if (!"".equals(jsonObject.getString("retgretting"))) {
					String cont = jsonObject.getString("retgretting");
					mJsonObject.put("smsTEXT", cont);
					mJsonObject.put("redflag", "0");
					final JSONObject jsonObject2 = new JSONObject(
							mJsonObject.toString());
					JSONArray array = new JSONArray();
					array.put(jsonObject2);
					array.put(jsonObject);
					onNewMesgHandler(array);
				}
				// getInt throws if customer_info is absent. With 1, the info page opens after
				// functionparm seconds, e.g. 3 gives 3000 ms.
				if (1 == jsonObject.getInt("customer_info")) {
					mRetserial = jsonObject.optString("retserial");
					long functionparm = jsonObject.optLong("functionparm",
							JUMP_TIMER);
					Message msg = Message.obtain();
					msg.what = JUMP_CUSTOMERINFO;
					msg.obj = jsonObject.toString();
					mHandler.sendMessageDelayed(msg, functionparm * 1000L);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onNewMesgHandler(JSONArray array) {
		// Appends the shared live object as the third element, so queued bot messages read
		// whatever mJsonObject holds when they are shown.
		array.put(mJsonObject);
		Message msg = mHandler.obtainMessage();
		msg.obj = array;
		msg.what = 2;
		// The 1 s delay places bot replies after the user's own message on screen.
		mHandler.sendMessageDelayed(msg, 1000);
	}

	private void initView() {
		initTitle();
		// Ties the title back button to onClick.
		titleLeftBtn.setOnClickListener(this);
		setTitle("多美小壹");
		mChatInputFragment = (ChatInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.input_control);
		mRefreshLayout = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		mListView = mRefreshLayout.getRefreshableView();
		// The adapter is created before initData, because the history callback writes into it
		// through onPullDataChange.
		mChatAapter = new DoctorNewChatAdapter(this);
		// Button taps on messages are turned off in this history view.
		mChatAapter.setBtnOnClick(false);
		mListView.setAdapter(mChatAapter);
		mChatInputFragment.setAdapter(mChatAapter);
		mListView
				.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		mRefreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh ends at once; no earlier history is loaded.
				refreshView.onRefreshComplete();
			}
		});
		initData();
		RelativeLayout chating_layout = (RelativeLayout) findViewById(R.id.talk_layout);
		mChatInputFragment.setTalkLayout(chating_layout);
		// The input area is hidden, so sends here come only from onActivityResult and the fragment
		// callbacks.
		findViewById(R.id.input_control).setVisibility(View.GONE);
	}

	private void onLoadHistoryMesgs() {
		RequestParams params = new RequestParams();
		// The record key comes from the starting intent's "zjbbjumprecord" extra.
		params.put("customerId", LoginServiceManeger.instance().getLoginId());
		params.put("zjbbjumprecord", getIntent().getStringExtra("zjbbjumprecord"));
		HttpRestClient.doHttpXYWENZHENHIS(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				int code = response.optInt("code");
				// Only code 1 is handled; other responses leave the list empty.
				if (code == 1) {
					response = response.optJSONObject("result");
					JSONArray arrays = response.optJSONArray("c_main30");
					List<MessageEntity> mList = new ArrayList<MessageEntity>();
					if(arrays!=null&&arrays.length()>0){
						// The first record's vSendCode is kept in V_send_code, replacing the "0"
						// set in the constructor.
						V_send_code = arrays.optJSONObject(0).optString("vSendCode");
					} 
					for (int i = 0; arrays != null && i < arrays.length(); i++) {
						MessageEntity entity = new MessageEntity();
						JSONObject result = arrays.optJSONObject(i);
						try {
							// VALID_FLAG 1 marks a user message whose retlist text is its content;
							// any other record is rebuilt as a bot reply with the same
							// three-element array that live replies use.
							if (result.optInt("VALID_FLAG") == 1) {
								entity.setSenderId(mUserId);
								entity.setReceiverId(mReciverId);
								entity.setContent(result.optString("retlist"));
							} else {
								JSONObject retlist = new JSONObject(
										result.optString("retlist"));
								JSONArray btn_array = retlist.optJSONArray("btns");
								if (btn_array != null) {
									JSONObject temp;
									for (int j = 0; j < btn_array.length(); j++) {
										temp = btn_array.getJSONObject(j);
										if (temp.has("type")) {
											int btnType = temp.getInt("type");
											if (3 == btnType) {
												temp.put("type", 4);
											}
										}
									}

								}
								result.put("retlist", retlist.toString());
								// Each bot record writes smsTEXT into the shared object, so every
								// rebuilt entry's live element shows the last record's retlist.
								mJsonObject.put("smsTEXT", retlist);
								final JSONObject jsonObject2 = new JSONObject(mJsonObject.toString());
								JSONArray array = new JSONArray();
								array.put(jsonObject2);
								array.put(result);
								jsonObject2.put("redflag", "1");
								array.put(mJsonObject);
								entity.setSenderId(mReciverId);
								entity.setReceiverId(mUserId);
								entity.setContentJsonArray(array);
							}
							entity.setSendState(1);
							entity.setType(4);
							// Records that fail to parse are skipped in the catch, and the rest
							// keep their server order.
							entity.setSendFlag(result.optInt("VALID_FLAG") == 1);
							mList.add(entity);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					mChatAapter.onPullDataChange(mList);
				}
			}
		});

	}

	private void initData() {
		try {
			// Seeds default values for the request fields; every send copies and extends this
			// object.
			mJsonObject = new JSONObject();
			mJsonObject.put("Customerid", mUserId);
			mJsonObject.put("terminalid", SystemUtils.getIMEI(getApplicationContext()));
			mJsonObject.put("smsrail", "");
			mJsonObject.put("smsType", "CLIENT");
			mJsonObject.put("smsCode", "");
			mJsonObject.put("retCode", "");
			mJsonObject.put("smsClass", "");
			mJsonObject.put("retClass", "");
			mJsonObject.put("smsfeature", "1");
			mJsonObject.put("smsTEXT", "");
			mJsonObject.put("vpage", "");
			mJsonObject.put("singlemultiple", "0");
			mJsonObject.put("zjbb_jump", "");
			mJsonObject.put("Modify_Content", "");
			mJsonObject.put("Modify_flag", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// History loading starts only after the request object exists, since the callback writes
		// into it.
		onLoadHistoryMesgs();
	}

	/*** 提示跳转到健康应用 ***/
	public void jumpApp() {
		// Two-button prompt: only the confirming button calls AppTools.startApp, and dismissing
		// does nothing.
		DoubleBtnFragmentDialog.showDefault(getSupportFragmentManager(),
				"进入壹健康可以查看更多信息", "不去了", "去看看",
				new DoubleBtnFragmentDialog.OnDilaogClickListener() {

					@Override
					public void onDismiss(DialogFragment dialog) {
					}

					@Override
					public void onClick(DialogFragment dialog, View v) {
						AppTools.startApp(HistoryChatContentActivity.this);
					}
				});
	}
}
