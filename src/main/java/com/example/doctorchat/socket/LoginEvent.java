/*
 * Immutable value that pairs a login-state Event with an optional message; the one-argument
 * constructor leaves the message null.
 */
package com.example.doctorchat.socket;

/**
 * 登录状态与登录事件
 */
public class LoginEvent {

	public enum Event {
		NONE, LOGINING, LOGIN_OK, ACTION_LOGIN, ACTION_LOGIN_OK, ACTION_LOGIN_FAILUES, LOGIN_OUT_SUCCESS
	}

	private final Event mEvent;
	private final String mMesge;

	public LoginEvent(Event event) {
		this(null, event);
	}

	public LoginEvent(String mesge, Event event) {
		mMesge = mesge;
		mEvent = event;
	}

	public Event getEvent() {
		return mEvent;
	}

	public String getMesge() {
		return mMesge;
	}
}
