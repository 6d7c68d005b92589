/*
 * Keeps one eager singleton that hands out a shared pool of five worker threads, creating it on
 * first request and again whenever the previous pool has been shut down.
 */
package com.example.doctorchat.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadManager {
	private static final ThreadManager mInstance = new ThreadManager();
	private ExecutorService mLongPool;

	public static ThreadManager getInstance() {
		return mInstance;
	}

	/** 耗时任务线程池 */
	public synchronized ExecutorService createLongPool() {
		if (mLongPool == null || mLongPool.isShutdown()) {
			mLongPool = Executors.newFixedThreadPool(5);
		}
		return mLongPool;
	}
}
