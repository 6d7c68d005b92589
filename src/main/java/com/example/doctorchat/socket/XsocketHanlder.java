/*
 * Singleton bridge between xSocket connection callbacks and one listener. onConnect, onData and
 * onDisconnect each forward to the current listener and return true. getInstance both creates the
 * instance and hands it to SocketManager, so the listener set there receives the events of
 * SocketManager's connection.
 */
package com.example.doctorchat.socket;

import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.xsocket.MaxReadSizeExceededException;
import org.xsocket.connection.INonBlockingConnection;

/**
 * xSocket 的回调, 转给监听者 (CoreService)。回调在 xSocket 的工作线程里执行;
 * xSocket 在缓冲区还有数据时会再次调用 onData, 监听者每次读一帧。
 */
public class XsocketHanlder implements XsocketUtilinterface {

	public interface XsocketHanlderListeren {
		void XsocketonConnect(INonBlockingConnection connection);

		void XsocketonData(INonBlockingConnection connection);

		void XsocketonDisconnect(INonBlockingConnection connection);
	}

	private static XsocketHanlder inst;
	/**
	 * volatile because getInstance writes it under the class lock while xSocket worker threads
	 * read it without one. Each callback copies it to a local so the null check and the call see
	 * the same value.
	 */
	private volatile XsocketHanlderListeren mListeren;

	private XsocketHanlder() {
	}

	/**
	 * 取得唯一实例并设置监听者, 同时交给 SocketManager 作为连接的回调
	 */
	public static synchronized XsocketHanlder getInstance(XsocketHanlderListeren listeren) {
		if (inst == null) {
			inst = new XsocketHanlder();
		}
		if (listeren != null) {
			inst.mListeren = listeren;
		}
		SocketManager.getSocketManager(inst);
		return inst;
	}

	@Override
	public boolean onConnect(INonBlockingConnection connection) throws IOException,
			BufferUnderflowException, MaxReadSizeExceededException {
		XsocketHanlderListeren l = mListeren;
		if (l != null) {
			l.XsocketonConnect(connection);
		}
		return true;
	}

	@Override
	public boolean onData(INonBlockingConnection connection) throws IOException,
			BufferUnderflowException, MaxReadSizeExceededException {
		XsocketHanlderListeren l = mListeren;
		if (l != null) {
			l.XsocketonData(connection);
		}
		return true;
	}

	@Override
	public boolean onDisconnect(INonBlockingConnection connection) throws IOException {
		XsocketHanlderListeren l = mListeren;
		if (l != null) {
			l.XsocketonDisconnect(connection);
		}
		return true;
	}

	/** 连接超时: 返回 false 由 xSocket 关闭连接, 随后 onDisconnect 通知监听者 */
	@Override
	public boolean onConnectionTimeout(INonBlockingConnection connection) throws IOException {
		return false;
	}
}
