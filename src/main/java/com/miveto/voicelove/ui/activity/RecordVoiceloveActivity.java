/*
 * A press-and-hold voice recording screen. Pressing the record button starts RecordMeter and a
 * background countdown thread that moves a 1000-step progress bar across 30 seconds. Releasing the
 * button, a cancelled gesture or reaching the end all call completeRecord. Recordings shorter than
 * 1.5 seconds are dropped with a toast. Longer ones switch the controls to play, cancel and
 * confirm. The main-thread Handler is shared: the countdown thread posts ticks and time-up to it,
 * and the recorder posts volume readings that drive the waveform. The isRecording flag is read by
 * both the countdown loop and completeRecord.
 */
package com.miveto.voicelove.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.PlayerUtil;
import com.miveto.voicelove.util.RecordMeter;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.waveview.WaveformView;

import java.io.File;

public class RecordVoiceloveActivity extends BaseActivity {
	public static final String KEY_GOODNIGHT_TYPE = "goodnight_type";
	public static final String KEY_TO_UID = "to_uid";
	/**
	 * Default for KEY_GOODNIGHT_TYPE, and the only type value this code checks, in initComponent.
	 */
	public static final int GOODNIGHT_TYPE_WORLD = 3;	//广播
	
	private int goodnightType;
	private int toUid;
	
	private SharedPreferencesUtil sharedPreferencesUtil;
	private MfApplication mApplication;
	private MyReceiver receiver;
	private PlayerUtil player;
	private RecordMeter recorder;
	
	/* controls */
	private WaveformView mWaveformView;
	private ProgressBar progressBar;
	private TextView tv_top_title;
	private TextView tv_reminder;
	private TextView tv_record_disc;
	private ImageButton btn_record_start;
	private ImageButton btn_cancel;
	private ImageButton btn_ok;
	private ImageButton btn_record_play;
	
	protected boolean isRecording = false;
	/**
	 * Number of countdown steps and the progress bar's full scale. With TIMEUP this gives 30000 /
	 * 1000 = 30 ms per step.
	 */
	private int progress = 1000;//进度条最大刻度
	
	/**
	 * Incremented on the countdown thread, then read on the main thread by the handler and by
	 * completeRecord.
	 */
	private int currProgress;//进度
	private static final int MSG_TICK = 0x7d1;
	private static final int TIMEUP = 30*1000;//允许录音30秒
	private static final int MSG_TIMEUP = 0x7d2;
	private Handler mHandler;
	
