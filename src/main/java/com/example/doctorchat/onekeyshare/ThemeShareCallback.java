/*
 * Takes share data grouped by platform, each platform mapping field names to values.
 */
package com.example.doctorchat.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/**
 * 指定平台后的分享回调，可用于自动填充内容
 *
 */
public interface ThemeShareCallback {

	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
	
	
}
