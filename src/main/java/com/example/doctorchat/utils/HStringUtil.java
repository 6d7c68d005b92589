/*
 * String helpers that treat null and empty alike; stringFormat also turns the literal text "null"
 * into an empty string.
 */
package com.example.doctorchat.utils;

public class HStringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** null 或 "null" 显示为空串 */
	public static String stringFormat(String str) {
		return str == null || "null".equals(str) ? "" : str;
	}
}