	/**
	 * Swaps the play button between its stop and play icons as the player starts and finishes.
	 */
	PlayerUtil.OnPlayListener listener = new PlayerUtil.OnPlayListener() {
		@Override
		public void onStart() {
			btn_record_play.setBackgroundResource(R.drawable.button_record_stop_gray);
		}
		@Override
		public void onComplete() {
			btn_record_play.setBackgroundResource(R.drawable.button_record_play);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on for as long as this screen is open, so recording or playback isn't
		// interrupted by screen timeout.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_record_voicelove);
		
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		player = new PlayerUtil();
		player.setOnPlayListener(listener);
		recorder = new RecordMeter();
		
		// Built on the main thread, so the countdown thread's and the recorder's messages run here
		// and can touch views.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TICK:
					progressBar.setProgress(currProgress);
					break;
				case MSG_TIMEUP:
					completeRecord();
					break;
				// The message carries the volume as a boxed Float, which is unboxed into update.
				case RecordMeter.MSG_GET_VOLUME://录音音量回调
					Float f = (Float) msg.obj;
					update(f);
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		goodnightType = getIntent().getIntExtra(KEY_GOODNIGHT_TYPE, GOODNIGHT_TYPE_WORLD);//目前默认是世界
		// Always 0 on this screen, and passed unchanged to PostVoiceloveActivity.
		toUid = 0;
		// finish() only schedules closing. The rest of onCreate still runs, so the views and the
		// receiver are still set up and later released in onDestroy.
		if(!mApplication.isLogin()){
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
		}
		if (sharedPreferencesUtil.getMuteState()==1) {
			Toast.makeText(context, "抱歉，你目前还被关在小黑屋，暂时不能发晚安，如有疑义，请前往“设置->意见反馈”解释", Toast.LENGTH_LONG).show();
			finish();
		}
		initComponent();
		bindEvent();
		
		receiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MY_RECEIVER");
        registerReceiver(receiver, intentFilter);
	}
	
	private void initComponent() {
		((ImageView) findViewById(R.id.ivTopLeftImg)).setImageResource(R.drawable.icon_close_alpha);
		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		mWaveformView = (WaveformView) findViewById(R.id.waveform_view);
		progressBar = (ProgressBar) findViewById(R.id.record_progress);
		tv_reminder = (TextView) findViewById(R.id.tv_reminder);
		tv_record_disc = (TextView) findViewById(R.id.tv_record_disc);
		btn_record_start = (ImageButton) findViewById(R.id.btn_record_start);
		btn_cancel =  (ImageButton) findViewById(R.id.btn_cancel);
		btn_ok = (ImageButton)  findViewById(R.id.btn_ok);
		btn_record_play = (ImageButton) findViewById(R.id.btn_record_play);
		if(goodnightType ==GOODNIGHT_TYPE_WORLD){
			tv_top_title.setText("发布觅语");
			tv_reminder.setText("从语音开始，跟懂你的人谈一场轻恋爱");
		}
	}

	private void bindEvent() {
		btn_record_start.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// The application-wide doing state stays true from press until release or
					// cancel.
					mApplication.setDoingState(true);
					startRecord();
					break;
				case MotionEvent.ACTION_UP:
					// Reports the release as a click for accessibility services, since this
					// listener consumes all touch events.
					v.performClick();
				case MotionEvent.ACTION_CANCEL:
					// ACTION_UP falls through: a gesture cancelled by the system ends the recording
					// like a release.
					mApplication.setDoingState(false);
					completeRecord();
					break;
				}
				return true;
			}
			
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (player!=null) {
					player.stop();
				}
				
