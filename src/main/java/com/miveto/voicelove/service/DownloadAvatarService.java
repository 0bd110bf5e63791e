/*
 * Builds each avatar URL from the stored image base URL plus the file name kept for that size, and
 * hands it to an AsyncTask that fetches, decodes and re-encodes the image as a JPEG named after
 * the size constant in the image directory. onStartCommand sets taskCount before any task starts,
 * and every task decrements it after its attempt. The task that brings it to zero calls stopSelf,
 * so the three ACTION_ALL downloads keep the service alive until the last one ends.
 */
package com.miveto.voicelove.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;

import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.MyAvatarUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the user's avatar images into the image path. The action picks the sizes, and the
 * service stops itself once taskCount downloads have ended, whether they succeeded or not.
 */
public class DownloadAvatarService extends Service {
	
	private static final String TAG = DownloadAvatarService.class.getSimpleName();
	public final static String ACTION_ALL = "action_download_all_avatar";
	public final static String ACTION_HD = "action_download_hd_avatar";
	public final static String ACTION_BIG = "action_download_big_avatar";
	public final static String ACTION_NORMAL = "action_download_normal_avatar";
	
	/**
	 * Base URL read once in onCreate. Each download URL is this value followed directly by the
	 * stored avatar file name, with no separator added.
	 */
	private String imageUrl;
	/**
	 * Shared by every task of the latest start command. It is decremented on the tasks' background
	 * threads, and the decrement that reaches 0 stops the service.
	 */
	private int taskCount=0;

	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
				.getInstance(DownloadAvatarService.this);
		imageUrl = sharedPreferencesUtil.getImageUrl();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String downUrl = null;
		
		// 系统重启粘性服务时 intent 为 null
		String action = intent != null ? intent.getAction() : null;
		
		// ACTION_ALL fetches all three sizes, so three downloads end before stopSelf. Any other
		// action is a single download, and a missing or unrecognized action gets the normal avatar.
		if(ACTION_ALL.equals(action)){
			taskCount =3;
			downUrl = imageUrl+UserInfoKeeper.readAvatar(DownloadAvatarService.this);
			new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_NORMAL).execute();
			
			downUrl = imageUrl+UserInfoKeeper.readBigAvatar(DownloadAvatarService.this);
			new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_BIG).execute();
			
			downUrl = imageUrl+UserInfoKeeper.readHdAvatar(DownloadAvatarService.this);
			new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_HD).execute();
		}else{
			taskCount =1;
			
			if(ACTION_HD.equals(action)){
				downUrl = imageUrl+UserInfoKeeper.readHdAvatar(DownloadAvatarService.this);
				new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_HD).execute();
			}else if(ACTION_BIG.equals(action)){
				downUrl = imageUrl+UserInfoKeeper.readBigAvatar(DownloadAvatarService.this);
				new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_BIG).execute();
			}else{
				downUrl = imageUrl+UserInfoKeeper.readAvatar(DownloadAvatarService.this);
				new DownloadAvatarTask(downUrl, MyAvatarUtil.AVATAR_NORMAL).execute();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One download per instance. saveName is a MyAvatarUtil size constant and also becomes the
	 * file name, so each size overwrites its own file.
	 */
	private class DownloadAvatarTask extends AsyncTask<Void, Void, Object> {

		private String mUrl;
		private String saveName = "";

		public DownloadAvatarTask(String url, String saveName) {
			mUrl = url;
			this.saveName = saveName;
		}

		@Override
		protected Object doInBackground(Void... params) {
			// The directory is created on demand, so the first download works on a fresh install.
			String cache_dir = CommonUtil.getImagePath(DownloadAvatarService.this);
			File dirFile = new File(cache_dir);
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}
			
			// A null or empty name falls back to the normal-size file name.
			if (saveName == null || saveName.equals("")) {
				saveName = MyAvatarUtil.AVATAR_NORMAL;
			}

			File file = new File(cache_dir, saveName);
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			
			try {
				URL url = new URL(mUrl);
				conn = (HttpURLConnection) url.openConnection();
				// Connect timeout of 5 * 1000 = 5000 ms. No read timeout is set.
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Only a 200 response with a decodable image writes the file. Any other code, body or
				// an exception leaves the earlier file as it was.
				if (conn.getResponseCode() == 200) {
					is = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						fos = new FileOutputStream(file);
						// The image is always written as JPEG at quality 100, whatever format the
						// server sent.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					}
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
			// 成功或失败都算结束一个任务，全部结束后停止服务
			taskCount --;
			if(taskCount==0){
				stopSelf();
			}
			return null;
		}
	}
}
