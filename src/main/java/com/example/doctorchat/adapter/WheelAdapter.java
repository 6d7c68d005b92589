package com.example.doctorchat.adapter;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
	
	/**
	 * @return 数据源的元素数量
	 */
	public int getItemsCount();
	
	/**
	 * @return 数据源指定索引上的元素，范围必须是 0..getItemsCount-1
	 */
	public String getItem(int index);
	
	/**
	 * 文本项目的最长长度
	 * 如果返回-1，轮加载将计算最大尺寸本身（运行速度较慢）
	 * @return  最大长度或-1
	 */
	public int getMaximumLength();
}
