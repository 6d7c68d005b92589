/*
 * Routes incoming socket messages by code to chat, AI-handover and order handlers, which store
 * them in application data and post EventBus events. sendMsg works the other way: it turns a
 * MessageEntity into a socket request with code 9018, or starts a login when the socket is closed.
 * After login, loadOffLineMsg fetches offline messages over HTTP, saves them and posts the app
 * data. It then deletes them on the server through deletMsg and asks LoginServiceManeger for
 * weather info. Order messages, live or offline, are rebuilt into a card JSON with a single form
 * button.
 */
package com.example.doctorchat.socket;

import com.example.doctorchat.entity.MesgEvent;
import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.event.MessagesEvent;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.LogUtil;
import com.example.doctorchat.utils.RingPlayer;
import com.example.doctorchat.utils.ToastUtil;
import com.socks.library.KLog;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 消息处理中心
 * --处理服务发来的消息
 * */
public class MessageServiceManager extends IMManager {

	public static final String KEY_CODE = "server_code";
	public static final String KEY_PARAME = "server_parame";

	private static MessageServiceManager inst = new MessageServiceManager();

	public static MessageServiceManager instance() {
		return inst;
	}

	SocketManager mSocketManager;

	public MessageServiceManager() {
		mSocketManager =SocketManager.init();
	}

	@Override
	public void reset() {

	}

	@Override
	public void doOnStart() {

	}
	
	/**
	 * Codes 9017, 9019 and 10004 are handled; any other code is ignored. A 9019 chat message joins
	 * the unread list before its MesgEvent is posted, and then a sound plays.
	 */
	public void receiverMsg(JSONObject jo, int code) {
		switch (code) {
		case 9017:// 服务到AI
			serviceChangeAutoDoctor(jo);
			break;

		case 9019:// 医生聊天
			MessageEntity en = MessageEntity.parseImMesgToEntity(jo);
			onUpdateMesgCllection(en);
			MesgEvent mesgEvent = new MesgEvent(en,code);
			EventBus.getDefault().post(mesgEvent);
			RingPlayer.playPressSound(ctx);
			break;

		case 10004:// 订单类型
			orderReciviMsg(jo,code);
			break;
		}
	}

	private String TAG = this.getClass().toString();

	/**
	 * isGroupMessage is always false and duration always 0, so they go out as 0 and "0". When the
	 * connection is open, the send result sets sendState to 1 or 0. When it is closed, a login is
	 * started, the message is not sent, and sendState is left unchanged.
	 */
	public void sendMsg(MessageEntity entity, int msgtype) {
		try {
			JSONObject params = new JSONObject();
			int duration = 0;
			String mesgId = entity.getId();
			String tagertId = entity.getReceiverId();
			String customerId = entity.getSenderId();
			boolean isGroupMessage = false;
			String content = entity.getContent();
			params.put("serverId", mesgId);
	        params.put("sms_req_content", content);
	        params.put("customerId", customerId);
	        params.put("isGroupMessage", !isGroupMessage ? 0 : 1);
	        params.put("timeStamp", String.valueOf(System.currentTimeMillis()));
	        params.put("sms_target_id", tagertId);
	        params.put("type", msgtype);
	        params.put("duration", String.valueOf(duration));
	        params.put("ValidFlag", 1);
	        params.put("SERVICE_TYPE", entity.getSERVICE_TYPE());
        if(SocketManager.mNbc.isOpen()){
        	entity.setSendState(SocketManager.sendSocketParams(params, 9018) ? 1 : 0);
        }else{
        	CoreService.login(ctx);
        	KLog.d("断开,就去登陆");
        }
		} catch (JSONException e) {
			LogUtil.d(TAG, "=========消息解析失败,未发送");
		}

	}

	/**
	 * Adds the entity to the shared unread list held by the application data.
	 */
	private void onUpdateMesgCllection(MessageEntity entity) {
		HApplication.getAppData().messageNoRead.add(entity);
	}

	// ************************************离线消息

