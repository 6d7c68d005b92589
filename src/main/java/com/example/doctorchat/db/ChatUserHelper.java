/*
 * Stores chat messages in one SQLite table through a single shared instance. insert writes each
 * MessageEntity field to a column and records the new row id on the entity, and
 * updateChatMessageSendState later uses it to find that row. Both methods are synchronized on the
 * instance, so inserts and updates from different threads run one at a time.
 */
package com.example.doctorchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.doctorchat.entity.MessageEntity;

/**
 * 本地聊天记录库
 */
public class ChatUserHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "doctor_chat.db";
	public static final String TABLE_CHAT = "chat_message";
	private static ChatUserHelper inst;

	public static synchronized ChatUserHelper getInstance(Context context) {
		if (inst == null) {
			// Keeping only the application context stops the shared instance from holding on to
			// the Activity that first asked for it.
			inst = new ChatUserHelper(context.getApplicationContext());
		}
		return inst;
	}

	private ChatUserHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CHAT
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, sender_id TEXT,"
				+ " receiver_id TEXT, content TEXT, content_json TEXT, date INTEGER,"
				+ " send_flag INTEGER, send_state INTEGER, type INTEGER, service_type TEXT,"
				+ " cardtype TEXT, order_layout INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, with every stored message, before creating it again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
		onCreate(db);
	}

	/**
	 * 存入一条消息, 返回同一对象并设置其行号
	 */
	public synchronized MessageEntity insert(MessageEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("msg_id", entity.getId());
		cv.put("sender_id", entity.getSenderId());
		cv.put("receiver_id", entity.getReceiverId());
		cv.put("content", entity.getContent());
		// The JSON array is stored as its text; a null array, like any other null field, becomes
		// SQL NULL.
		cv.put("content_json", entity.getContentJsonArray() == null ? null
				: entity.getContentJsonArray().toString());
		cv.put("date", entity.getDate());
		cv.put("send_flag", entity.isSendFlag() ? 1 : 0);
		cv.put("send_state", entity.getSendState());
		cv.put("type", entity.getType());
		cv.put("service_type", entity.getSERVICE_TYPE());
		cv.put("cardtype", entity.getCARDTYPE());
		cv.put("order_layout", entity.getMESSAGE_ORDER_LAYOUT());
		long row = getWritableDatabase().insert(TABLE_CHAT, null, cv);
		// SQLiteDatabase.insert returns -1 on failure, so the row id stays as it was (0 for a new
		// entity) and later updates fall back to msg_id.
		if (row > 0) {
			entity.setRowId(row);
		}
		return entity;
	}

	/**
	 * 更新发送状态: 按行号, 未存过的按消息id
	 */
	public synchronized void updateChatMessageSendState(MessageEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("send_state", entity.getSendState());
		// A known row id updates exactly that row; otherwise every row sharing the msg_id changes,
		// and an entity with neither is left untouched.
		if (entity.getRowId() > 0) {
			getWritableDatabase().update(TABLE_CHAT, cv, "_id = ?",
					new String[] { String.valueOf(entity.getRowId()) });
		} else if (entity.getId() != null) {
			getWritableDatabase().update(TABLE_CHAT, cv, "msg_id = ?",
					new String[] { entity.getId() });
		}
	}
}
