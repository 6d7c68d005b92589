/*
 * Integer codes for four card types, numbered 22 to 25, each distinct.
 */
package com.example.doctorchat.entity;

public class CardType {
	
	public static final int SHOP_CARD= 22;	//推荐开药
	
	public static final int LABLE_CARD= 23;	//推广标签
	
	public static final int GUAHAO_CARD= 24;	//转诊关注
	
	public static final int COMPARE_CARD= 25;	//比价卡片
	
}
