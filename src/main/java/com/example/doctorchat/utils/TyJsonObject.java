/*
 * Extends JSONObject and changes two lookups. optString gives "" for missing or JSON-null values.
 * optJSONArray converts a stored plain JSONArray into a TyJsonArray and writes it back under the
 * same key, so later calls get that same instance. optListObj builds on this to collect the
 * array's elements as TyJsonObject.
 */
package com.example.doctorchat.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TyJsonObject extends JSONObject {

    public TyJsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String optString(String name) {
        // isNull is true for an absent key and for JSONObject.NULL, so neither case returns the
        // text "null".
        return isNull(name) ? "" : super.optString(name);
    }

    // The array stored under the name, holding the stored objects; null when it is no array
    @Override
    public TyJsonArray optJSONArray(String name) {
        Object object = super.opt(name);
        if (!(object instanceof JSONArray)) {
            return null;
        }
        if (!(object instanceof TyJsonArray)) {
            TyJsonArray array = new TyJsonArray();
            for (int i = 0; i < ((JSONArray) object).length(); i++) {
                // Copies the array element by element; nested values are added as they are.
                array.put(((JSONArray) object).opt(i));
            }
            try {
                // Replacing the entry caches the conversion, so repeated calls skip the copy.
                put(name, array);
            } catch (JSONException e) {
                return null;
            }
            object = array;
        }
        return (TyJsonArray) object;
    }

    public List<TyJsonObject> optListObj(String key) {
        TyJsonArray array = this.optJSONArray(key);
        List<TyJsonObject> list = new ArrayList<TyJsonObject>();
        // Walks every index in order and adds each optJSONObject result.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

}
