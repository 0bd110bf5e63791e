/*
 * Turns an image Uri into a file path. file Uris give their path directly. content Uris are looked
 * up in MediaStore's DATA column. Media-document Uris are first mapped to a row id in the external
 * images table.
 */
package com.miveto.voicelove.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class GetImageAbsolutePathUtil {

	/** file:// 直接取路径，content:// 查 MediaStore 的 DATA 列（媒体文档 URI 按 id 查），取不到时为 null */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				String selection = null;
				String[] selectionArgs = null;
				// 4.4 起的媒体文档 URI（document/image:501）对应 MediaStore 图片表中 id 为 501 的一行
				if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
					selection = MediaStore.Images.Media._ID + "=?";
					// For a document id such as "image:501", the part after the colon is the row
					// id. Other document providers go to the plain query below.
					selectionArgs = new String[] { uri.getLastPathSegment().split(":")[1] };
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, including errors and early returns.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}
