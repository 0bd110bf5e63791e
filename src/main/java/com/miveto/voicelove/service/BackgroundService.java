package com.miveto.voicelove.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;

/**
 * Runs a background thread that reports the stored coordinates to "update_coordinate" every five
 * minutes until the service is destroyed.
 */
public class BackgroundService extends Service {

	private static final String TAG = BackgroundService.class.getSimpleName();
	private String apiUrl;
	private volatile boolean  stopUpdateCoordinate=false;
	
	private CoordinateUpdater mCoordinateUpdater;
	private SharedPreferencesUtil sharedPreferencesUtil;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(BackgroundService.this);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start command while the updater thread runs starts no second one.
		if (mCoordinateUpdater == null || !mCoordinateUpdater.isAlive()) {
			mCoordinateUpdater = new CoordinateUpdater();
			mCoordinateUpdater.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Ends the updater thread, waking it from its sleep.
		stopUpdateCoordinate = true;
		if (mCoordinateUpdater != null)
			mCoordinateUpdater.interrupt();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class CoordinateUpdater extends Thread {

		@Override
		public void run() {
			super.run();

			String uUrl = apiUrl + "update_coordinate";

			HttpUtils h = new HttpUtils();

			while (!stopUpdateCoordinate) {
				Double longitude = 0.0;
				Double latitude = 0.0;
				
				longitude = Double.parseDouble(sharedPreferencesUtil.getLongitude());
				latitude = Double.parseDouble(sharedPreferencesUtil.getLatitude());
				// Reporting ends when the stored longitude prints the same as Double.MIN_VALUE.
				if ((longitude + "").equals(Double.MIN_VALUE + "") || longitude == null)
					break;
				
				String url = uUrl + "?uid=" + sharedPreferencesUtil.getUid() + "&token="
						+ sharedPreferencesUtil.getToken() + "&longitude="
						+ longitude + "&latitude=" + latitude;
				LogUtil.d(TAG, "向服务器端发送坐标请求："+uUrl);
				// No callback is passed, so the response and any failure are ignored.
				h.send(HttpRequest.HttpMethod.GET, url, null, null);
				
				try {
					// 5 * 1000 * 60 = 300000 ms, five minutes between reports; an interrupt is
					// only logged, and the loop ends if the service was destroyed.
					sleep(5 * 1000 * 60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