	/**
	 * 获取离线消息
	 */
	public void loadOffLineMsg() {
			KLog.d("======加载离线消息");
			RequestParams params = new RequestParams();
			params.put("Type", "queryLixianxiaoxi");
			params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
			params.put("serverid", "");
			HttpRestClient.doHttpLOADEDOFFLINEMESSAGE(params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							KLog.d("======离线消息加载成功");
							KLog.json(response.toString());
							// A missing code reads as -1, so it shows the message field as a
							// toast, like any code other than 1.
							if (response.optInt("code", -1) == 1) {
								// Offline messages are saved only when result is non-empty. Every
								// code-1 reply still posts the app data, runs deletion and
								// requests weather info.
								if (response.optJSONArray("result").length() != 0) {
									HApplication
											.getAppData()
											.saveOffMsg(
													MessageEntity
															.parseOnOffline(response
																	.optJSONArray("result")));
								}
								EventBus.getDefault().post(
										HApplication.getAppData());
								deletMsg();// 执行删除离线消息
								LoginServiceManeger.instance()
										.responWeatherInfo();
							} else {
								ToastUtil.showShort(response
										.optString("message"));
							}
						}
					});
	}

	/**
	 * Sends one deleteLixian request per id from getLeaveMsg, each with offid set to
	 * Integer.MAX_VALUE as a string. The requests are not chained and each response is only
	 * logged. An empty list sends nothing.
	 */
	public void deletMsg() {
		// 执行删除离线消息
		List<String> ids = HApplication.getAppData().getLeaveMsg();
		for (int i = 0; i < ids.size(); i++) {
			RequestParams rpp = new RequestParams();
			rpp.put("Type", "deleteLixian");
			rpp.put("CUSTOMER_ID", LoginServiceManeger.instance()
					.getLoginId());
			rpp.put("offid", String.valueOf(Integer.MAX_VALUE));
			rpp.put("sms_target_id", ids.get(i));
			KLog.d("执行第一次删除离线消息i, 对方id==" + ids.get(i));
			HttpRestClient.doHttpLOADEDOFFLINEMESSAGE(rpp,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							super.onSuccess(statusCode, response);
							KLog.d("第一次离线消息删除返回");
							KLog.json(response.toString());
						}
					});
		}
	}

	/**
	 * Turns a live order push into a card message: customer id from Customerid, order id from the
	 * top level, and registration fields from server_params, each passed through stringFormat. If
	 * building the JSON throws, no event is posted.
	 */
	public void orderReciviMsg(JSONObject j,int code) {
		RingPlayer.playPressSound(ctx); //声音播放
		// TODO 整理数据结构
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("VALID_FLAG", "2");
			jsonObject.put("Customerid", j.optString("Customerid"));
			jsonObject.put("vSendCode", "");
			jsonObject.put("PARA_NOTE_TIME", "");
			jsonObject.put("offline_id", "");

			// btns holds a single button of type 3 with identifier detailForm, which carries the
			// order and registration details.
			JSONArray array = new JSONArray();
			JSONObject button = new JSONObject();
			JSONObject server_params = j.optJSONObject("server_params");
			button.put("identifier", "detailForm");
			button.put("cont", "去填写");
			button.put("type", "3");
			button.put("ORDER_ID", j.optString("ORDER_ID"));
			button.put("REGISTER_NAME",
					HStringUtil.stringFormat(server_params.optString("REGISTER_NAME")));
			button.put("REGISTER_AGE",
					HStringUtil.stringFormat(server_params.optString("REGISTER_AGE")));
			button.put("REGISTER_PHONE",
					HStringUtil.stringFormat(server_params
							.optString("REGISTER_PHONE")));
			button.put("REGISTER_NUMBER",
					HStringUtil.stringFormat(server_params
							.optString("REGISTER_NUMBER")));
			button.put("REGISTER_SEX",
					HStringUtil.stringFormat(server_params.optString("REGISTER_SEX")));
			array.put(button);
			JSONObject retlist = new JSONObject();
			retlist.put("cont", "我需要您的个人信息来帮助您挂号");
			retlist.put("btns", array);
			retlist.put("btn_align", 0);
			retlist.put("btn_type", 0);

			jsonObject.put("retlist", retlist);
			jsonObject.put("retJBTZGN", "");
			jsonObject.put("ltalkname", "");
			jsonObject.put("manflag", "");
			jsonObject.put("retDiseaseName", "");
			jsonObject.put("retCode", "");
			jsonObject.put("retserial", "");
			jsonObject.put("vpage", "");
			jsonObject.put("modify_Content", "");
			jsonObject.put("retClass", "");
			jsonObject.put("zjbb_jump", "");
			jsonObject.put("customer_info", "");

			MesgEvent mesgEvent = new MesgEvent(jsonObject, code);
			EventBus.getDefault().post(mesgEvent);
		} catch (JSONException e) {
		}
	}
	/**
	 * Builds the same card as orderReciviMsg from an offline record, which uses customerId and a
	 * content object in place of Customerid and server_params. The event is always tagged 10004.
	 */
	public void offLineMsgPushOrder(JSONObject j) {
		RingPlayer.playPressSound(ctx); //声音播放
		// TODO 整理数据结构
		JSONObject jsonObject ;
		try {
			jsonObject = new JSONObject();

			jsonObject.put("VALID_FLAG", "2");
			jsonObject.put("Customerid", j.optString("customerId"));
			jsonObject.put("vSendCode", "");
			jsonObject.put("PARA_NOTE_TIME", "");
			jsonObject.put("offline_id", "");

			JSONArray array = new JSONArray();
			JSONObject button = new JSONObject();
			JSONObject content = j.optJSONObject("content");
			button.put("identifier", "detailForm");
			button.put("cont", "去填写");
			button.put("type", "3");
			button.put("ORDER_ID", j.optString("ORDER_ID"));
			button.put("REGISTER_NAME",
					HStringUtil.stringFormat(content
							.optString("REGISTER_NAME")));
			button.put("REGISTER_AGE",
					HStringUtil.stringFormat(content
							.optString("REGISTER_AGE")));
			button.put("REGISTER_PHONE",
					HStringUtil.stringFormat(content
							.optString("REGISTER_PHONE")));
			button.put("REGISTER_NUMBER",
					HStringUtil.stringFormat(content
							.optString("REGISTER_NUMBER")));
			button.put("REGISTER_SEX",
					HStringUtil.stringFormat(content
							.optString("REGISTER_SEX")));
			array.put(button);
			JSONObject retlist = new JSONObject();
			retlist.put("cont", "我需要您的个人信息来帮助您挂号");
			retlist.put("btns", array);
			retlist.put("btn_align", 0);
			retlist.put("btn_type", 0);

			jsonObject.put("retlist", retlist);
			jsonObject.put("retJBTZGN", "");
			jsonObject.put("ltalkname", "");
			jsonObject.put("manflag", "");
			jsonObject.put("retDiseaseName", "");
			jsonObject.put("retCode", "");
			jsonObject.put("retserial", "");
			jsonObject.put("vpage", "");
			jsonObject.put("modify_Content", "");
			jsonObject.put("retClass", "");
			jsonObject.put("zjbb_jump", "");
			jsonObject.put("customer_info", "");

			// 订单类型
			MesgEvent mesgEvent = new MesgEvent(jsonObject, 10004);
			EventBus.getDefault().post(mesgEvent);

		} catch (JSONException e) {
		}

	}

	/**
	 * Saves the payload to app data first, then posts its sms_req_content as a
	 * SERVICE_TO_AUTO_CONTENT event.
	 */
	private void serviceChangeAutoDoctor(JSONObject jsonObject) {
		HApplication.getAppData().saveToAutoContent(jsonObject);
		MessagesEvent mMessagesEvent = new MessagesEvent(
				jsonObject.optString("sms_req_content"),MessagesEvent.Event.SERVICE_TO_AUTO_CONTENT);
		EventBus.getDefault().post(mMessagesEvent);
	}

}
