/*
 * Creates and opens the per-user chat database whose file name ChatDatabase supplies, defining a
 * message table and a chat_user recent-conversation table on first creation. onUpgrade only logs,
 * so raising DATABASE_VERSION changes no tables.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miveto.voicelove.util.LogUtil;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = ChatDatabaseHelper.class.getSimpleName();

	/**
	 * Stored by SQLite in the file; onCreate runs only when no file exists yet.
	 */
	private static final int DATABASE_VERSION = 1;

	public ChatDatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// message(消息表)
		db.execSQL("create table message(id integer primary key,send_id integer,recv_id integer,state integer,content text,type integer,time text);");
		// chat_user(最近会话表)
		db.execSQL("create table chat_user(uid integer primary key,name text,avatar text,content text,unread integer,stick_time,time text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(TAG, "onUpgrade oldVersion " + oldVersion + "  newVersion " + newVersion);
	}

}
