/*
 * Splits JSON array text into TyJsonObject items, one per object element, and skips elements that
 * are not objects. Empty input gives an empty list. A parse error is logged and returns the items
 * gathered so far, which is none when the text is not an array.
 */
package com.example.doctorchat.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/** JSON 数组文本 转为对象列表, 不是数组时为空列表 */
	public static List<TyJsonObject> parseToList(String json) {
		List<TyJsonObject> list = new ArrayList<TyJsonObject>();
		if (HStringUtil.isEmpty(json)) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				if (array.opt(i) instanceof JSONObject) {
					// Each object is serialized back to text and passed to TyJsonObject.
					list.add(new TyJsonObject(array.opt(i).toString()));
				}
			}
		} catch (JSONException e) {
			LogUtil.d("JsonUtil", "parseToList " + e.getMessage());
		}
		return list;
	}
}
