/*
 * Turns a speech-dictation result into plain text by joining the first candidate word of each
 * segment. Malformed input is logged, and the text gathered before the error is returned.
 */
package com.example.doctorchat.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音听写结果解析: {"ws":[{"cw":[{"w":"..."}]}]} 取每段第一个候选词拼接
 */
public class JsonParser {

	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).optJSONArray("ws");
			for (int i = 0; words != null && i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).optJSONArray("cw");
				// Segments without candidates add nothing.
				if (items != null && items.length() > 0) {
					ret.append(items.getJSONObject(0).optString("w"));
				}
			}
		} catch (Exception e) {
			LogUtil.d("JsonParser", "parseIatResult " + e.getMessage());
		}
		return ret.toString();
	}
}
