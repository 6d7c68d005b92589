/*
 * Holds the unread message list, the distinct sender ids of the latest offline batch, and one
 * pending text from a server JSON. Each batch appends to the unread list but replaces the sender
 * ids.
 */
package com.example.doctorchat.ui.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.example.doctorchat.entity.MessageEntity;

/**
 * 未读消息、留下离线消息的对方 id、转回机器人时要自动发送的内容; 本身也作为 EventBus 事件
 */
public class AppData {
	public List<MessageEntity> messageNoRead = new ArrayList<MessageEntity>();
	private final List<String> mLeaveMsg = new ArrayList<String>();
	private String mToAutoContent;

	/** 保存离线消息, 记下这批消息的发送方 (删除服务器上的离线消息用) */
	public void saveOffMsg(List<MessageEntity> msgs) {
		mLeaveMsg.clear();
		for (MessageEntity entity : msgs) {
			messageNoRead.add(entity);
			String id = entity.getSenderId();
			// Null ids are skipped and repeats are kept once, so senders A, B, A give [A, B].
			if (id != null && !mLeaveMsg.contains(id)) {
				mLeaveMsg.add(id);
			}
		}
	}

	public List<String> getLeaveMsg() {
		return mLeaveMsg;
	}

	/** 清空未读消息 (对方 id 留给删除离线消息) */
	public void clearAll() {
		messageNoRead.clear();
	}

	void clearLeaveMsg() {
		mLeaveMsg.clear();
	}

	public int getNoReadMesgSize() {
		return messageNoRead.size();
	}

	public void saveToAutoContent(JSONObject json) {
		// optString gives "" when the key is absent, so only a null json yields null.
		mToAutoContent = json == null ? null : json.optString("sms_req_content");
	}

	public String getToAutoContent() {
		return mToAutoContent;
	}

	public void clearToAutoContent() {
		mToAutoContent = null;
	}
}
