/*
 * Collects form fields in insertion order and joins them as key=value pairs separated by '&', with
 * both sides URL-encoded as UTF-8.
 */
package com.example.doctorchat.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表单参数 (application/x-www-form-urlencoded, UTF-8)
 */
public class RequestParams {

	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null) {
			// Null keys are dropped and null values are stored as empty, so put("a", null) yields
			// "a=".
			mParams.put(key, value == null ? "" : value);
		}
	}

	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}
}
