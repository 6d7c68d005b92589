/*
 * Keeps one process-wide connection to a chat server and sends JSON packets over it. Callers first
 * call getSocketManager or init, which create the singleton, Gson and connection pool and read the
 * app version. Then connect opens a non-blocking connection to the host and port read from string
 * resources, and the stored handler receives its events. sendSocketParams stamps each JSON object
 * with the request code, a fixed tag and the app version, and write sends it followed by a
 * terminator string. All state is static, so every caller shares one connection and one handler.
 */
package com.example.doctorchat.socket;

import com.example.doctorchat.R;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.utils.LogUtil;
import com.google.gson.Gson;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.MaxConnectionsExceededException;
import org.xsocket.connection.NonBlockingConnection;
import org.xsocket.connection.NonBlockingConnectionPool;

public class SocketManager {

	/**
	 * Host and port are read from string resources when the class loads, so HApplication's
	 * resources must be ready before this class is first used.
	 */
	private static String IP = HApplication.getAppResources().getString(
			R.string.SOCKET);

	private static int PORT = Integer.valueOf(HApplication.getAppResources()
			.getString(R.string.PORT));
	public static final String SYSTEM_VERSION = "system_version";
	/**
	 * Fixed value put under the key "tag" in every outgoing packet.
	 */
	private static final int SOCKET_TAG = 10;

	private static final String TAG = "SocketManager";
	public static SocketManager mSocketManager = null;
	public static XsocketHanlder xsocketHanlder = null;
	private static Gson mGson;
	public static INonBlockingConnection mNbc;
	public static NonBlockingConnectionPool mPool;
	private static String osVersion = "";

	/**
	 * Creates the singleton on the first call; synchronized so two threads cannot both create it.
	 * Later calls return the same instance without reading osVersion again.
	 */
	public static synchronized SocketManager init() {
		if (mSocketManager == null) {
			mSocketManager = new SocketManager();
			mGson = new Gson();
			mPool = new NonBlockingConnectionPool();
			osVersion = HApplication.getAppVersionName();
		}
		return mSocketManager;
	}

	/**
	 * Replaces the shared handler on every call, even after the singleton exists. Only connections
	 * opened by a later connect receive the new handler.
	 */
	public static SocketManager getSocketManager(XsocketHanlder _hanlder) {
		xsocketHanlder = _hanlder;
		return init();
	}

	/**
	 * 发送SOCKET数据包
	 * 
	 * @param params
	 *            参数 由请求码决定
	 * @param SERVICE_CODE
	 *            请求码 请求码
	 * @return whether the packet was written
	 */
	public static boolean sendSocketParams(JSONObject params, int SERVICE_CODE) {
		// A null params object sends nothing and returns false, and a JSONException while adding
		// keys also returns false. put overwrites any server_code, tag or system_version the
		// caller already set.
		if (params != null) {
			try {
				params.put("server_code", SERVICE_CODE);
				params.put("tag", SOCKET_TAG);
				params.put(SYSTEM_VERSION, osVersion);
				KLog.d("发送===CODE==" + SERVICE_CODE);
				return write(params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 发送socket请求
	 * @param json
	 */
	private static boolean write(String json) {
		try {
			KLog.json("发送===" + json);
			// mNbc must already have been set by connect. The terminator written next lets the
			// receiver split packets in the stream, and flush sends both. A write failure is
			// logged and returned as false.
			mNbc.write(json);
			// packet terminator
			mNbc.write("-@#$@#%0___4@$!!$#");
			mNbc.flush();
			return true;
		} catch (BufferOverflowException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes any existing connection before opening a new one, so mNbc holds at most one
	 * connection. A null handler is only logged and the connection is still opened. If opening
	 * fails, the exception is logged and mNbc keeps its previous value.
	 */
	public synchronized void connect() {
		try {
			if (xsocketHanlder == null) {
				KLog.d("Socket监听为null");
			}
			if (mNbc != null) {
				mNbc.close();
			}
			mNbc = new NonBlockingConnection(InetAddress.getByName(IP), PORT,
					xsocketHanlder, true, 30 * 1000);

		} catch (SocketTimeoutException e) {
			LogUtil.d(TAG, "SocketTimeoutException 链接超时");
			e.printStackTrace();
		} catch (MaxConnectionsExceededException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isConnection = false;

	/**
	 * Closes only when isConnected is true. A close failure is ignored, and mNbc still refers to
	 * the closed connection.
	 */
	public synchronized void disConnect() {
		if (isConnected()) {
			try {
				KLog.d(TAG, "=====dispatch====断开");
				mNbc.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns false both before the first connect and after the connection has closed.
	 */
	public static boolean isConnected() {
		if (mNbc == null || !mNbc.isOpen()) {
			return false;
		}
		return true;
	}

}
