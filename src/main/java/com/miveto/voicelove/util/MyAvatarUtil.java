/*
 * Shows the current user's avatar at one of three sizes and caches each size as a JPEG file in the
 * app's image directory. showMyAvatar picks the file name and stored URL for the level. It draws
 * the cached file when it exists and otherwise passes the full URL to saveAndShowAvatar. That
 * starts SaveAndShowAvatarTask, which downloads and decodes the image off the main thread, writes
 * it to the same file so later calls read it locally, and sets it on the view when done.
 */
package com.miveto.voicelove.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.miveto.voicelove.UserInfoKeeper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyAvatarUtil {
	
	/**
	 * Level codes accepted by getMyAvatarPath and showMyAvatar; any value other than HD or BIG
	 * falls back to the normal size.
	 */
	public static final int AVATAR_LEVEL_NORMAL = 1;
	public static final int AVATAR_LEVEL_BIG = 2;
	public static final int AVATAR_LEVEL_HD = 3;
	
	public static final String AVATAR_NORMAL = "avatar.jpeg";
	public static final String AVATAR_BIG = "avatar_big.jpeg";
	public static final String AVATAR_HD = "avatar_hd.jpeg";
	
	public MyAvatarUtil() {}

	/**
	 * Builds the cache path for a level: level 2 gives the image directory plus
	 * "/avatar_big.jpeg", while 0 or 7 give the directory plus "/avatar.jpeg".
	 */
	public static String getMyAvatarPath(Context ctx, int level) {
		String avatar_path = "";
		if(level == AVATAR_LEVEL_HD) {
			avatar_path = CommonUtil.getImagePath(ctx) + "/" + AVATAR_HD;
		} else if(level == AVATAR_LEVEL_BIG) {
			avatar_path = CommonUtil.getImagePath(ctx) + "/" + AVATAR_BIG;
		} else {
			avatar_path = CommonUtil.getImagePath(ctx) + "/" + AVATAR_NORMAL;
		}
		return avatar_path;
	}
	
	public static void showMyAvatar(Context ctx, final ImageView avatar_image_view, int level) {
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(ctx);
		String head_domain = sharedUtil.getImageUrl();
		String avatar_url = "";
		String save_name = "";
		if(level == AVATAR_LEVEL_HD) {
			save_name = AVATAR_HD;
			avatar_url = UserInfoKeeper.readHdAvatar(ctx);
		} else if(level == AVATAR_LEVEL_BIG) {
			save_name = AVATAR_BIG;
			avatar_url = UserInfoKeeper.readBigAvatar(ctx);
		} else {
			save_name = AVATAR_NORMAL;
			avatar_url = UserInfoKeeper.readAvatar(ctx);
		}
		String avatar_path = CommonUtil.getImagePath(ctx) + "/" +save_name;
		File avatar_file = new File(avatar_path);
		// Once a cached file exists it is always used, so a changed avatar URL is not fetched
		// again while that file is present.
		if(avatar_file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(avatar_path);
			avatar_image_view.setImageBitmap(bitmap);
		} else {
			// With no stored URL nothing is drawn and the view keeps its current image.
			if(avatar_url.length() > 0) {
				// The stored value is appended to the image domain from shared preferences to form
				// the download address.
				saveAndShowAvatar(ctx, head_domain+avatar_url, save_name, avatar_image_view);
			}
		}
	}
	
	public static void saveAndShowAvatar(Context ctx,String url, String save_name, ImageView avatar_image_view) {
		SaveAndShowAvatarTask task = new SaveAndShowAvatarTask(ctx, url, save_name, avatar_image_view);
		task.execute();
	}
	
	private static class SaveAndShowAvatarTask extends AsyncTask<Void, Void, Bitmap> {
		
		private Context context;
		private String mUrl;
		private String save_name;
		private ImageView avatar_image_view;

		public SaveAndShowAvatarTask(Context context, String url, String name, ImageView avatar_image_view) {
			this.context = context;
			this.mUrl = url;
			this.save_name = name;
			this.avatar_image_view = avatar_image_view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String cache_dir = CommonUtil.getImagePath(context);
			File cacheDir=new File(cache_dir);
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// A null or empty name falls back to the normal avatar file.
			if(save_name == null || save_name.equals("")) {
				save_name = AVATAR_NORMAL;
			}
			File targetFile=new File(cache_dir, save_name);
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(mUrl);
				// 通过URL获取连接
				conn = (HttpURLConnection) url
						.openConnection();
				// Only the connect phase is limited, to five seconds.
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// 允许输入流
				conn.setDoInput(true);
				// 获取相应状态码
				if (conn.getResponseCode() == 200) {
					// 从返回的输入流中解析出Bitmap实例
					is = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					// 不是图片时不建缓存文件，下次仍会下载
					if (bitmap != null) {
						fos = new FileOutputStream(targetFile);
						// The decoded bitmap is re-encoded as JPEG at quality 100, so the cached
						// file holds this re-encoding rather than the downloaded bytes.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					}
					return bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) conn.disconnect();
			}
			// Reached on a non-200 status or any exception, in which case onPostExecute leaves the
			// view unchanged.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the view can be updated here.
			if (result != null) {
				if(avatar_image_view!=null){
					avatar_image_view.setImageBitmap(result);
				}
				
			}
		}
	}

}
