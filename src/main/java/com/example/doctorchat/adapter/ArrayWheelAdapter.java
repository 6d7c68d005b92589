/*
 * Supplies wheel item text from either an Object array or a list of maps, wrapping the index with
 * modulo so the wheel can cycle past the end. The count it reports is the length given to the
 * constructor, not the size of the data.
 */
package com.example.doctorchat.adapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrayWheelAdapter implements WheelAdapter {
	
	private int MAX_NUMBER = 5;
	private Object data; //数据源
	private int length;
	
	public ArrayWheelAdapter(Object data, int length) {
		this.data = data;
		this.length = length;
	}
	
	@Override
	public String getItem(int index) {
		if(data instanceof Object[]){
			Object[] items = (Object[]) data;
			return (String) items[index%items.length];
		}else if(data instanceof ArrayList){
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) data;
			if(items.size() == 0){
				return "";
			}
			String name = items.get(index%items.size()).get("name");
			// Names longer than MAX_NUMBER characters are cut, so "abcdefg" shows as "abcde...".
			if(name.length()>MAX_NUMBER){
				name = name.substring(0,MAX_NUMBER)+"...";
			}
			return name;
		}
		// Any other data type yields null.
		return null;
	}
	
	@Override
	public int getItemsCount() {
		return length;
	}

	@Override
	public int getMaximumLength() {
		// -1 makes the wheel measure item sizes itself.
		return -1;
	}

}