				String audiopath = recorder.getRecordName();
				// A size below 1 byte means the recording is empty or missing, for example when
				// the microphone permission is denied.
				if (CommonUtil.getFileSize(new File(recorder.getRecordName()))< 1) {
					Toast.makeText(context, "录音异常或录音权限被禁止，请到手机系统设置中开启录音权限", Toast.LENGTH_LONG).show();
				}else {
					Intent intent = new Intent(context,PostVoiceloveActivity.class);
					intent.putExtra(PostVoiceloveActivity.KEY_GOODNIGHT_TYPE, goodnightType);
					intent.putExtra(PostVoiceloveActivity.KEY_TO_UID, toUid);
					intent.putExtra(PostVoiceloveActivity.KEY_AUDIO, audiopath);
					startActivity(intent);
					finish();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Playback is stopped only if it hasn't already finished.
				if (player!=null && player.getPlayState() != PlayerUtil.STATE_COMPLETE) {
					player.stop();
				}
				// Returns the bar to the first step, the same start value that startRecord uses.
				if(progressBar!=null){progressBar.setProgress(1);}
				btn_cancel.setVisibility(View.INVISIBLE);
				btn_ok.setVisibility(View.INVISIBLE);
				btn_record_start.setVisibility(View.VISIBLE);
				btn_record_play.setVisibility(View.GONE);
				btn_record_play.setBackgroundResource(R.drawable.button_record_play);
				tv_record_disc.setVisibility(View.VISIBLE);
				tv_reminder.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				// Removes the cancelled recording from disk. The recorder is expected to write to
				// this same path on the next press.
				String audiopath =recorder.getRecordName();
				File audiofile = new File(audiopath);
				if(audiofile.exists()){
					audiofile.delete();
				}
			}
		});
		
		btn_record_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles playback: anything except the playing state starts the file from the
				// beginning, and playing stops it.
				if (player.getPlayState() != PlayerUtil.STATE_PLAYING) {
					String audiopath = recorder.getRecordName();
					player.playUrl(audiopath);
					btn_record_play.setBackgroundResource(R.drawable.button_record_stop_gray);
				}else {
					player.stop();
					btn_record_play.setBackgroundResource(R.drawable.button_record_play);
				}
			}
		});
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player!=null) {
					player.stop();
				}
				finish();
				overridePendingTransition(R.anim.activity_up_close, 0);
			}
		});
		
		
	}

	private void update(final float volume) {
		mWaveformView.post(new Runnable() {
			public void run() {
				// Scales the raw volume into the waveform's amplitude. For example, 20000 × 0.1 /
				// 2000 = 1.0, and 0 flattens the wave.
				mWaveformView.updateAmplitude(volume * 0.1f/ 2000.0f);
			}
		});
	}

	private void startRecord() {
		// The recorder gets the shared handler so it can post MSG_GET_VOLUME readings.
		recorder.start(context, mHandler);
		
		isRecording = true;
		currProgress = 1;
		progressBar.setVisibility(View.VISIBLE);
		mWaveformView.setVisibility(View.VISIBLE);
		tv_reminder.setVisibility(View.GONE);
		//开始倒计时进度条变化
		Thread thread = new Thread(new CountdownThread());
		thread.start();
	}
	
	private void stopRecord() {
		recorder.stop();
		isRecording = false;
		mWaveformView.setVisibility(View.INVISIBLE);
		update(0.0f);
	}
	
	private void completeRecord() {
		if (isRecording) {
			// Elapsed ms is the step count × 30. For example, 50 steps gives 1500 ms and is kept,
			// while 49 steps gives 1470 ms and is too short. The largest product is 1000 × 30000,
			// which fits in an int.
			int playtime = (currProgress*TIMEUP/progress);
			if ( playtime < 1500) {//小于1.5秒不提交
				// Cleared right away so the countdown loop exits. Only the recorder stop and the
				// toast wait the 1050 ms. A new press within that time keeps the recorder going.
				isRecording = false;
				mWaveformView.setVisibility(View.INVISIBLE);
				update(0.0f);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// If a new press restarted recording during the delay, the recorder is
						// left running.
						if (!isRecording) {
							recorder.stop();
						}
						Toast.makeText(context, "录音时间太短啦", Toast.LENGTH_SHORT).show();
					}
				}, 1050);
			}else {
				stopRecord();
				// Even after a long enough recording, an empty file still triggers the permission
				// warning. The controls switch to review mode either way.
				if (CommonUtil.getFileSize(new File(recorder.getRecordName()))< 1) {
					Toast.makeText(context, "录音异常或录音权限被禁止，请到手机系统设置中开启录音权限", Toast.LENGTH_LONG).show();
				}
				
				btn_cancel.setVisibility(View.VISIBLE);
				btn_ok.setVisibility(View.VISIBLE);
				btn_record_start.setVisibility(View.INVISIBLE);
				btn_record_play.setVisibility(View.VISIBLE);
				tv_record_disc.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(receiver != null){
			unregisterReceiver(receiver);//销毁广播接收器
		}
        
		if (player!=null) {
			player.stop();
		}
		// 录音中关闭页面：结束倒计时并释放录音机
		isRecording = false;
		recorder.stop();

		super.onDestroy();
	}
	
	/**
	 * Any broadcast with the custom MY_RECEIVER action closes this screen.
	 */
	private class MyReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			RecordVoiceloveActivity.this.finish();			
		}
	}
	
	private class CountdownThread implements Runnable {
		/**
		 * 30000 / 1000 = 30 ms between steps.
		 */
		int sleep=TIMEUP/progress;
		CountdownThread(){}
		
		public void run() {
			while (isRecording) {
				try {
					Thread.sleep(sleep);
					// Starting at 1, the count reaches 1000 after 999 steps, about 29.97 s. At
					// that point MSG_TIMEUP is sent and the loop breaks.
					currProgress++;
					Message msg = new Message();
					if (currProgress < progress) {
						msg.what = MSG_TICK;
						mHandler.sendMessage(msg);
					}else {
						msg.what = MSG_TIMEUP;
						mHandler.sendMessage(msg);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
