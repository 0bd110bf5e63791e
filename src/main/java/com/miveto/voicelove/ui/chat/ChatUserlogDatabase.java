/*
 * Keeps the conversation list for one account in a SQLite file named from myUid, with one
 * chat_user row per other user. insertAndUpdate merges an incoming summary into that table. When
 * the row is new and lacks a name or avatar, it fetches them from the server first.
 * sendMsgTohandlers then passes unread messages to the open conversation or posts a notification,
 * and tells the list and main screens to refresh. Each database method opens a writable handle
 * into the shared db field and closes it when done, which is why the notify step, which itself
 * writes, runs only after the caller's close.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.NotificationUtils;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserlogDatabase {
	
	private Context context;
	private ChatDatabaseHelper dbHelper;
	/**
	 * Shared by every method and reassigned on each call; the fetch callback also reassigns it, so
	 * it holds whichever handle was opened last.
	 */
	private SQLiteDatabase db;
	private int myUid;
	private String apiUrl;
	
	public ChatUserlogDatabase(Context context, int myUid) {
		this.context = context;
		// One file per account, e.g. myUid 42 gives chat_42.db.
		String dbName = String.format("chat_%d.db", myUid);
		dbHelper = new ChatDatabaseHelper(this.context, dbName);
		this.myUid = myUid;
		// Read once here; later changes to the stored API URL do not reach this instance.
		this.apiUrl = SharedPreferencesUtil.getInstance(context).getApiUrl();
	}
	
	public void insertAndUpdate(final ChatUserlogRow liveChatUserlogRow) {
		try {		
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
				String userId_nickname = liveChatUserlogRow.getName();
				String userId_avatar = liveChatUserlogRow.getAvatar();
	    		Cursor cursor = db.rawQuery("select uid,name,avatar,unread from chat_user where uid=?;", new String[]{String.valueOf(liveChatUserlogRow.getUid())});
	    		if(cursor != null) {    			
	    			// A matching row exists: an empty or null incoming name or avatar falls back
	    			// to the stored column, and the row object is updated too so the notification
	    			// uses it.
	    			if(cursor.moveToNext()) {
	    				// has the record
	    				if (userId_nickname == null || userId_nickname.equals(""))
	    					liveChatUserlogRow.setName(userId_nickname = cursor.getString(1));
	    				if (userId_avatar == null || userId_avatar.equals(""))
	    					liveChatUserlogRow.setAvatar(userId_avatar = cursor.getString(2));
	    				
	    				// Unread is added, not replaced: a stored 3 plus an incoming 1 leaves 4,
	    				// while content and time are overwritten.
	    				db.execSQL("update chat_user set name=?,avatar=?,content=?,unread=unread+?,time=? where uid=?;", 
								new String[]{userId_nickname, userId_avatar, liveChatUserlogRow.getContent(), String.valueOf(liveChatUserlogRow.getUnread()),
								String.valueOf(liveChatUserlogRow.getTime()), String.valueOf(liveChatUserlogRow.getUid())});
	    				cursor.close();	    				
	    				// Closed before notifying, because sendMsgTohandlers may reopen the
	    				// database through readWithUserId.
	    				db.close();
	    				sendMsgTohandlers(liveChatUserlogRow);
	    			}
	    			// there is no the record
	    			else {
						cursor.close();
						// Only a new row with a missing name or avatar waits for the server;
						// otherwise it is inserted at once.
						if (userId_nickname == null || userId_nickname.equals("") || userId_avatar == null || userId_avatar.equals(""))
						{
							// fetch the missing profile data before inserting
							MyRequestParams params = new MyRequestParams();
							params.addQueryStringParameter("user_id", String.valueOf(liveChatUserlogRow.getUid()));
							params.addBaseQueryStringParameter(context);
							HttpUtils httpUtils = new HttpUtils();
							// The request is asynchronous, so the method returns before anything
							// is written; if it fails, the row is neither stored nor announced.
							httpUtils.send(HttpRequest.HttpMethod.GET, apiUrl + "get_simple_user", params, new RequestCallBack<String>() {
								
								@Override
								public void onFailure(HttpException error, String msg) {
								}
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									try {
										JSONObject jsonObject = new JSONObject(responseInfo.result);
										jsonObject = jsonObject
												.getJSONObject("data");
										// optString yields an empty string for an absent key,
										// which the checks below replace with stored values if a
										// row now exists; both values come from the response even
										// when only one was missing.
										String name = jsonObject.optString("nickname");
										String avatar = jsonObject.optString("avatar");
										liveChatUserlogRow.setName(name);
										liveChatUserlogRow.setAvatar(avatar);
										
										// The row is looked up again inside the callback, so a row
										// written in the meantime is updated rather than inserted
										// twice. The database is opened again, since another method
										// may have closed it while the request ran.
										db = dbHelper.getWritableDatabase();
										Cursor cursor = db.rawQuery("select uid,name,avatar,unread from chat_user where uid=?;", 
												new String[] {
												String.valueOf(liveChatUserlogRow.getUid()) });
										if (cursor != null) {
											if (cursor.moveToNext()) {
												if (name == null || name.equals(""))
													liveChatUserlogRow.setName(name = cursor.getString(1));
												if (avatar == null || avatar.equals(""))
													liveChatUserlogRow.setAvatar(avatar = cursor.getString(2));
												
												db.execSQL("update chat_user set name=?,avatar=?,content=?,unread=unread+?,time=? where uid=?;",
																new String[] {
																name,
																avatar,
																liveChatUserlogRow.getContent(),
																String.valueOf(liveChatUserlogRow.getUnread()),
																String.valueOf(liveChatUserlogRow.getTime()),
																String.valueOf(liveChatUserlogRow.getUid()) });
												cursor.close();
							    			}
											else {
												cursor.close();
												// stick_time starts at 0, so a new conversation is
												// unpinned and sorts after pinned ones.
												db.execSQL("insert into chat_user(uid,name,avatar,content,unread,stick_time,time) values(?,?,?,?,?,?,?);",
																new String[] {
																String.valueOf(liveChatUserlogRow.getUid()),
																name,
																avatar,
																liveChatUserlogRow.getContent(),
																String.valueOf(liveChatUserlogRow.getUnread()),
																"0",
																String.valueOf(liveChatUserlogRow.getTime()) });
							    			}
										}
										db.close();
										sendMsgTohandlers(liveChatUserlogRow);
									} catch (JSONException e) {
										// A response that fails to parse is only logged, and the
										// row is not written.
										e.printStackTrace();
									}
								}
							});
						} else {
							db.execSQL("insert into chat_user(uid,name,avatar,content,unread,stick_time,time) values(?,?,?,?,?,?,?);",
									new String[]{String.valueOf(liveChatUserlogRow.getUid()), userId_nickname, userId_avatar, liveChatUserlogRow.getContent(), String.valueOf(liveChatUserlogRow.getUnread()),
									"0", String.valueOf(liveChatUserlogRow.getTime())});
							db.close();
							sendMsgTohandlers(liveChatUserlogRow);
						}
					}
	    		}
				else {
					// With no cursor the write is skipped, but listeners are still notified.
					db.close();
					sendMsgTohandlers(liveChatUserlogRow);
				}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every conversation, or an empty list on error or an empty table.
	 */
	public List<ChatUserlogRow> select() {
		List<ChatUserlogRow> chatUserlogRows = new ArrayList<ChatUserlogRow>();
		
		try {		
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
	    		// stick_time DESC puts pinned rows, which hold positive seconds, ahead of unpinned
	    		// zeros, e.g. 500 before 0, and ties fall back to newest time first.
	    		Cursor cursor = db.rawQuery("select uid,name,avatar,content,unread,stick_time,time from chat_user order by stick_time DESC,time desc;", null);
	    		if(cursor != null) {
	    			while(cursor.moveToNext()) {
	    				ChatUserlogRow liveChatUserlogRow = new ChatUserlogRow();
	    				liveChatUserlogRow.setUid(cursor.getInt(0));
	    				liveChatUserlogRow.setName(cursor.getString(1));
	    				liveChatUserlogRow.setAvatar(cursor.getString(2));
	    				liveChatUserlogRow.setContent(cursor.getString(3));
	    				liveChatUserlogRow.setUnread(cursor.getInt(4));
	    				liveChatUserlogRow.setStickTime(cursor.getLong(5));
	    				liveChatUserlogRow.setTime(cursor.getLong(6));
	    				chatUserlogRows.add(liveChatUserlogRow);
	    			}
					cursor.close();
	    		}
				db.close();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chatUserlogRows;
	}
	
	/**
	 * Returns null when no row matches uid or on error; stick_time is not selected, so the
	 * returned row's stick time keeps ChatUserlogRow's own starting value.
	 */
	public ChatUserlogRow selectWithUserId(int uid) {
		ChatUserlogRow liveChatUserlogRow = null;
		
		try {		
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
	    		Cursor cursor = db.rawQuery("select uid,name,avatar,content,unread,time from chat_user where uid=?;", new String[]{String.valueOf(uid)});
	    		if(cursor != null) {
	    			if(cursor.moveToNext()) {
	    				liveChatUserlogRow = new ChatUserlogRow();
	    				liveChatUserlogRow.setUid(cursor.getInt(0));
	    				liveChatUserlogRow.setName(cursor.getString(1));
	    				liveChatUserlogRow.setAvatar(cursor.getString(2));
	    				liveChatUserlogRow.setContent(cursor.getString(3));
	    				liveChatUserlogRow.setUnread(cursor.getInt(4));
	    				liveChatUserlogRow.setTime(cursor.getLong(5));
	    			}
					cursor.close();
	    		}
				db.close();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return liveChatUserlogRow;
	}
	
	/**
	 * Total unread across all conversations; not wrapped in try, so database exceptions reach the
	 * caller.
	 */
	public int sumUnread() {
		int sumUnread = 0;
		
		db = dbHelper.getWritableDatabase();
		if(db != null) {
    		Cursor cursor = db.rawQuery("select sum(unread) from chat_user;", null);
    		if(cursor != null) {
    			// The aggregate yields one row, so the loop assigns at most once.
    			while(cursor.moveToNext())
    				sumUnread = cursor.getInt(0);
				cursor.close();
    		}
			db.close();
    	}
		
		return sumUnread;
	}
	
	public void deleteWithUserId(int uid) {
		try {
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
	    		db.execSQL("delete from chat_user where uid=?;", new String[] {String.valueOf(uid)});
				db.close();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pinning stores the current time in whole seconds, e.g. a clock of 12345678 ms stores 12345;
	 * unpinning stores 0.
	 */
	public void stickWithUserId(int uid, boolean isStick) {
		long stickTime = 0;
		if(isStick)
			stickTime = System.currentTimeMillis() / 1000;
		try {
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
	    		db.execSQL("update chat_user set stick_time=? where uid=?;", new String[] {String.valueOf(stickTime), String.valueOf(uid)});
				db.close();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the unread count for one conversation; sendMsgTohandlers calls it once that
	 * conversation's messages have been handed to the open chat.
	 */
	public void readWithUserId(int uid) {
		try {
			db = dbHelper.getWritableDatabase();
			
			if(db != null) {
	    		db.execSQL("update chat_user set unread=0 where uid=?;", new String[] {String.valueOf(uid)});
				db.close();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows with no unread count skip both delivery and notification. The static handler and
	 * recvUid of ChatBaseActivity stand for the open conversation, so a chat showing another user
	 * falls to the notification branch.
	 */
	private void sendMsgTohandlers(ChatUserlogRow liveChatUserlogRow) {		
		// 收到的消息: 打开着的会话直接显示，否则通知栏提醒
		if (liveChatUserlogRow.getUnread() > 0) {
			if (ChatBaseActivity.handler != null && ChatBaseActivity.recvUid == liveChatUserlogRow.getUid()) {
				ChatDatabase chatDatabase = new ChatDatabase(context, myUid);
				for (ChatRow row : chatDatabase.selectWithUnread(liveChatUserlogRow.getUid()))
					IMClient.tell(ChatBaseActivity.handler, ChatBaseActivity.NEWCHAT, row);
				// 已交给会话的不再重复交，未读先清零再通知列表和角标
				chatDatabase.updateAllStateToRead(liveChatUserlogRow.getUid());
				readWithUserId(liveChatUserlogRow.getUid());
			} else {
				NotificationUtils.showChatNotification(context, liveChatUserlogRow, NotificationUtils.DEFAULT_ALL);
			}
		}
		// Sent on every call, including rows with zero unread, with a null payload, so receivers
		// get no row data.
		IMClient.tell(MessageActivity.handler, MessageActivity.NEWCHAT, null);
		IMClient.tell(MainActivity.mHandler, MainActivity.NEWCHAT, null);
	}
}
