/*
 * Plays voice clips on request through start intents and reports playback progress by broadcast.
 * ACTION_PLAY passes the KEY_VOICE extra URL to a PlayerUtil created in onCreate, and ACTION_STOP
 * halts it. The player's start and complete callbacks each send an ACTION_PLAY_EVENT broadcast
 * whose KEY_PLAY_EVENT extra is EVENT_ON_START or EVENT_ON_COMPLETE. Destroying the service stops
 * playback.
 */
package com.miveto.voicelove.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miveto.voicelove.util.PlayerUtil;

public class PlayerService extends Service{
	
	public static final String KEY_VOICE = "key_voice";
	public static final String ACTION_PLAY = "playservice.action.play";
	public static final String ACTION_STOP = "playservice.action.stop";
	public static final String ACTION_PLAY_EVENT = "playservice.action.playevent";
	public static final String KEY_PLAY_EVENT = "key_play_event";
	public static final int EVENT_ON_START = 100;
	public static final int EVENT_ON_COMPLETE = 101;
	private PlayerUtil player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		player = new PlayerUtil();
		player.setOnPlayListener(listener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(player != null) {
			player.stop();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent does nothing here, so a restarted service stays silent.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_PLAY.equals(action)) {
				player.playUrl(intent.getStringExtra(KEY_VOICE));
			}
			if(ACTION_STOP.equals(action)) {
				player.stop();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Field initializers run when the instance is built, before onCreate, so this listener already
	 * exists when onCreate registers it.
	 */
	PlayerUtil.OnPlayListener listener = new PlayerUtil.OnPlayListener() {
		
		@Override
		public void onStart() {
			Intent intent = new Intent(ACTION_PLAY_EVENT);
			intent.putExtra(KEY_PLAY_EVENT, EVENT_ON_START);
			sendBroadcast(intent);
		}
		
		@Override
		public void onComplete() {
			Intent intent = new Intent(ACTION_PLAY_EVENT);
			intent.putExtra(KEY_PLAY_EVENT, EVENT_ON_COMPLETE);
			sendBroadcast(intent);
		}
	};
}
