/*
 * Builds the logged-in user from a login reply's server_params object, keeping every text field
 * non-null and INTERVAL_TIME numeric.
 */
package com.example.doctorchat.entity;

import org.json.JSONObject;

/**
 * 登录用户, 来自登录回复的 server_params
 */
public class User {

	public String CUSTOMER_ID;
	public String PHONE_NUMBER;
	/** MD5 */
	public String CUSTOMER_PASSWORD;
	public String CUSTOMER_NAME;
	public String CUSTOMER_AGE;
	/** "M" 男 / "W" 女 */
	public String CUSTOMER_SEX;
	public String CUSTOMER_ID_NUMBER;
	/** 与客服通讯超时, 分钟 */
	public String INTERVAL_TIME;
	public int PUSH_FLAG, LOCATION_FLAG, HEALTHY_FLAG, SPORT_FLAG;

	public static User parseFormat(JSONObject jo) {
		User user = new User();
		user.CUSTOMER_ID = str(jo, "CUSTOMER_ID");
		user.PHONE_NUMBER = str(jo, "PHONE_NUMBER");
		user.CUSTOMER_PASSWORD = str(jo, "CUSTOMER_PASSWORD");
		user.CUSTOMER_NAME = str(jo, "CUSTOMER_NAME");
		user.CUSTOMER_AGE = str(jo, "CUSTOMER_AGE");
		user.CUSTOMER_SEX = str(jo, "CUSTOMER_SEX");
		user.CUSTOMER_ID_NUMBER = str(jo, "CUSTOMER_ID_NUMBER");
		// interval keeps only plain digit strings: "30" stays, while "", "30.5" or "-5" become
		// "100".
		String interval = str(jo, "INTERVAL_TIME");
		// CoreService 按整数分钟解析, 缺省时用它的默认值 100 分钟
		user.INTERVAL_TIME = interval.matches("\\d+") ? interval : "100";
		// optInt gives 0 for missing or non-numeric flags.
		user.PUSH_FLAG = jo.optInt("PUSH_FLAG");
		user.LOCATION_FLAG = jo.optInt("LOCATION_FLAG");
		user.HEALTHY_FLAG = jo.optInt("HEALTHY_FLAG");
		user.SPORT_FLAG = jo.optInt("SPORT_FLAG");
		return user;
	}

	private static String str(JSONObject jo, String key) {
		// isNull is true for both a missing key and a JSON null; checking it first gives "" where
		// optString alone would return the text "null" for a JSON null.
		return jo.isNull(key) ? "" : jo.optString(key);
	}
}
