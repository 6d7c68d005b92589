/*
 * Stores the Context passed at start, then calls the subclass hook, so doOnStart can already use
 * ctx.
 */
package com.example.doctorchat.socket;

import android.content.Context;

/**
 * 各业务管理器的基类, CoreService 启动时交给它上下文
 */
public abstract class IMManager {

	protected Context ctx;

	public void onStartIMManager(Context ctx) {
		this.ctx = ctx;
		doOnStart();
	}

	public abstract void reset();

	public abstract void doOnStart();
}
