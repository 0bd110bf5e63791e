/*
 * Plays one voice clip at a time through PlayerService and keeps a play state for an adapter to
 * show. The constructor registers a receiver for the service's play events, so destroy must be
 * called to unregister it. setAdapter must come before play, stop or any event, because each one
 * calls the adapter. Events move the state from requested to playing on start and reset it on
 * completion.
 */
package com.miveto.voicelove.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.miveto.voicelove.service.PlayerService;

/**
 * 这个对象和adapter 与 Activity对应的持有
 * 
 */
public class AudioPlayWorker {
	private Context context;

	/** 语音地址前缀 */
	private String voiceUrl;
	private String currentVoice;

	/*** 播放状态：0 停止，1 请求播放，2 开始播放 */
	private int playState = 0;
	/*** 广播接收者 */
	private PlayReceiver playReceiver;
	/** adapter */
	private ArrayAdapter<?> adapter;

	public AudioPlayWorker(Context context, String url) {
		super();
		this.context = context;
		this.voiceUrl = url;
		autoInit();
	}

	private void autoInit() {
		playReceiver = new PlayReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayerService.ACTION_PLAY_EVENT);
		context.registerReceiver(playReceiver, filter);
	}
	
	public void setAdapter(ArrayAdapter<?> adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * 播放、停止 切换
	 * @param newVoice 为空或为 -1 时忽略
	 */
	public void playControl(String newVoice){
		if (TextUtils.isEmpty(newVoice)
				|| "-1".equals(newVoice)) {
			return;
		}
		
		/*同一首语音再次点击则停止*/
		if(newVoice.equals(currentVoice)){
			// A second tap on the playing voice stops it, and reset clears currentVoice so a third
			// tap plays it again.
			stop();
			return;
		}
		
		this.currentVoice = newVoice;
		// ->播放
		play();
	}
	
	public String getCurrentVoice() {
		return currentVoice;
	}
	
	/*** 当前播放状态*/
	public int getPlayState(){
		return playState;
	}
	
	/**
	 * 停止或播放完成时复位
	 */
	private void reset() {
		currentVoice = null;
		playState = 0;
	}

	public void play() {
		playState = 1;
		adapter.notifyDataSetChanged();
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(PlayerService.ACTION_PLAY);
		// The prefix and voice id are joined with no separator, so prefix "v/" and id "7" give
		// "v/7".
		intent.putExtra(PlayerService.KEY_VOICE, voiceUrl+currentVoice);
		context.startService(intent);
	}
	
	public void stop(){
		reset();
		adapter.notifyDataSetChanged();
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(PlayerService.ACTION_STOP);
		context.startService(intent);
	}

	public void destroy() {
		stop();
		context.unregisterReceiver(playReceiver);
	}

	/**
	 * 广播接收器
	 */
	private class PlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, and the state changes only for the start and complete
			// events.
			int event = intent.getIntExtra(PlayerService.KEY_PLAY_EVENT, -1);
			if (event == PlayerService.EVENT_ON_START) {
				playState = 2;
				adapter.notifyDataSetChanged();
			}

			if (event == PlayerService.EVENT_ON_COMPLETE) {
				reset();
				adapter.notifyDataSetChanged();
			}
		}
	}
}
