/*
 * Computes the MD5 digest of a string's UTF-8 bytes as lowercase hex.
 */
package com.example.doctorchat.utils;

import java.security.MessageDigest;

public class MD5Utils {

	/** 32位小写 MD5 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned and %02x pads it to two digits, so 16 bytes
				// give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
