/*
 * Handles order socket pushes. Each of codes 10021, 10023 and 10025 resets the talk timeout from
 * the timeout in server_params, then turns server_params into a MessageEntity with card type 22,
 * 23 or 24 respectively. The entity joins the shared unread list and is posted as a
 * RECEIVE_PUSH_SHOP_MESG event. Other codes are ignored.
 */
package com.example.doctorchat.socket;

import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.event.MessagesEvent;
import com.example.doctorchat.utils.TyJsonObject;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 订单Manager
 * */
public class OrderServiceManager extends IMManager {

	/**
	 * Eager singleton returned by instance().
	 */
	private static OrderServiceManager inst = new OrderServiceManager();

	public static OrderServiceManager instance() {
		return inst;
	}

	SocketManager mSocketManager;

	public OrderServiceManager() {
		mSocketManager = SocketManager.init();
	}

	@Override
	public void reset() {

	}

	@Override
	public void doOnStart() {

	}

	public void onReceiverCode(JSONObject jo, int code) {
		switch (code) {
		case 10021:// 生成出订单
			JSONObject json = jo.optJSONObject("server_params");
			// 获取服务器通讯时间设置
			CoreService.actionTalkTimeOut(ctx, json.optString("timeout"));
			parseToMessage(jo,code,22);
			break;
		case 10023:// 更新订单状态
			json = jo.optJSONObject("server_params");
			CoreService.actionTalkTimeOut(ctx, json.optString("timeout"));
			parseToMessage(jo,code,23);
			break;
		case 10025:// 取消订单
			json = jo.optJSONObject("server_params");
			CoreService.actionTalkTimeOut(ctx, json.optString("timeout"));
			 parseToMessage(jo,code,24);
			break;
			
		}
	}

	/**
	 * server_params is read again as a string and parsed into a TyJsonObject, and its serialized
	 * form becomes the content. The message id comes from the top-level serverId, and the socket
	 * code is kept as the layout. A parse failure is printed, and nothing is stored or posted.
	 */
	private void parseToMessage(JSONObject jo,int code ,int cardType) {
		try {
			TyJsonObject jsonObject = new TyJsonObject(jo
					.optString("server_params"));
            MessageEntity entity = new MessageEntity();
            entity.setId(jo.optString("serverId"));
            entity.setSendFlag(false);
            entity.setSenderId(jsonObject.optString("customerId"));
            entity.setSERVICE_TYPE(jsonObject.optString("SERVICE_TYPE"));
            entity.setMESSAGE_ORDER_LAYOUT(code); 
            entity.setCARDTYPE(cardType+"");
            entity.setContent(jsonObject.toString());
			HApplication.getAppData().messageNoRead.add(entity);
			MessagesEvent mEvent = new MessagesEvent(entity, MessagesEvent.Event.RECEIVE_PUSH_SHOP_MESG);
			EventBus.getDefault().post(mEvent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
