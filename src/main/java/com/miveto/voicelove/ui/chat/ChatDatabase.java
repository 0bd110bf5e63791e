/*
 * Stores one user's chat messages in a per-user SQLite file and reads and changes its message
 * table through ChatDatabaseHelper. Every method opens a writable handle, runs one query or
 * change, and closes it again, so no connection stays open between calls and the shared db field
 * only holds the most recent handle. Exceptions raised during database work are printed and
 * swallowed, so callers get 0, an empty list or no effect instead of an error. Inserting a
 * chat-type message also refreshes that peer's recent-conversation entry through
 * ChatUserlogDatabase.
 */
package com.miveto.voicelove.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChatDatabase {

	/**
	 * Built once in the constructor for this user's database file; each method asks it for a fresh
	 * handle.
	 */
	private ChatDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	private Context context;
	/**
	 * Id of the logged-in user; it picks the database file and decides which side of a
	 * conversation is the local user.
	 */
	private int myId;
	
	public ChatDatabase(Context context, int myId) {
		this.context = context;
		this.myId = myId;
		
		// For example myId 42 gives "chat_42.db", so each account keeps a separate history file.
		String dbName = String.format("chat_%d.db", myId);
		dbHelper = new ChatDatabaseHelper(context, dbName);
	}
	
	public int insert(ChatRow row, String name, String avatar) {
		// Stays 0 when no handle is obtained or an exception is thrown; a failed db.insert returns
		// -1, which is passed through unchanged.
		long id = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("send_id", row.getSendId());
				values.put("recv_id", row.getRecvId());
				values.put("state", row.getState());
				values.put("content", row.getContent());
				values.put("type", row.getType());
				values.put("time", row.getTime());
				id = db.insert("message", null, values);
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The conversation-list update sits outside the try block, so it runs whatever the
		// insert's outcome. The peer is the receiver with unread 0 when the local user sent the
		// message, and otherwise the sender with unread 1.
		if (row.getType() == MessageConsts.MESSAGE_TYPE_CHAT) {
			ChatUserlogRow userlogRow = new ChatUserlogRow();
			if (row.getSendId() == myId) {
				userlogRow.setUid(row.getRecvId());
				userlogRow.setUnread(0);
			} else {
				userlogRow.setUid(row.getSendId());
				userlogRow.setUnread(1);
			}
			userlogRow.setContent(row.getContent());
			userlogRow.setTime(row.getTime());
			userlogRow.setName(name);
			userlogRow.setAvatar(avatar);
			
			ChatUserlogDatabase userDB = new ChatUserlogDatabase(context, myId);
			userDB.insertAndUpdate(userlogRow);
		}
		
		// The long row id is narrowed to int for callers.
		return (int)id;
	}
	
	/**
	 * Pages backwards through the conversation with sendId in both directions: only ids below rid
	 * are taken, newest first, at most count of them. With ids 1 to 10, rid 8 and count 3 the
	 * query returns 7, 6, 5. The type column is not read here.
	 */
	public List<ChatRow> select(int sendId, int rid, int count) {
		ArrayList<ChatRow> list = new ArrayList<ChatRow>();
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery("select id,send_id,recv_id,state,content,time " +
								"from message where ((send_id=? and recv_id=?) or (send_id=? and recv_id=?)) and id<? order by id desc limit ?;",
								new String[]{String.valueOf(sendId), String.valueOf(myId), String.valueOf(myId), String.valueOf(sendId), String.valueOf(rid), String.valueOf(count)});
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ChatRow row = new ChatRow();
						row.setLogId(cursor.getInt(0));
						row.setSendId(cursor.getInt(1));
						row.setRecvId(cursor.getInt(2));
						row.setState(cursor.getInt(3));
						row.setContent(cursor.getString(4));
						row.setTime(cursor.getLong(5));
						list.add(row);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Flips the newest-first query result to oldest first, so the example above returns 5, 6,
		// 7 for display.
		Collections.reverse(list);
		return list;
	}
	
	/**
	 * Collects every message from sendId whose state is not the read state, in storage order, and
	 * unlike select it also fills in the type.
	 */
	public List<ChatRow> selectWithUnread(int sendId) {
		ArrayList<ChatRow> list = new ArrayList<ChatRow>();
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery("select id,send_id,recv_id,state,content,type,time " +
								"from message where send_id=? and state<>?;",
								new String[]{String.valueOf(sendId), String.valueOf(MessageConsts.MESSAGE_STATE_READ)});
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ChatRow row = new ChatRow();
						row.setLogId(cursor.getInt(0));
						row.setSendId(cursor.getInt(1));
						row.setRecvId(cursor.getInt(2));
						row.setState(cursor.getInt(3));
						row.setContent(cursor.getString(4));
						row.setType(cursor.getInt(5));
						row.setTime(cursor.getLong(6));
						list.add(row);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * The count query yields a single row, so the loop only takes that one value; the result stays
	 * 0 on error.
	 */
	public int countUnradByUid(int sendId) {
		int count = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery("select count(id) " +
								"from message where state<>? and send_id=?;",
								new String[]{String.valueOf(MessageConsts.MESSAGE_STATE_READ), String.valueOf(sendId)});
				if (cursor != null) {
					while (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 删除单条消息
	 * @param logId
	 */
	public void deleteWithLogId(int logId) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from message where id=?;", new String[]{String.valueOf(logId)});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空一个会话的消息
	 * @param uid
	 */
	public void deleteWithUserId(int uid) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from message " +
						"where (send_id=? and recv_id=?) or (send_id=? and recv_id=?);",
						new String[]{String.valueOf(uid), String.valueOf(myId), String.valueOf(myId), String.valueOf(uid)});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The state < ? condition lets the state only move upward: a row already at state 3 is left
	 * unchanged by a call with state 2, and rows at or above the given state are not touched.
	 */
	public void updateState(int rid, int state) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("update message set state=? where id=? and state<?;", new String[] { String.valueOf(state), String.valueOf(rid), String.valueOf(state) });
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks message rid as failed only while it is still in the send state and its time is at or
	 * before a cutoff five seconds ago, formatted as "yyyy-MM-dd HH:mm:ss"; returns the number of
	 * rows changed, which is 0 or 1 because id is the primary key.
	 */
	public int updateStateToFail(int rid) {
		int num = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = format.format(new Date(new Date().getTime() - 5000L));
				ContentValues values = new ContentValues();
				values.put("state", MessageConsts.MESSAGE_STATE_FAIL);
				num = db.update("message", values, "id=? and state=? and time<=?", new String[] { String.valueOf(rid), String.valueOf(MessageConsts.MESSAGE_STATE_SEND), time });
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	
	/**
	 * Marks every message from uid that is not yet read as read and returns how many rows changed,
	 * 0 when none or on error.
	 */
	public int updateAllStateToRead(int uid) {
		int num = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("state", MessageConsts.MESSAGE_STATE_READ);
				num = db.update("message", values, "send_id=? and state<>?", new String[] { String.valueOf(uid), String.valueOf(MessageConsts.MESSAGE_STATE_READ) });
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	
	/**
	 * Every message sent to uid still in state 1 and sent at least five seconds ago moves to state
	 * 0; times are compared in seconds, as rows store them.
	 */
	public int updateAllStateToFail(int uid) {
		int num = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				// The cutoff is in whole seconds: at 100000 ms since the epoch this gives "95".
				String time = String.valueOf(new Date().getTime() / 1000 - 5);
				ContentValues values = new ContentValues();
				values.put("state", MessageConsts.MESSAGE_STATE_FAIL);
				num = db.update("message", values, "recv_id=? and state=? and time<=?", new String[] { String.valueOf(uid), String.valueOf(MessageConsts.MESSAGE_STATE_SEND), time });
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	
	/**
	 * Overwrites sender, receiver, state, content and time of the row whose id is rid with the
	 * values from row.
	 */
	public void update(ChatRow row, int rid, String name, String avatar) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("send_id", row.getSendId());
				values.put("recv_id", row.getRecvId());
				values.put("state", row.getState());
				values.put("content", row.getContent());
				values.put("time", row.getTime());
				db.update("message", values, "id=?", new String[]{rid+""});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
