package com.example.doctorchat.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TyJsonObject extends JSONObject {

    public TyJsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String optString(String name) {
        return isNull(name) ? "" : super.optString(name);
    }

    // Only values stored as TyJsonArray are returned; anything else yields null
    @Override
    public TyJsonArray optJSONArray(String name) {
        Object object = super.opt(name);
        return object instanceof TyJsonArray ? (TyJsonArray) object : null;
    }

    public List<TyJsonObject> optListObj(String key) {
        TyJsonArray array = this.optJSONArray(key);
        List<TyJsonObject> list = new ArrayList<TyJsonObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

}
