/*
 * Plays audio from a URL through one MediaPlayer and tracks a simple play state for callers.
 * playUrl resets the player and prepares asynchronously; onPrepared then starts playback and calls
 * the listener's onStart. onCompletion calls onComplete and marks the state complete. stop
 * releases the player, and the next playUrl creates a new one.
 */
package com.miveto.voicelove.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class PlayerUtil implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener  {
	
	public final static int STATE_COMPLETE = 0;
	public final static int STATE_PLAYING = 1;
	public final static int STATE_PAUSE = 2;
	
	private int playState = STATE_COMPLETE;
	
	private MediaPlayer mediaPlayer;
	
	private OnPlayListener listener;
	
	public PlayerUtil() {
		this.initMediaPlayer();
	}
	
	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}
	
	/**
	 * Resumes after pause; needs a live player, so play and pause must not follow stop without a
	 * playUrl in between.
	 */
	public void play() {
		mediaPlayer.start();
		if(listener != null){
			listener.onStart();
		}
		playState = STATE_PLAYING;
	}
	
	public void playUrl(String videoUrl) {
		try {
			if(mediaPlayer==null){
				this.initMediaPlayer();
			}
			
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepareAsync();
            // The state reads playing already during preparation, before onPrepared starts the
            // sound.
            playState = STATE_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
            // Reported like a playback error: as a completion, so callers reset their play state.
            onCompletion(mediaPlayer);
        }
    }
	
	public void pause() {
		mediaPlayer.pause();
		playState = STATE_PAUSE;
	}
	
	public void stop() {
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playState = STATE_COMPLETE;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		if(listener != null){
			listener.onStart();
		}
		playState = STATE_PLAYING;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(listener != null){
			listener.onComplete();
		}
		playState = STATE_COMPLETE;
	}

	public int getPlayState() {
		return playState;
	}

	public void setOnPlayListener(OnPlayListener listener){
		this.listener = listener;
	}

	public interface OnPlayListener {
		
		public void onStart();
		
		public void onComplete();
		
	}

}
