/*
 * Runs a chat screen where the user talks with an automated consultation service over HTTP. Once a
 * talk service id is set, messages go out through MessageServiceManager instead. Each automated
 * turn follows the same steps: copy the shared request object mJsonObject, show the turn in the
 * adapter, and post it with doHttpVirtualDoctor. MJsonHttpResponseHandler then passes the reply to
 * onMessageReceive, which writes the reply's codes back into mJsonObject so the next turn
 * continues the dialogue, and schedules delayed UI steps on mHandler. EventBus events, delivered
 * only between onStart and onStop, drive login, pushed and unread messages, and the title-bar
 * activity button. initView, which calls initData, must run in onCreate before onResume, because
 * onResume writes into mJsonObject.
 */
package com.example.doctorchat.ui.chatting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.example.doctorchat.R;
import com.example.doctorchat.adapter.DoctorNewChatAdapter;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.CommonWebUIActivity;
import com.example.doctorchat.comm.DoubleBtnFragmentDialog;
import com.example.doctorchat.entity.MesgEvent;
import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.MessageServiceManager;
import com.example.doctorchat.ui.FeedBackContentActivity;
import com.example.doctorchat.ui.HistoryTitleListActivity;
import com.example.doctorchat.ui.LoginActivity;
import com.example.doctorchat.ui.LotteryAcvity;
import com.example.doctorchat.ui.about.ElseActivity;
import com.example.doctorchat.ui.app.AppData;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.event.MessagesEvent;
import com.example.doctorchat.ui.order.OrderListActivity;
import com.example.doctorchat.ui.setting.PersonSettingMainActivity;
import com.example.doctorchat.ui.views.MyEvent;
import com.example.doctorchat.utils.AppUpdateManager;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.TimeUtil;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.TyJsonObject;
import com.socks.library.KLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模拟医生聊天主界面
 * 
 */
