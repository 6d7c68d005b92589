/*
 * Holds the WeChat app id that AppRegister passes to registerApp.
 */
package com.example.doctorchat.simcpux;

public class Constants {
	
	 public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
