/*
 * Wraps a main-looper Handler whose queued messages reach the callback only through a weak
 * reference, while this wrapper holds the strong one. When the callback has been collected,
 * handleMessage finds the reference empty and the message is dropped instead of delivered. Every
 * send and remove call is forwarded unchanged to the inner handler.
 */
package com.example.doctorchat.utils;

import java.lang.ref.WeakReference;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 主线程 Handler, 队列中的消息只弱引用回调, 不拖住页面或服务
 */
public class WeakHandler {
	private final Handler.Callback mCallback; // 由持有者强引用
	private final Handler mHandler;

	public WeakHandler(Handler.Callback callback) {
		mCallback = callback;
		// The inner handler is a static class that sees the callback only weakly, so a queued
		// message keeps neither this wrapper nor its owner alive.
		mHandler = new InnerHandler(new WeakReference<Handler.Callback>(callback));
	}

	public boolean sendEmptyMessage(int what) {
		return mHandler.sendEmptyMessage(what);
	}

	public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
		return mHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public boolean sendMessage(Message msg) {
		return mHandler.sendMessage(msg);
	}

	public void removeMessages(int what) {
		mHandler.removeMessages(what);
	}

	public void removeCallbacksAndMessages(Object token) {
		mHandler.removeCallbacksAndMessages(token);
	}

	private static class InnerHandler extends Handler {
		private final WeakReference<Handler.Callback> mRef;

		InnerHandler(WeakReference<Handler.Callback> ref) {
			super(Looper.getMainLooper());
			mRef = ref;
		}

		@Override
		public void handleMessage(Message msg) {
			Handler.Callback callback = mRef.get();
			if (callback != null) {
				callback.handleMessage(msg);
			}
		}
	}
}
