/*
 * Holds one chat message for the adapter, the local store and the network parsers.
 * parseImMesgToEntity maps one 9019 frame to a received message, and parseOnOffline applies it to
 * each object in an offline batch. The adapter picks the bubble text from content,
 * contentJsonArray and CARDTYPE, and uses sendFlag and sendState for the layout and status icons.
 */
package com.example.doctorchat.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条聊天消息 (虚拟医生、客服、推送卡片)
 */
public class MessageEntity {

	/** 数据库行号 (ChatUserHelper 存入后设置), 0 表示未存 */
	private long rowId;
	private String id;
	private String senderId;
	private String receiverId;
	private String content;
	/**
	 * For robot replies, the adapter reads smsTEXT and redflag from the first element to get the
	 * text and buttons.
	 */
	private JSONArray contentJsonArray;
	/**
	 * Milliseconds; null makes the adapter hide the time header for this row.
	 */
	private Long date;
	/** 本用户发出 */
	private boolean sendFlag;
	/** 2 发送中, 1 已发送, 0 失败 */
	private int sendState;
	private int type;
	private String SERVICE_TYPE;
	/** 卡片类型 CardType 22..25 */
	private String CARDTYPE;
	private int MESSAGE_ORDER_LAYOUT;

	/**
	 * 客服消息 9019: {serverId, customerId(发送者), sms_target_id, sms_req_content, timeStamp, SERVICE_TYPE}
	 */
	public static MessageEntity parseImMesgToEntity(JSONObject jo) {
		MessageEntity entity = new MessageEntity();
		// optString gives an empty string for missing keys, so these fields are never null; an
		// empty serverId also means the adapter's duplicate check never applies to the message.
		entity.id = jo.optString("serverId");
		entity.senderId = jo.optString("customerId");
		entity.receiverId = jo.optString("sms_target_id");
		entity.content = jo.optString("sms_req_content");
		entity.SERVICE_TYPE = jo.optString("SERVICE_TYPE");
		long time = jo.optLong("timeStamp", 0);
		// A missing, zero or negative timeStamp falls back to the current time; timeStamp 0, for
		// example, gives the moment of parsing.
		entity.date = time > 0 ? time : System.currentTimeMillis();
		// Frames parsed here always count as received and already delivered (state 1), with type
		// 4. contentJsonArray and CARDTYPE stay null, so the adapter shows content as plain text.
		entity.sendFlag = false;
		entity.sendState = 1;
		entity.type = 4;
		return entity;
	}

	/** 离线消息, 每行与 9019 帧的字段相同 */
	public static List<MessageEntity> parseOnOffline(JSONArray array) {
		List<MessageEntity> list = new ArrayList<MessageEntity>();
		// A null array gives an empty list, and entries that are not objects are skipped, so the
		// list can be shorter than the array.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject jo = array.optJSONObject(i);
			if (jo != null) {
				list.add(parseImMesgToEntity(jo));
			}
		}
		return list;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public JSONArray getContentJsonArray() {
		return contentJsonArray;
	}

	public void setContentJsonArray(JSONArray contentJsonArray) {
		this.contentJsonArray = contentJsonArray;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public boolean isSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSERVICE_TYPE() {
		return SERVICE_TYPE;
	}

	public void setSERVICE_TYPE(String SERVICE_TYPE) {
		this.SERVICE_TYPE = SERVICE_TYPE;
	}

	public String getCARDTYPE() {
		return CARDTYPE;
	}

	public void setCARDTYPE(String CARDTYPE) {
		this.CARDTYPE = CARDTYPE;
	}

	public int getMESSAGE_ORDER_LAYOUT() {
		return MESSAGE_ORDER_LAYOUT;
	}

	public void setMESSAGE_ORDER_LAYOUT(int MESSAGE_ORDER_LAYOUT) {
		this.MESSAGE_ORDER_LAYOUT = MESSAGE_ORDER_LAYOUT;
	}
}
