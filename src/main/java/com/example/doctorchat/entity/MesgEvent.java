/*
 * Pairs an integer code with either a JSON payload or a message entity; whichever field the chosen
 * constructor skips stays null.
 */
package com.example.doctorchat.entity;

import org.json.JSONObject;

 /**
 * <br> ClassName:   MesgEvent
 * <br> Description: 推送消息事件传递
 */
public class MesgEvent {
	
	public int code;
	
	public JSONObject what;
	
	public MessageEntity msg;
	
	public MesgEvent(JSONObject what,int code){
		this.what = what;
		this.code = code;
	}
	public MesgEvent(MessageEntity entity,int code){
		this.msg = entity;
		this.code = code;
	}
	
}
