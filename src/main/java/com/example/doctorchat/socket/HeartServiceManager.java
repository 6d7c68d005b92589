/*
 * Singleton IMManager that sends the type 10002 message carrying the logged-in customer id over
 * the shared socket; its reset and start hooks do nothing.
 */
package com.example.doctorchat.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心跳包 (10002)
 */
public class HeartServiceManager extends IMManager {

	private static HeartServiceManager inst = new HeartServiceManager();

	public static HeartServiceManager instance() {
		return inst;
	}

	/**
	 * 未连接时不发送: 收不到回复, CoreService 计数三次后重连
	 */
	public void sendHeartMsg() {
		if (!SocketManager.isConnected()) {
			return;
		}
		try {
			JSONObject params = new JSONObject();
			String id = LoginServiceManeger.instance().getLoginId();
			// A missing login id is sent as an empty string rather than left out.
			params.put("customerId", id == null ? "" : id);
			SocketManager.sendSocketParams(params, 10002);
		} catch (JSONException e) {
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void doOnStart() {
	}
}
