/*
 * Static helpers used across the app. It identifies the app and the device, hashes strings, picks
 * storage folders, downloads and saves images, and formats chat times. Both time formatters take
 * Unix seconds and decide between today, yesterday, this year or another year by comparing local
 * midnights. Folder helpers create their folders on every call and prefer app-specific external
 * storage.
 */
package com.miveto.voicelove.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CommonUtil {

	public static boolean isEmpty(String s) {
		// Only null and "" count as empty; whitespace does not.
		return s == null || s.length() == 0;
	}

	public static DisplayImageOptions avatarDisplayImageOptions() {
		// RGB_565 uses half the memory per pixel of ARGB_8888 but has no transparency.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the app's own package can't be found.
			return 0;
		}
	}

	/** manifest 中 meta-data UMENG_CHANNEL 的值，没有时为 "official" */
	public static String getUmengChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// The value is converted with String.valueOf, so a numeric meta-data value comes back
			// as text.
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "official";
	}

	/** 包名的最后一段，如 com.miveto.voicelove → voicelove */
	public static String getSimplePackageName(Context context) {
		String name = context.getPackageName();
		// A name with no dot is returned whole, because lastIndexOf gives -1 and the substring
		// starts at 0.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** 本机安装后首次生成并保存的 id */
	public static String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		// Made once per install: 32 hex characters without dashes. Clearing app data produces a
		// new one.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	/** 小写十六进制 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0–255 makes each byte print as exactly two digits, for example -1
				// becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this path is not expected in
			// normal runs.
			throw new RuntimeException(e);
		}
	}

	public static long getFileSize(File file) {
		// A null or missing file counts as size 0.
		return file != null && file.exists() ? file.length() : 0;
	}

	/** 图片目录（末尾无 "/"），含 temp 子目录 */
	public static String getImagePath(Context context) {
		File dir = appDir(context, "image");
		// mkdirs does nothing when the folder already exists, so repeated calls are harmless.
		new File(dir, "temp").mkdirs();
		return dir.getAbsolutePath();
	}

	/** 录音目录（末尾无 "/"） */
	public static String getAudioPath(Context context) {
		return appDir(context, "audio").getAbsolutePath();
	}

	private static File appDir(Context context, String name) {
		File dir = context.getExternalFilesDir(name);
		if (dir == null) {
			// getExternalFilesDir returns null when shared storage is unavailable, so internal
			// storage is used instead.
			dir = new File(context.getFilesDir(), name);
		}
		dir.mkdirs();
		return dir;
	}

	public static String genderStr(int gender) {
		// 1 means male and 2 means female; any other value means unknown.
		return gender == 1 ? "男" : gender == 2 ? "女" : "未知";
	}

	/** 下载图片，失败时为 null */
	public static Bitmap getBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Network work with 15-second connect and read timeouts. Android rejects it on the
			// main thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed and the connection released even when decoding throws.
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 存入相册目录 goodnight_save 并通知媒体库 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "goodnight_save");
		dir.mkdirs();
		// Files are named by the current time in milliseconds, which keeps them apart.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// The scan broadcast makes the gallery show the new file.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 聊天消息时间，time 为秒：今天 HH:mm，昨天 "昨天 HH:mm"，今年 MM-dd HH:mm，否则 yyyy-MM-dd HH:mm */
	public static String getChatTime(Context context, long time) {
		// For a time yesterday at 21:30, days is 1 and the result is "昨天 21:30".
		int days = daysAgo(time);
		String hm = format("HH:mm", time);
		if (days == 0) return hm;
		if (days == 1) return "昨天 " + hm;
		return format(sameYear(time) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", time);
	}

	/** 会话列表时间，time 为秒：今天 HH:mm，昨天 "昨天"，今年 MM-dd，否则 yyyy-MM-dd */
	public static String getChatLogTime(Context context, long time) {
		int days = daysAgo(time);
		if (days == 0) return format("HH:mm", time);
		if (days == 1) return "昨天";
		return format(sameYear(time) ? "MM-dd" : "yyyy-MM-dd", time);
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time * 1000));
	}

	/**
	 * Future times give a negative count, so they fall through to the date formats.
	 */
	private static int daysAgo(long time) {
		Calendar today = dayStart(System.currentTimeMillis());
		Calendar day = dayStart(time * 1000);
		// Rounding instead of truncating covers days of 23 or 25 hours. For example, 23 hours is
		// 0.958 days, which rounds to 1.
		return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
	}

	private static Calendar dayStart(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static boolean sameYear(long time) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Both years are taken in the default time zone.
		c.setTimeInMillis(time * 1000);
		return c.get(Calendar.YEAR) == year;
	}

	/** 按分隔符拆成可修改的列表，空串得空列表 */
	public static ArrayList<String> convertStrToList(String str, String separator) {
		if (isEmpty(str)) {
			return new ArrayList<String>();
		}
		// Pattern.quote makes separators such as "." or "|" match literally. split drops trailing
		// empty parts, so "1,2," gives [1, 2]. Copying into an ArrayList makes the fixed-size list
		// from Arrays.asList modifiable.
		return new ArrayList<String>(Arrays.asList(str.split(java.util.regex.Pattern.quote(separator))));
	}
}
