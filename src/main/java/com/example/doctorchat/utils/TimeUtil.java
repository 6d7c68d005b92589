/*
 * Gives the current wall-clock time in epoch milliseconds as a boxed Long.
 */
package com.example.doctorchat.utils;

public class TimeUtil {

	public static Long getCurrentTimeAsNumber() {
		return System.currentTimeMillis();
	}
}
