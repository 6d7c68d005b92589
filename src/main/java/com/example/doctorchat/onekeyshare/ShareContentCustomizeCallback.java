/*
 * Lets an implementation edit a platform's share parameters before sharing.
 */
package com.example.doctorchat.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 用于定制化分享
 *
 */
public interface ShareContentCustomizeCallback {

	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
	
	
}
