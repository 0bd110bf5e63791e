/*
 * Saves the current user's UserInfo by Java-serializing it, turning the bytes into Base64 text
 * without line breaks, and storing that text in one private preferences entry; reading reverses
 * these steps. Each single-field write reads the whole object, changes that field and writes the
 * whole object back. Reads never return null, so the avatar readers use the fields directly and
 * hand back "" for missing ones.
 */
package com.miveto.voicelove;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.Context;
import android.util.Base64;

import com.miveto.voicelove.models.UserInfo;

/**
 * 当前用户信息：序列化后以 Base64 存在 SharedPreferences "user_info" 的 "user_info" 键中
 */
public class UserInfoKeeper {

	private static final String PREFS = "user_info";
	private static final String KEY = "user_info";

	public static void writeUserInfo(Context context, UserInfo userInfo) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(userInfo);
			// Closing flushes the object stream's buffer into bos. Taking bos's bytes before the
			// close could leave out the tail of the data.
			oos.close();
			// commit writes synchronously, so a read that follows sees the new value.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString(KEY, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			// When a step fails, nothing is stored and the previous entry stays as it was.
			e.printStackTrace();
		}
	}

	public static UserInfo readUserInfo(Context context) {
		String s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
		if (s != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
				Object o = ois.readObject();
				ois.close();
				if (o instanceof UserInfo) {
					return (UserInfo) o;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when there is no entry, when the Base64 or deserialization fails, or when the
		// object is another class. Callers then get an empty UserInfo.
		return new UserInfo();
	}

	public static String readAvatar(Context context) {
		return orEmpty(readUserInfo(context).avatar);
	}

	public static String readBigAvatar(Context context) {
		return orEmpty(readUserInfo(context).bigAvatar);
	}

	public static String readHdAvatar(Context context) {
		return orEmpty(readUserInfo(context).hdAvatar);
	}

	public static void writeAvatar(Context context, String avatar) {
		UserInfo userInfo = readUserInfo(context);
		userInfo.avatar = avatar;
		writeUserInfo(context, userInfo);
	}

	public static void writeBigAvatar(Context context, String bigAvatar) {
		UserInfo userInfo = readUserInfo(context);
		userInfo.bigAvatar = bigAvatar;
		writeUserInfo(context, userInfo);
	}

	public static void clear(Context context) {
		// Removes every key in the "user_info" file, not only this entry.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
