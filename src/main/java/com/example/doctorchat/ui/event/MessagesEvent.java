/*
 * Event value carrying either a text or a MessageEntity, together with its type; the payload not
 * set by the constructor stays null.
 */
package com.example.doctorchat.ui.event;

import com.example.doctorchat.entity.MessageEntity;

/**
 * 聊天界面事件: 客服转回虚拟医生的文本, 推送的订单卡片
 */
public class MessagesEvent {

	public enum Event {
		SERVICE_TO_AUTO_CONTENT, RECEIVE_PUSH_SHOP_MESG
	}

	private final Event mEvent;
	private String mString;
	private MessageEntity mMsg;

	public MessagesEvent(String string, Event event) {
		mString = string;
		mEvent = event;
	}

	public MessagesEvent(MessageEntity msg, Event event) {
		mMsg = msg;
		mEvent = event;
	}

	public Event getEvent() {
		return mEvent;
	}

	public String getString() {
		return mString;
	}

	public MessageEntity getMsg() {
		return mMsg;
	}
}
