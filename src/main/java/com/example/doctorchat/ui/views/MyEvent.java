/*
 * Holds an event as a public text field paired with an integer code.
 */
package com.example.doctorchat.ui.views;

public class MyEvent {
	public String what;
	public int code;

	public MyEvent(String what, int code) {
		this.what = what;
		this.code = code;
	}
}
