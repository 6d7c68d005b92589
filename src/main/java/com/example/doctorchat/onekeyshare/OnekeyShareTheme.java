package com.example.doctorchat.onekeyshare;

/**
 * Only CLASSIC and SKYBLUE exist; ordinals follow this declaration order.
 */
public enum OnekeyShareTheme {

	CLASSIC,//经典
	SKYBLUE//天蓝

}