public class DoctorChatActivity extends BaseFragmentActivity implements
		View.OnClickListener, ChatInputFragment.DoctorInputControlListerner {

	/**
	 * Pull-to-refresh wrapper around the chat list; pulling down loads older history through
	 * onLoadHistoryMesgs.
	 */
	private PullToRefreshListView mRefreshLayout;
	private DoctorNewChatAdapter mChatAapter;
	/**
	 * What code for the mHandler message that opens the customer-info form; it is distinct from
	 * the codes 1, 2 and 3 that mHandler also handles.
	 */
	private final static int JUMP_CUSTOMERINFO = 1001;
	/**
	 * Default delay in seconds before the customer-info form opens, used when the reply has no
	 * functionparm; it is multiplied by 1000 before scheduling, so the default is 2000 ms.
	 */
	private static final long JUMP_TIMER = 2;
	/**
	 * Request template shared by every automated turn. Each send and each reply mutates it in
	 * place, and initData replaces it with a fresh object.
	 */
	JSONObject mJsonObject;
	/**
	 * 对话内容
	 */
	private ListView mListView;
	View popView;

	/**
	 * Id of the automated party: the receiver of the user's automated-path messages and the sender
	 * of the bot's messages.
	 */
	String mReciverId = "10000";
	/**
	 * 当前用户Id
	 */
	String mUserId = "";
	/**
	 * Last reply passed to onMessageReceive; request 200 falls back to it when the form result
	 * carries no "data" extra.
	 */
	public JSONObject mActioncacheJson;

	public ChatInputFragment mChatInputFragment;
	/**
	 * 问诊流水
	 */
	String mRetserial = "";
	/**
	 * Lets the update check in onStart run only once until the menu button sets the flag to true
	 * again.
	 */
	private boolean isDownAlert = true;

	// 背景
	private int[] ids = { R.drawable.chat_bg_1, R.drawable.chat_bg_2,
			R.drawable.chat_bg_3, R.drawable.chat_bg_4, R.drawable.chat_bg_5,
			R.drawable.chat_bg_6 };

	/**
	 * The window attributes are captured once here; showPopWindow and its dismiss listener change
	 * their alpha and write them back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_doctor_layout);
		windowLp = getWindow().getAttributes();
		initView();
	}

	/**
	 * Registration here is matched by unregister in onStop, so no events reach this screen while
	 * it is stopped. Any exception from the update check is swallowed so that it cannot stop the
	 * screen from starting.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		KLog.d("注册一个EventBus");
		initLogin();
		try {
			if (isDownAlert) {
				isDownAlert = false;
				AppUpdateManager mAppUpdateManager = new AppUpdateManager(this,
						true);
				mAppUpdateManager.checkeUpdate();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * True until the first ACTION_LOGIN is posted, so only one automatic login is posted per
	 * activity instance; later calls only use loginEmpty, and only when the login state is still
	 * NONE.
	 */
	private boolean isLoginedAction = true;

	/**
	 * With a network and the flag still set, it posts ACTION_LOGIN, which onEventBackgroundThread
	 * handles. Otherwise it falls back to loginEmpty, but only if no login has been attempted yet
	 * (state NONE).
	 */
	private void initLogin() {
		if (HApplication.getApplication().isNetWork() && isLoginedAction) {
			isLoginedAction = false;
			LoginEvent event = new LoginEvent(LoginEvent.Event.ACTION_LOGIN);
			EventBus.getDefault().post(event);
		} else {
			if (LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.NONE) {
				LoginServiceManeger.instance().loginEmpty();
			}
		}
	}

	/**
	 * Handles ACTION_LOGIN on a background thread. It logs in with the stored account (element 0)
	 * and password (element 1) only when a saved login status exists and the pair is non-null;
	 * every other case uses loginEmpty.
	 */
	public void onEventBackgroundThread(LoginEvent event) {
		switch (event.getEvent()) {
		case ACTION_LOGIN:
			if (SharePreUtils.feachLoginStatus(DoctorChatActivity.this)) {
				String[] account = SharePreUtils
						.getAcctorPaswd(DoctorChatActivity.this);
				if (account != null) {
					LoginServiceManeger.instance().login(account[0], account[1]);
				} else {
					LoginServiceManeger.instance().loginEmpty();
				}

			} else {
				LoginServiceManeger.instance().loginEmpty();
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Request code for LoginActivity; on return, onActivityResult clears the conversation and
	 * starts it again.
	 */
	final private int LOGIN_CALL_BACK = 300;

	/**
	 * Runs on the main thread. A successful login records the new id in mUserId, and a failure
	 * shows the server's message in a two-button dialog.
	 */
	public void onEventMainThread(LoginEvent event) {

		switch (event.getEvent()) {
		case ACTION_LOGIN_OK:
			mUserId = LoginServiceManeger.instance().getLoginId();
			break;
		case ACTION_LOGIN_FAILUES:
			KLog.d("======登陆失败");
			// Dismissing the dialog posts ACTION_LOGIN again; confirming opens LoginActivity for a
			// result, so the conversation is reset on return.
			DoubleBtnFragmentDialog.showDefault(getSupportFragmentManager(),
					event.getMesge(), "取消", "确定",
					new DoubleBtnFragmentDialog.OnDilaogClickListener() {

						@Override
						public void onDismiss(DialogFragment fragment) {
							// 登陆可能性掉了线，再试一次登陆
							EventBus.getDefault().post(new LoginEvent(
									LoginEvent.Event.ACTION_LOGIN));
						}

						@Override
						public void onClick(DialogFragment fragment, View v) {
							startActivityForResult(new Intent(
									DoctorChatActivity.this,
									LoginActivity.class), LOGIN_CALL_BACK);
						}
					});

			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every resume, and any exception here is swallowed. For example, a stored background
	 * type outside 0..5 throws on the ids lookup and leaves the window without a background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			onReleaseBg();
			// A different non-empty id means another account logged in while the screen was away.
			// The list is cleared, the history cursor goes back to "0", and a new greeting and
			// request template are made.
			if (!TextUtils.isEmpty(mUserId)
					&& !mUserId.equals(LoginServiceManeger.instance()
							.getLoginId())) {
				V_send_code = "0";
				mChatAapter.removeAll();
				initData();

			}
			// Customerid is written even when the user is unchanged, because initData may have
			// built the template while mUserId was still empty.
			mUserId = LoginServiceManeger.instance().getLoginId();
			mJsonObject.put("Customerid", mUserId);
			mBgBitmap = BitmapFactory.decodeResource(getResources(),
					ids[SharePreUtils.getBgType(getApplicationContext())]);
			getWindow().setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
		} catch (Exception e) {
		}
	}

	/**
	 * Background bitmap owned by this activity. It is decoded on each resume and recycled by
	 * onReleaseBg.
	 */
	Bitmap mBgBitmap = null;

	/**
	 * The drawable is detached from the window before the bitmap is recycled, so the window never
	 * draws a recycled bitmap.
	 */
	private void onReleaseBg() {
		getWindow().setBackgroundDrawable(null);
		if (null != mBgBitmap && !mBgBitmap.isRecycled()) {
			mBgBitmap.recycle();
			mBgBitmap = null;
			System.gc();
		}
	}

	/**
	 * Releases the background and stops any recording in the adapter while the screen is hidden;
	 * EventBus delivery also stops until onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		onReleaseBg();
		EventBus.getDefault().unregister(this);
		mChatAapter.stopRecoard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mChatAapter.destorySpeed();
		mChatInputFragment.onDestoryVoice();
		// Drops pending delayed messages (picker launch, bot replies, info form) so that none of
		// them runs after destruction.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

	}

	/**
	 * A result without an Intent is ignored for every request code, including the login return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != data) {
			switch (requestCode) {
			// Request 100 is the body picker started by onStartBoadyActivity. A null or empty
			// "parame" sends nothing.
			case 100:
				try {
					String parame = data.getStringExtra("parame");
					if (parame != null && parame.length() != 0) {
						// The snapshot taken next carries the fixed display phrase. The live
						// object then gets the text actually sent, for example mRetserial "S9" and
						// parame "P" give smsTEXT "S9 P".
						mJsonObject.put("smsTEXT", "就是这些症状了");
						JSONObject jsonObject = new JSONObject(
								mJsonObject.toString());
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						if (!"".equals(mRetserial)) {
							mJsonObject.put("smsTEXT", mRetserial + " "
									+ parame);

						} else {
							mJsonObject.put("smsTEXT", parame);
						}
						// Element 0 is a copy frozen for display and element 1 is mJsonObject
						// itself, so later puts on mJsonObject, such as original_smstext, also
						// show up in this array.
						JSONArray array = new JSONArray();
						array.put(jsonObject);
						array.put(mJsonObject);
						MessageEntity messageEntity = new MessageEntity();
						// The entity stays in state 2 until MJsonHttpResponseHandler.onSuccess
						// sets it to 1.
						messageEntity.setSendState(2);
						messageEntity.setSenderId(mUserId);
						messageEntity.setReceiverId(mReciverId);
						messageEntity.setType(4);
						messageEntity.setSendFlag(true);

						messageEntity.setContent("就是这些症状了");
						messageEntity.setContentJsonArray(array);
						messageEntity.setDate(TimeUtil.getCurrentTimeAsNumber());
						mChatAapter.onDataChange(messageEntity);
						mJsonObject.put("original_smstext",
								messageEntity.getContent());

						HttpRestClient.doHttpVirtualDoctor(mJsonObject,
								new MJsonHttpResponseHandler(messageEntity));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Request 200 is the customer-info form. The new smsTEXT is built from the current
			// smsserial before smsserial is overwritten from the cached reply, so the order of
			// these puts matters.
			case 200:
				try {
					if (data.hasExtra("data")) {
						mActioncacheJson = new JSONObject(
								data.getStringExtra("data"));
					}

					mJsonObject.put("Modify_flag", "1");
					mJsonObject.put("Modify_Content", data
							.getStringExtra("json"));
					mJsonObject.put("smsTEXT",
							mJsonObject.getString("smsserial") + " "
									+ data.getStringExtra("json"));
					mJsonObject.put("smsCode", mActioncacheJson.optString("retCode"));
					mJsonObject.put("smsserial", mActioncacheJson.optString("retserial"));
					mJsonObject.put("smsClass", mActioncacheJson.optString("retClass"));
					mJsonObject.put("vpage", mActioncacheJson.optString("vpage"));
					sendMessage(mJsonObject, "您看填的对不对?");
				} catch (JSONException e) {
				}
				break;
			// After a login attempt returns, the conversation restarts from a fresh template and
			// greeting, with history paging reset.
			case LOGIN_CALL_BACK:
				mChatAapter.removeAll();
				V_send_code = "0";
				initData();
				break;
			// Requests 400 and 500 read optional extras. A message text goes straight to the
			// adapter's service send, and a "data" string is handled as typed input.
			case 400:
				if (data.hasExtra("message")) {
					messageFromSelf(data.getStringExtra("message"));
				}
				break;
			case 500:
				if (data.hasExtra("data")) {
					onMessageSend(data.getStringExtra("data"));
				}
				break;

			}
		}
	}

	/**
	 * Hands the text to the adapter, which sends it to the service itself, without touching
	 * mJsonObject.
	 */
	private void messageFromSelf(String message) {
		mChatAapter.sendMsgToService(message);

	}

	/**
	 * 菜单弹窗
	 */
	PopupWindow popupWindow;
	/**
	 * Shared with showPopWindow: alpha is 0.8 while the menu is open and goes back to 1 on
	 * dismiss.
	 */
	WindowManager.LayoutParams windowLp;

	/**
	 * The soft keyboard is hidden before every click is handled. Menu rows line1 to line4 need a
	 * login and otherwise show the login prompt; line5 always opens.
	 */
	@Override
	public void onClick(View v) {
		mChatInputFragment.hideSoftBord();
		switch (v.getId()) {
		case R.id.line1:
			popupWindow.dismiss();
			if (!LoginServiceManeger.isLogined()) {
				login();
				return;
			}
			startActivity(new Intent(this, HistoryTitleListActivity.class));
			break;
		case R.id.line2:
			popupWindow.dismiss();
			if (!LoginServiceManeger.isLogined()) {
				login();
				return;
			}
			startActivity(new Intent(this, PersonSettingMainActivity.class));
			break;
		case R.id.line3:
			popupWindow.dismiss();
			if (!LoginServiceManeger.isLogined()) {
				login();
				return;
			}
			startActivity(new Intent(this, FeedBackContentActivity.class));
			break;
		case R.id.line4:
			popupWindow.dismiss();
			if (!LoginServiceManeger.isLogined()) {
				login();
				return;
			}
			Intent intent = new Intent(this, OrderListActivity.class);
			startActivity(intent);
			break;
		case R.id.line5:
			popupWindow.dismiss();
			startActivity(new Intent(this, ElseActivity.class));
			break;
		// line6 shows either login or logout. Not logged in, it opens LoginActivity directly;
		// logged in, it asks for confirmation before logging out.
		case R.id.line6:
			popupWindow.dismiss();
			// 未登录时跳转登录
			if (!LoginServiceManeger.isLogined()) {
				startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_CALL_BACK);
				return;
			}

			// 登出
			DoubleBtnFragmentDialog.showDefault(getSupportFragmentManager(),
					"您确定要登出吗?", "取消", "确定",
					new DoubleBtnFragmentDialog.OnDilaogClickListener() {

						@Override
						public void onDismiss(DialogFragment fragment) {

						}

						@Override
						public void onClick(DialogFragment fragment, View v) {
							// After logout the saved credentials are cleared, and the posted
							// ACTION_LOGIN lets onEventBackgroundThread log in again from whatever
							// is still stored, falling back to loginEmpty.
							LoginServiceManeger.instance().loginOutAccount();
							SharePreUtils.clearAcctorPaswd();
							EventBus.getDefault().post(new LoginEvent(LoginEvent.Event.ACTION_LOGIN));
						}
					});
			break;
		// Besides toggling the menu, this sets isDownAlert again, so the next onStart runs the
		// update check once more.
		case R.id.title_back:
			isDownAlert = true;
			showPopWindow();
			break;
		// The tag is the JSON stored by onEventMainThread(JSONObject); only type 2 opens the web
		// page, with the URL, activity name and current user id.
		case R.id.title_right2:
			if (v.getTag() != null) {
				try {
					JSONObject json = new JSONObject(v.getTag().toString());
					int type = json.optInt("type", 0);
					if (2 == type) {// 活动
						Intent activity = new Intent(this,
								CommonWebUIActivity.class);
						activity.putExtra(CommonWebUIActivity.URL,
								json.optString("url"));
						activity.putExtra("data",
								json.toString());
						activity.putExtra("CUSTOMERID",
								mUserId);
						activity.putExtra(CommonWebUIActivity.TITLE_NAME,
								json.optString("ACTIVITIES_NAME"));
						startActivity(activity);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			break;

		default:
			break;
		}

	}

	/**
	 * Posts the activity id. A reply with code 1 opens the lottery screen with the activity name,
	 * id and the full response; any other code shows the server's message as a toast.
	 */
	private void responseLottery(final JSONObject json) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ACTIVITIES_ID", json.optString("ACTIVITIES_ID"));
		HttpRestClient.doHttpINICHOUJIANG(requestParams,
				new JsonHttpResponseHandler(
						DoctorChatActivity.this) {

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (1 == response.optInt("code")) {
								Intent intent = new Intent(
										DoctorChatActivity.this,
										LotteryAcvity.class);
								intent.putExtra(
										"ACTIVITIES_NAME",
										json.optString("ACTIVITIES_NAME"));
								intent.putExtra("ACTIVITIES_ID",
										json.optString("ACTIVITIES_ID"));
								intent.putExtra("DATA", response.toString());
								startActivity(intent);
							} else {
								ToastUtil.showShort(DoctorChatActivity.this,
										response.optString("message"));
							}
						} catch (Exception e) {
						}

					}
				});

	}

	/**
	 * Started for request 100, so the chosen result comes back through onActivityResult case 100.
	 */
	private void onStartBoadyActivity(int sex, String code) {
		Intent intent = new Intent(this, HumanBodyActivity.class);
		intent.putExtra("sex", sex);
		intent.putExtra("code", code);
		startActivityForResult(intent, 100);
	}

	/**
	 * Receives the entities that onMessageSend posts on the service path. It sends them off the
	 * main thread with type 4, then refreshes the list on the UI thread so the new send state is
	 * shown.
	 */
	public void onEventBackgroundThread(MessageEntity mEntity) {
		MessageServiceManager.instance().sendMsg(mEntity, 4);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mChatAapter.notifyDataSetChanged();// 发送状态
			}
		});
	}

	/**
	 * Dispatches by event code, with the code values as they stand.
	 */
	public void onEventMainThread(MesgEvent event) {
		// An incoming message is appended and the list jumps to the end. Its sender becomes the
		// talk service id, so later input goes through the service path, and the stored offline
		// messages are then deleted.
		if (event.code == 9019) {
			mChatAapter.addData(event.msg);
			mListView.setSelection(mChatAapter.getCount());
			HApplication.getApplication().setMTalkServiceId(
					event.msg.getSenderId());
			deletMsg();
		} else if (event.code == 10004) {
			parseToRelist(event.what);
		} else if (event.code == 10009) {
			onEventMainThread(event.what.optJSONObject("server_params"));
		}

	}

	/**
	 * Rebuilds a reply's button list and queues it for display through onNewMesgHandler, which
	 * shows it one second later.
	 */
	private void parseToRelist(JSONObject jsonObject) {
		try {
			// retlist arrives as a JSON string; button type 3 is changed to 4 in the parsed copy
			// only.
			JSONObject json = new JSONObject(jsonObject.optString("retlist"));
			JSONArray btns = json.optJSONArray("btns");
			if (null != btns) {
				for (int i = 0; i < btns.length(); i++) {
					JSONObject jsonObject2 = btns.getJSONObject(i);
					if (jsonObject2.has("type")) {
						if (3 == jsonObject2.getInt("type")) {
							jsonObject2.put("type", 4);
						}// 转人工
					}
				}
			}
			// Written back as a string because the edits above changed the parsed copy, not the
			// original retlist text.
			jsonObject.put("retlist", json.toString());
			mJsonObject.put("smsTEXT", json);
			JSONObject jsonObject2 = new JSONObject(mJsonObject.toString());
			JSONArray array = new JSONArray();
			array.put(jsonObject2);
			array.put(jsonObject);
			// Setting redflag after the put still takes effect, because the array holds a
			// reference to jsonObject2, not a copy.
			jsonObject2.put("redflag", "1");
			onNewMesgHandler(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除离线消息
	 */
	public void deletMsg(String mTalk) {
		// Clears the app's unread store before asking the server to delete the offline messages.
		HApplication.getAppData().clearAll();
		RequestParams params = new RequestParams();
		params.put("Type", "deleteLixian");
		params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
		params.put("offid", String.valueOf(Integer.MAX_VALUE));
		// A null or empty target falls back to the current talk service id.
		if (HStringUtil.isEmpty(mTalk)) {
			params.put("sms_target_id", HApplication.getApplication()
					.getmTalkServiceId());
		} else {
			params.put("sms_target_id", mTalk);
		}
		KLog.d("执行删除离线消息");
		HttpRestClient.doHttpLOADEDOFFLINEMESSAGE(params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						KLog.d("离线消息删除返回");
						KLog.json(response.toString());
					}

				});
	}

	/**
	 * 删除离线消息
	 */
	public void deletMsg() {
		// Passes "", so the target is always the current talk service id.
		deletMsg("");
	}

	/**
	 * Sends the user's input on one of two paths. If a talk service id is set, the message goes
	 * through EventBus to onEventBackgroundThread(MessageEntity). Otherwise it goes to the
	 * automated service over HTTP.
	 */
	@Override
	public void onMessageSend(String json) {
		// Service path: the id is the current time in milliseconds, and the entity is shown before
		// it is posted, with state 2.
		if (!TextUtils.isEmpty(HApplication.getApplication()
				.getmTalkServiceId())) {
			// 人工处理
			MessageEntity msgEntity = new MessageEntity();
			msgEntity.setId(String.valueOf(System.currentTimeMillis()));
			msgEntity.setSenderId(LoginServiceManeger.instance().getLoginId());
			msgEntity.setReceiverId(HApplication.getApplication()
					.getmTalkServiceId());
			msgEntity.setType(4);
			msgEntity.setSendFlag(true);
			msgEntity.setContent(json);
			msgEntity.setSendState(2);
			msgEntity.setSERVICE_TYPE(HApplication.getApplication().mTalkServiceTY);
			msgEntity.setDate(TimeUtil.getCurrentTimeAsNumber());
			mChatAapter.onDataChange(msgEntity);
			mListView.setSelection(mChatAapter.getCount());
			EventBus.getDefault().post(msgEntity);

		} else {

			// Nothing is sent when both the input and the last serial are empty.
			if (!"".equals(json) || !"".equals(mRetserial)) {
				try {
					mJsonObject.put("Customerid", LoginServiceManeger.instance().getLoginId());
					// Empty input with a serial: the reply text depends on smsCode. Codes other
					// than the five listed leave smsTEXT unchanged and the content unset.
					if (json.length() == 0) {
						MessageEntity messageEntity = new MessageEntity();
						// initData always puts smsCode, so getString does not throw here unless
						// the template was replaced.
						String retCode = mJsonObject.getString("smsCode");
						if ("ZJBB001".equals(retCode)
								|| "ZJBB0012".equals(retCode)
								|| "ZJBB021".equals(retCode)
								|| "ZJBB011".equals(retCode)) {
							mJsonObject.put("smsTEXT", "我没有其他症状了");
							messageEntity.setContent("我没有其他症状了");
						} else if ("ZJBB002".equals(retCode)) {
							mJsonObject.put("smsTEXT", "这个问题我清楚了");
							messageEntity.setContent("这个问题我清楚了");
						}
						JSONObject jsonObject = new JSONObject(
								mJsonObject.toString());
						messageEntity.setSendState(2);
						messageEntity.setSenderId(mUserId);
						messageEntity.setReceiverId(mReciverId);
						messageEntity.setType(4);
						messageEntity.setSendFlag(true);
						// The sent copy carries the serial plus " 777", while the display snapshot
						// keeps the plain phrase.
						if (!"".equals(mRetserial)) {
							mJsonObject.put("smsTEXT", mRetserial + " 777");
						}
							JSONArray array = new JSONArray();
							array.put(jsonObject);
							array.put(mJsonObject);
							mListView
									.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							messageEntity.setContentJsonArray(array);
							messageEntity.setDate(TimeUtil
									.getCurrentTimeAsNumber());
							mChatAapter.onDataChange(messageEntity);
							mJsonObject.put("original_smstext",
									messageEntity.getContent());
							mJsonObject.put("Customerid",
									LoginServiceManeger.instance().getLoginId());
							HttpRestClient
									.doHttpVirtualDoctor(
											mJsonObject,
											new MJsonHttpResponseHandler(
													messageEntity));
					} else {
						// Non-empty input: the snapshot shows the raw text and the sent copy adds
						// the serial in front, for example mRetserial "S9" and json "cough" give
						// "S9 cough".
						mJsonObject.put("smsTEXT", json);
						JSONObject jsonObject = new JSONObject(
								mJsonObject.toString());
						mListView
								.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						if (!"".equals(mRetserial)) {
							mJsonObject.put("smsTEXT", mRetserial + " " + json);
						}
						JSONArray array = new JSONArray();
						array.put(jsonObject);
						array.put(mJsonObject);
						MessageEntity messageEntity = new MessageEntity();
						messageEntity.setSendState(2);
						messageEntity.setSenderId(mUserId);
						messageEntity.setReceiverId(mReciverId);
						messageEntity.setType(4);
						messageEntity.setSendFlag(true);
						messageEntity.setContentJsonArray(array);
						messageEntity.setContent(json);
						messageEntity.setDate(TimeUtil.getCurrentTimeAsNumber());
						mChatAapter.onDataChange(messageEntity);
						mJsonObject.put("original_smstext",
								messageEntity.getContent());
						HttpRestClient.doHttpVirtualDoctor(mJsonObject,
								new MJsonHttpResponseHandler(messageEntity));// 发送
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes the input mode flag from the input fragment to the adapter.
	 */
	@Override
	public void onSoftWord(boolean isSoft) {
		mChatAapter.isSoftword = isSoft;

	}

	/**
	 * Shows str as the user's turn. Element 0 is a frozen copy of json and element 1 is json
	 * itself, and original_smstext is added only after rendering.
	 */
	public void sendMessage(JSONObject json, String str) {
		try {
			mListView
					.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			// Serialising and parsing again gives an independent copy, so later puts on json do
			// not change this element.
			JSONObject jsonObject = new JSONObject(json.toString());
			JSONArray array = new JSONArray();
			array.put(jsonObject);
			array.put(json);
			MessageEntity messageEntity = new MessageEntity();
			messageEntity.setSendState(2);
			messageEntity.setSenderId(mUserId);
			messageEntity.setReceiverId(mReciverId);
			messageEntity.setType(4);
			messageEntity.setSendFlag(true);
			messageEntity.setContentJsonArray(array);
			messageEntity.setContent(str);
			messageEntity.setDate(TimeUtil.getCurrentTimeAsNumber());
			mChatAapter.onDataChange(messageEntity);
			json.put("original_smstext", str);
			HttpRestClient.doHttpVirtualDoctor(json,
					new MJsonHttpResponseHandler(messageEntity));
		} catch (JSONException e) {
		}
	}

	/**
	 * Handles each automated reply. It stamps the arrival time, caches the reply and, unless
	 * retflag is 3, copies the reply's ret* fields into the request under their sms* names.
	 */
	private void onMessageReceive(JSONObject json) {
		try {
			// 记录返回的时间
			long receiveTime = TimeUtil.getCurrentTimeAsNumber();
			json.put("receive_time", receiveTime);
			// Cached even when retflag is 3, so request 200 can still read it.
			mActioncacheJson = json;
			if (3 != json.optInt("retflag")) {

				// getString throws for any missing field, and the catch at the end then skips
				// every remaining step of this reply.
				mJsonObject.put("zjbb_jump", json.getString("zjbb_jump"));
				mJsonObject.put("smsfeature", json.getString("retfeature"));
				mJsonObject.put("smsClass", json.getString("retClass"));
				mJsonObject.put("smsCode", json.getString("retCode"));
				mJsonObject.put("vpage", json.getString("vpage"));
				// Stored so the next user text is sent with this serial in front.
				String retserial = json.getString("retserial");
				mRetserial = retserial;
				mJsonObject.put("smsserial", retserial);
				mJsonObject.put("redflag", json.getString("redflag"));
				mJsonObject.put("singlemultiple",
						json.getString("singlemultiple"));
				mJsonObject
						.put("Modify_Content", json.getString("modify_Content"));
				int manflag = json.getInt("manflag");
				int retsex = json.getInt("retsex");
				json.getString("redflag");
				// manflag 1 or 3 opens the body picker 2 s later, with the sex value as arg1 and
				// the "cont" field of retlist as the code.
				if (manflag == 1 || manflag == 3) {
					Message message = mHandler.obtainMessage();
					message.arg1 = retsex;
					String dynamicCode = new JSONObject(
							json.getString("retlist")).getString("cont");
					message.obj = dynamicCode;
					message.what = 1;
					mHandler.sendMessageDelayed(message, 2000);

				} else if (manflag == 100) {// 网页
					// In this case retlist holds the page URL itself, and functionname becomes the
					// page title.
					String web = json.getString("retlist");
					Intent intent = new Intent(this, CommonWebUIActivity.class);
					intent.putExtra(CommonWebUIActivity.URL, web);
					intent.putExtra(CommonWebUIActivity.TITLE_NAME,
							json.optString("functionname"));
					startActivity(intent);

				} else {
					// A non-empty greeting is shown instead of retlist; only when the greeting is
					// empty is a non-empty retlist parsed.
					if (!"".equals(json.getString("retgretting"))) {
						String retgretting = json.getString("retgretting");
						mJsonObject.put("smsTEXT", retgretting);
						mJsonObject.put("redflag", "0");
						JSONObject jsonObject = new JSONObject(
								mJsonObject.toString());
						JSONArray array = new JSONArray();
						array.put(jsonObject);
						array.put(json);
						onNewMesgHandler(array);

					} else if (!"".equals(json.getString("retlist"))) {
						parseToRelist(json);

					}
					// customer_info 1 schedules the info form after functionparm seconds, for
					// example functionparm 5 gives 5000 ms, and 2 s when the field is absent.
					if (1 == json.optInt("customer_info", -1)) {
						mRetserial = json.optString("retserial");
						Message msg = Message.obtain();
						msg.what = JUMP_CUSTOMERINFO;
						msg.obj = json.toString();
						long jumpTimer = json.optLong("functionparm",
								JUMP_TIMER);
						mHandler.sendMessageDelayed(msg, jumpTimer * 1000);
					}
				}
			}
		} catch (final JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Created on the thread that builds the activity, so every delayed step runs on that thread.
	 * Steps 1 and 2 are skipped once the activity is finishing.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens the body picker with arg1 as sex and obj as the code.
			case 1:
				if (!isFinishing()) {
					onStartBoadyActivity(msg.arg1, (String) msg.obj);

				}
				break;
			// Shows a bot turn whose content is the array built by onNewMesgHandler.
			case 2:
				if (!isFinishing()) {
					MessageEntity messageEntity = new MessageEntity();
					messageEntity.setSendState(1);
					messageEntity.setSenderId(mReciverId);
					messageEntity.setReceiverId(mUserId);
					messageEntity.setType(4);
					messageEntity.setSendFlag(false);
					messageEntity.setContentJsonArray((JSONArray) msg.obj);
					messageEntity.setDate(TimeUtil.getCurrentTimeAsNumber());
					mChatAapter.onDataChange(messageEntity);
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
				break;
			// Shows an entity that is already built, such as the greeting from initData; it has no
			// finishing check.
			case 3:
				mChatAapter.onDataChange((MessageEntity) msg.obj);
				break;
			// Opens the info form for request 200 with the edit content and title taken from the
			// reply JSON.
			case JUMP_CUSTOMERINFO:
				try {
					Intent intentInfo = new Intent(DoctorChatActivity.this,
							DoctorChatMyinformation.class);
					JSONObject object = new JSONObject(msg.obj.toString());
					intentInfo.putExtra("modify_Content",
							object.optString("modify_Content"));
					intentInfo.putExtra("titleName",
							object.optString("ltalkname"));
					startActivityForResult(intentInfo, 200);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
		}

	};

	/**
	 * Appends the live request object, so each bot array is [snapshot, reply, mJsonObject], and
	 * shows it after 1 s.
	 */
	private void onNewMesgHandler(JSONArray jsonArray) {
		jsonArray.put(mJsonObject);
		Message message = mHandler.obtainMessage();
		message.obj = jsonArray;
		message.what = 2;
		mHandler.sendMessageDelayed(message, 1000);
	}

	/**
	 * 初始窗口
	 */
	private void initView() {
		// initTitle must come first because it provides the title buttons. The adapter is wired to
		// the list and the input fragment before initData queues the greeting.
		initTitle();
		titleLeftBtn.setOnClickListener(this);
		titleLeftBtn.setText("菜单");
		titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.im_more, 0, 0, 0);
		titleRightBtn2.setOnClickListener(this);
		titleRightBtn2.setVisibility(View.GONE);
		setTitle("多美小壹");
		mChatInputFragment = (ChatInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.input_control);
		mRefreshLayout = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		mListView = mRefreshLayout.getRefreshableView();

		mChatAapter = new DoctorNewChatAdapter(this);
		mListView.setAdapter(mChatAapter);
		mChatAapter.setListView(mListView);
		mChatInputFragment.setAdapter(mChatAapter);// 设置数据
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mRefreshLayout
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						onLoadHistoryMesgs();

					}

				});

		// The greeting is posted as handler message 3 rather than added directly, so it appears
		// after onCreate returns.
		initData();
		HttpRestClient.getDeviceId(getApplicationContext());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.talk_layout);
		mChatInputFragment.setTalkLayout(layout);// 设置语音动画
	}

	/**
	 * Loads one page of older messages, starting from the V_send_code cursor.
	 */
	private void onLoadHistoryMesgs() {
		RequestParams params = new RequestParams();
		params.put("terminalId", SystemUtils.getIMEI(this));
		params.put("customerId", mUserId);
		// "0" requests the newest page; after each page, the first element's vSendCode becomes the
		// cursor for the next pull.
		params.put("V_send_code", V_send_code);
		params.put("key", HttpRestClient.mKey);

		HttpRestClient.doHttpMESGHISTORY(params,
				new JsonHttpResponseHandler() {
					// onFinish runs on success and failure alike, so the refresh spinner always
					// stops.
					@Override
					public void onFinish() {
						super.onFinish();
						mRefreshLayout.onRefreshComplete();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (1 == response.optInt("code")) {
							mListView.getChildAt(0);
							JSONArray arrays = response
									.optJSONObject("result").optJSONArray(
											"c_main30");
							// An empty or missing array keeps the old cursor and shows the "no
							// more content" toast.
							if (arrays != null && arrays.length() > 0) {
								V_send_code = arrays.optJSONObject(0)
										.optString("vSendCode");
							}
							List<MessageEntity> mList = getMessageEntities(arrays);
							if (!isFinishing()) {
								if (mList.size() != 0) {
									// Normal transcript mode plus selecting the new item count
									// keeps the earlier top message in view, instead of jumping to
									// the bottom.
									mListView
											.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
									mChatAapter.onPullDataChange(mList);
									mListView.setSelection(mList
											.size());
								} else {
									ToastUtil.showShort(
											getApplicationContext(), "没有更多内容");
								}
							}

						}
					}
				});
	}

	/**
	 * Turns history rows into entities, skipping any whose offline_id the adapter already holds. A
	 * row that fails to parse is logged and skipped.
	 */
	@NonNull
	private List<MessageEntity> getMessageEntities(JSONArray arrays) {
		List<MessageEntity> mList = new ArrayList<MessageEntity>();
		for (int j = 0; arrays != null && j < arrays.length(); j++) {
			try {
				TyJsonObject jsonResult = new TyJsonObject(arrays.optString(j));
				String mesgId = jsonResult.optString("offline_id");
				// Rows with a non-empty cardtype keep retlist as plain content and get no sender
				// or receiver.
				if (!mChatAapter.doEquestoId(mesgId)) {
					MessageEntity messageEntity = new MessageEntity();
					messageEntity.setId(mesgId);
					if (!HStringUtil.isEmpty(jsonResult.optString("cardtype"))) {// 卡片判断,卡片类型优先处理
						messageEntity.setContent(jsonResult.optString("retlist"));
					} else if (1 == jsonResult.optInt("VALID_FLAG")) {
						messageEntity.setSenderId(mUserId);
						messageEntity
								.setReceiverId(mReciverId);
						messageEntity.setContent(jsonResult.optString("retlist"));
					} else {
						// Bot replies are rebuilt the same way parseToRelist does, including the
						// change of button type 3 to 4.
						TyJsonObject json = new TyJsonObject(
								jsonResult.optString("retlist"));
						JSONArray btns = json.optJSONArray("btns");
						if (null != btns) {
							for (int i = 0; i < btns.length(); i++) {
								JSONObject jsonObject2 = btns.getJSONObject(i);
								if (jsonObject2.has("type")) {
									if (3 == jsonObject2.getInt("type")) {
										jsonObject2
												.put("type", 4);
									}// 转人工
								}
							}
						}
						jsonResult.put("retlist", json.toString());
						// This mutates the shared template's smsTEXT, so history loading also
						// changes the next request.
						mJsonObject.put("smsTEXT", json);
						JSONObject jsonObject2 = new JSONObject(
								mJsonObject.toString());
						JSONArray array = new JSONArray();
						array.put(jsonObject2);
						array.put(jsonResult);
						jsonObject2.put("redflag", "1");
						// Appends the live template by reference, giving the same three-element
						// shape as onNewMesgHandler.
						array.put(mJsonObject);
						messageEntity
								.setSenderId(mReciverId);
						messageEntity
								.setReceiverId(mUserId);
						messageEntity.setContentJsonArray(array);
					}
					// sendFlag is true only for rows with VALID_FLAG 1. The date is PARA_NOTE_TIME
					// parsed as a decimal long.
					messageEntity.setCARDTYPE(jsonResult.optString("cardtype"));
					messageEntity
							.setSendState(1);
					messageEntity
							.setType(4);
					messageEntity.setSendFlag(1 == jsonResult
							.optInt("VALID_FLAG"));
					messageEntity.setDate(Long.valueOf(jsonResult
							.optString("PARA_NOTE_TIME")));
					mList.add(messageEntity);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mList;
	}

	/**
	 * History paging cursor. It is reset to "0" on user change and on login return.
	 */
	private String V_send_code = "0";

	/**
	 * 初始化会话
	 */
	private void initData() {
		try {
			// A new object replaces the old template, so copies taken earlier keep the old values.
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

		// The greeting comes from the automated party to the user, with id "-1", and is shown
		// through handler message 3.
		MessageEntity messageEntity = new MessageEntity();
		messageEntity.setSendState(1);
		messageEntity.setSenderId(mReciverId);
		messageEntity.setReceiverId(mUserId);
		messageEntity.setType(4);
		messageEntity.setSendFlag(false);
		messageEntity.setContent(getFirstWord());
		messageEntity.setId("-1");
		messageEntity.setDate(TimeUtil.getCurrentTimeAsNumber());

		Message msg = mHandler.obtainMessage();
		msg.obj = messageEntity;
		msg.what = 3;
		mHandler.sendMessage(msg);

	}

	/**
	 * Picks one of ten texts.
	 */
	private String getFirstWord() {
		String str = "";
		// nextInt(10) returns 0 to 9. Values 1 to 9 pick cases 1 to 9 and 0 goes to the default,
		// so each text has a one-in-ten chance.
		int i = new Random().nextInt(10);
		switch (i) {
		case 1:
			str = "您好，我是多美小壹，您的健康助理，有身体不适可以问我，我还能帮您做很多事，像挂号、送药、陪诊、整形、美容等";
			break;
		case 2:
			str = "您好，多美小壹在此迎候，身体不舒服可以问我，还可以帮您挂号、送药、陪诊、整形、美容等";
			break;
		case 3:
			str = "你好，我是多美小壹，您的私人健康助理，我目前为您提供咨询、挂号、送药、陪诊、整形、美容等服务";
			break;
		case 4:
			str = "见到您很高兴，小壹现在可为您提供不适咨询、挂号、送药、陪诊、整形、美容等服务";
			break;
		case 5:
			str = "欢迎您光临，我是多美小壹，从今天开始，我就是您的私人健康助理，可以帮您打点如下事项：身体不适咨询、挂号、送药、陪诊、整形、美容等";
			break;
		case 6:
			str = "您好！我是多美小壹，您的私人健康助理，您有健康方面的事情尽管交给我来办，现在可以帮您办理的事项如下：症状咨询、疾病咨询、挂号、送药、陪诊、整形、美容等等";
			break;
		case 7:
			str = "您好！助理多美小壹在此听候，有事情尽管交给我来办，现可以帮您办的事有：症状疾病咨询、挂号、送药、陪诊、整形、美容等等";
			break;
		case 8:
			str = "Hi，我是多美小壹，您的私人助理，有事尽管交给我办，例如：症状咨询、疾病咨询、挂号、送药、陪诊、整形、美容等，千万别客气哦~！";
			break;
		case 9:
			str = "Hi，小壹在此，有事尽管交我办，现在可以为您提供症状、疾病咨询、挂号、送药、陪诊、整形、美容等，一定别客气哦~";
			break;
		default:
			str = "哇，你终于来了，小壹都想你了，是不是身体哪不舒服了？";
			break;
		}
		return str;
	}

	/**
	 * Toggles the menu: a second press dismisses it, and the dismiss listener restores the icon
	 * and the window alpha.
	 */
	private void showPopWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.im_more, 0, 0, 0);
		} else {
			titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.im_more_press, 0, 0, 0);
			// The popup and its row listeners are created once and reused on later opens.
			if (popupWindow == null) {
				popView = getLayoutInflater().inflate(
						R.layout.mian_actionbar_view_layout, null);
				popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setAnimationStyle(R.style.poPPreview);
				popView.findViewById(R.id.line1).setOnClickListener(this);
				popView.findViewById(R.id.line2).setOnClickListener(this);
				popView.findViewById(R.id.line3).setOnClickListener(this);
				popView.findViewById(R.id.line4).setOnClickListener(this);
				popView.findViewById(R.id.line5).setOnClickListener(this);
				popView.findViewById(R.id.line6).setOnClickListener(this);
			} else {
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setAnimationStyle(R.style.poPPreview);
			}
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.im_more, 0, 0, 0);
					windowLp.alpha = 1f;
					getWindow().setAttributes(windowLp);
				}
			});
			// Dims the screen to 0.8 while the menu is open.
			windowLp.alpha = 0.8f;
			getWindow().setAttributes(windowLp);
			// Row line6 shows the login label when logged out and the logout label when logged in.
			if (LoginServiceManeger.isLogined()) {
				popView.findViewById(R.id.line6)
						.findViewById(R.id.login_text).setVisibility(View.GONE);
				popView.findViewById(R.id.line6)
						.findViewById(R.id.login_out).setVisibility(View.VISIBLE);
			} else {
				popView.findViewById(R.id.line6)
						.findViewById(R.id.login_text).setVisibility(View.VISIBLE);
				popView.findViewById(R.id.line6)
						.findViewById(R.id.login_out).setVisibility(View.GONE);
			}
			// All rows start hidden and become visible 380 ms after the menu opens.
			popView.findViewById(R.id.line1).setVisibility(View.INVISIBLE);
			popView.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
			popView.findViewById(R.id.line3).setVisibility(View.INVISIBLE);
			popView.findViewById(R.id.line4).setVisibility(View.INVISIBLE);
			popView.findViewById(R.id.line5).setVisibility(View.INVISIBLE);
			popView.findViewById(R.id.line6).setVisibility(View.INVISIBLE);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					popView.findViewById(R.id.line1).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.line2).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.line3).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.line4).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.line5).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.line6).setVisibility(
							View.VISIBLE);
				}
			}, 380);

			popupWindow.showAsDropDown(findViewById(R.id.title_root));
		}
	}

	/**
	 * Controls the title-bar activity button from pushed JSON.
	 */
	public void onEventMainThread(JSONObject json) {

		// The tag is always updated, even when the button is hidden, and onClick reads it.
		titleRightBtn2.setTag(json.toString());
		// A missing type counts as 0 and hides the button; types other than 0 and 2 leave its
		// visibility as it was.
		switch (json.optInt("type", 0)) {
		case 0:
			titleRightBtn2.setVisibility(View.GONE);
			break;
		case 2:
			titleRightBtn2.setText(json.optString("ACTIVITIES_NAME"));
			titleRightBtn2.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * Appends unread messages, asks the server to delete the offline copies for the first
	 * message's sender, then clears the store.
	 */
	public void onEventMainThread(AppData appdata) {
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		List<MessageEntity> entities = HApplication.getAppData().messageNoRead;
		if (entities.size() > 0) {
			mChatAapter.addAll(HApplication.getAppData().messageNoRead);
			deletMsg(entities.get(0).getSenderId());
			HApplication.getAppData().clearAll();
		}
	}

	/**
	 * Forces the list to scroll to the bottom for each event kind.
	 */
	public void onEventMainThread(MessagesEvent event) {
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		switch (event.getEvent()) {
		case SERVICE_TO_AUTO_CONTENT: {// 跳转人工自动发送
			try {
				// phonetype "555" is present only for this one send and cleared straight after;
				// the pending auto content and the offline messages are then removed.
				mJsonObject.put("phonetype", "555");
				onMessageSend(event.getString());
				mJsonObject.put("phonetype", "");
				HApplication.getAppData().clearToAutoContent();
				deletMsg();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
			break;

		// Shows a pushed message and clears the same pending state; a null message changes
		// nothing.
		case RECEIVE_PUSH_SHOP_MESG:// 接收推送消息
			if (event.getMsg() != null) {
				mChatAapter.addData(event.getMsg());
				HApplication.getAppData().clearToAutoContent();
				deletMsg();
			}
			break;
		}

	}

	/**
	 * Code 119 forwards each element of the "result" array to the service when the response code
	 * is 1.
	 */
	public void onEventMainThread(MyEvent event) {
		if (event.code == 119) {
			try {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				JSONObject response = new JSONObject(event.what);
				JSONArray jsonArray = new JSONArray(response.optString("result"));

				if (1 == response.optInt("code")) {
					if (jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							String str = jsonArray.get(i).toString();
							mChatAapter.sendMsgToService(str);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (event.code == 0) {
			// Retries login, but initLogin posts ACTION_LOGIN only if no automatic login was
			// posted yet, and otherwise uses loginEmpty only when the state is NONE.
			KLog.d("======登陆失败");
			// 登陆可能性掉了线，再试一次登陆
			initLogin();
		}
	}

	/**
	 * Merges messages that arrived while the screen was stopped and unregistered from EventBus.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// 合并未读消息
		AppData mAppData = HApplication.getAppData();
		// Unread messages are appended and the store is cleared, so they are added only once.
		if (0 != mAppData.getNoReadMesgSize()) {
			mChatAapter.addAll(mAppData.messageNoRead);
			mAppData.clearAll();
		}

		// Pending auto content is sent with phonetype "555", like SERVICE_TO_AUTO_CONTENT, then
		// cleared.
		if (!HStringUtil.isEmpty(mAppData.getToAutoContent())) {
			String contenet = mAppData.getToAutoContent();
			try {
				mJsonObject.put("phonetype", "555");
				onMessageSend(contenet);
				mJsonObject.put("phonetype", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HApplication.getAppData().clearToAutoContent();// 人工自动发送为空

		}
	}

	/**
	 * 返回桌面
	 */
	@Override
	public void onBackPressed() {
		// Opens the home screen instead of finishing, so this activity and its conversation stay
		// alive.
		Intent home = new Intent();
		home.setAction(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
	}

	/**
	 * One handler per request, holding the entity whose send state it updates.
	 */
	class MJsonHttpResponseHandler extends JsonHttpResponseHandler {
		final MessageEntity mEntity;

		public MJsonHttpResponseHandler(MessageEntity entity) {
			mEntity = entity;

		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// retflag is stored as the talk service type and redflag as the talk service id.
			HApplication.getApplication().mTalkServiceTY = response
					.optString("retflag");
			HApplication.getApplication().setMTalkServiceId(
					response.optString("redflag"));
			// A non-empty id switches later input to the service path and starts CoreService's
			// timeout with the login's INTERVAL_TIME.
			if (!HStringUtil.isEmpty(HApplication.getApplication()
					.getmTalkServiceId())) {
				// 针对转移人工开启倒计时
				CoreService.actionTalkTimeOut(DoctorChatActivity.this,
						LoginServiceManeger.instance().getLoginEntity().INTERVAL_TIME);
			}
			// Marked as sent before the status check, so it changes from 2 to 1 even when the
			// reply is not processed.
			mEntity.setSendState(1);
			if (!isFinishing()) {
				if (statusCode == 200) {
					if (response != null) {
						onMessageReceive(response);
					}
				}
			}

		}

		/**
		 * Empty on purpose.
		 */
		@Override
		public void onFinish() {

		}

		/**
		 * Scrolls to the last item when the request starts.
		 */
		@Override
		public void onStart() {
			super.onStart();
			mListView.setSelection(mChatAapter.getCount());
		}

	}

	/**
	 * Asks the user to log in. Confirming opens LoginActivity with LOGIN_CALL_BACK, so the
	 * conversation resets when it returns.
	 */
	public void login() {
		DoubleBtnFragmentDialog.showDefault(getSupportFragmentManager(),
				"请登录后使用该功能", "取消", "登录", new DoubleBtnFragmentDialog.OnDilaogClickListener() {

					@Override
					public void onDismiss(DialogFragment fragment) {
					}

					@Override
					public void onClick(DialogFragment fragment, View v) {
						startActivityForResult(new Intent(
								DoctorChatActivity.this, LoginActivity.class),
								LOGIN_CALL_BACK);
					}
				});
	}
}
