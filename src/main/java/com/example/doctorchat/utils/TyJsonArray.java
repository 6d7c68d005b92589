/*
 * Makes optJSONObject return TyJsonObject instances, reparsing any plain JSONObject at that index
 * from its JSON text.
 */
package com.example.doctorchat.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取出的对象为 TyJsonObject (缺少的字符串为空串), 换过的对象存回数组
 */
public class TyJsonArray extends JSONArray {

	@Override
	public TyJsonObject optJSONObject(int index) {
		Object object = opt(index);
		if (!(object instanceof JSONObject)) {
			return null;
		}
		if (!(object instanceof TyJsonObject)) {
			try {
				object = new TyJsonObject(object.toString());
				// Stored back so a later read of this index returns the same instance without
				// reparsing.
				put(index, object);
			} catch (JSONException e) {
				return null;
			}
		}
		return (TyJsonObject) object;
	}
}
