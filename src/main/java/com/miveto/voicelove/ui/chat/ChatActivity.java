/*
 * Runs the sending side of the chat screen: switching between typed text and hold-to-record voice,
 * recording with a live volume icon and a 60-second limit, and sending camera or gallery images.
 * Pressing the audio button starts the RecordMeter and a tick thread. Releasing it either discards
 * a clip that is too short or canceled, or uploads the file. Each upload callback inserts a
 * pending row into the database and list in onStart. On the server's reply it fills in the media
 * URL and passes the row to IMClient, or writes "-1" into its media fields. Earpiece mode is read
 * from preferences once; it sets audio routing on resume and pause and drives the play-event
 * receiver registered in onCreate.
 */
package com.miveto.voicelove.ui.chat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.Consts;
import com.miveto.voicelove.R;
import com.miveto.voicelove.service.PlayerService;
import com.miveto.voicelove.util.BitmapCompressor;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.GetImageAbsolutePathUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.RecordMeter;
import com.miveto.voicelove.widget.ActionSheet;
import com.miveto.voicelove.widget.LoadingProgress;
import com.calsatix.strings.GnIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 * 
 */
public class ChatActivity extends ChatBaseActivity
{
	private static final int TIMEUP = 60 * 1000; // 录音限时60秒
	/**
	 * recordHandler dispatches both codes in the same switch as RecordMeter.MSG_GET_VOLUME.
	 */
	private static final int MSG_TICK = 0x07d1;
	private static final int MSG_TIMEUP = 0x07d2;

	// 拍照
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
	// 从相册中选择
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	// api 地址
	private String apiUrl;
	// 是否语音输入
	private boolean isAudio = false;
	/**
	 * UI控件声明
	 */
	private ImageView img_add_btn;
	/**
	 * Hold-to-record button, visible only while isAudio is true; it replaces chatEditText.
	 */
	private Button btn_audio;
	private LinearLayout layout_record_popup;
	private ImageView img_record_mic;
	private TextView tv_cutdown;
	private TextView tv_record_tips;

	/**
	 * 录音
	 */
	private RecordMeter recorder;
	/**
	 * Built on the UI thread, so volume and tick messages sent from other threads are handled
	 * where views may be changed.
	 */
	private Handler recordHandler;
	// 是否正在录音
	private boolean isRecording = false;
	// 是否取消录音
	private boolean isCanceled = false;
	// 滑动录音时的y轴坐标
	private float downY;
	// 录音时长，单位为s
	private volatile int duration;
	// 当前录音的计时线程
	private volatile Thread countdownThread;

	/**
	 * 拍照
	 */
	private Uri photoUri;
	/**
	 * Absolute image path resolved from photoUri in doPhoto and read by uploadImage's background
	 * task.
	 */
	private String picPath;

	// 上传图片的临时文件
	private File tempImageFile;

	// 听筒模式
	private AudioManager audioManager;
	/**
	 * Fixed at creation from preferences; onResume, onPause and playReceiver only read it.
	 */
	private boolean isEarpiece = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read once here; both upload URLs append an endpoint name directly to this value.
		apiUrl = sharedPreferencesUtil.getApiUrl();
		/*--------录音-----------*/
		recorder = new RecordMeter();
		recordHandler = new Handler(new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case RecordMeter.MSG_GET_VOLUME:
					// 录音音量更新
					updateDisplay((Float) msg.obj);
					break;
				case MSG_TICK:
					LogUtil.d(TAG, duration + "");
					// Remaining seconds: duration 50 gives 10, so the countdown shows "10";
					// duration 49 gives 11 and the mic icon stays.
					int cutdown = 60 - duration;
					// While the finger is slid up, the cancel icon stays instead of the countdown.
					if (cutdown <= 10 && !isCanceled)
					{// 录音剩余时间不足10秒且未取消则显示倒计时
						img_record_mic.setVisibility(View.GONE);
						tv_cutdown.setVisibility(View.VISIBLE);
						tv_cutdown.setText(cutdown + "");
					}
					break;
				case MSG_TIMEUP:
					// Time-up stops the recorder and shows the time-up note, but the popup stays
					// open. On the later ACTION_UP, completeRecord sees duration 60 and uploads
					// the clip unless it was canceled.
					stopRecord();
					showRecordHint(2);
					break;
				}
				return true;
			}
		});

		initEarpiece();

		initAd();
	}

	/**
	 * Registered in initEarpiece and unregistered in onDestroy.
	 */
	BroadcastReceiver playReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			if (intent == null) return;

			// A missing extra gives -1, which reaches the default branch.
			int event = intent.getIntExtra(PlayerService.KEY_PLAY_EVENT, -1);
			switch (event)
			{
			case PlayerService.EVENT_ON_START:
				// The start event shows a toast only in earpiece mode.
				if (isEarpiece)
				{
					Toast.makeText(ctx, "当前处于听筒模式", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;

			}

		}
	};

	private void initEarpiece()
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Any stored value other than 1 means speaker mode.
		if (sharedPreferencesUtil.getEarpieceModeState() == 1)
		{
			isEarpiece = true;
		}
		else
		{
			isEarpiece = false;
		}

		// 接收播放事件的广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayerService.ACTION_PLAY_EVENT);
		// onCreate calls initEarpiece once, so this single registration pairs with the
		// unregisterReceiver call in onDestroy.
		registerReceiver(playReceiver, filter);
	}

	@Override
	protected void initComponent()
	{
		super.initComponent();

		img_add_btn = (ImageView) findViewById(R.id.img_add_btn);
		btn_audio = (Button) findViewById(R.id.btn_audio);

		// 默认语音输入
		tv_send.setText("语音");
		/*********---录音提示框----------*******/
		layout_record_popup = (LinearLayout) findViewById(R.id.layout_record_popup);
		img_record_mic = (ImageView) findViewById(R.id.img_record_mic);
		tv_cutdown = (TextView) findViewById(R.id.tv_cutdown);
		tv_record_tips = (TextView) findViewById(R.id.tv_record_tips);
	}

	@Override
	protected void bindEvent()
	{
		super.bindEvent();
		/********--添加图片--*********/
		img_add_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A mute state of 1 blocks image sending before any picker is shown.
				if (sharedPreferencesUtil.getMuteState() == 1)
				{
					Toast.makeText(context, "抱歉，你目前还被关在小黑屋，暂时不能发言，如有疑义，请前往“设置->意见反馈”解释", Toast.LENGTH_LONG).show();
					return;
				}

				// The style is applied before the sheet is constructed with this activity.
				setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet sheetView = new ActionSheet(ChatActivity.this);
				sheetView.setCancelButtonTitle("取消");
				sheetView.addItems("拍照", "从手机相册选择");
				sheetView.setItemClickListener(mSheetItemClickListener);
				sheetView.setCancelableOnTouchMenuOutside(true);
				sheetView.showMenu();
			}
		});
		// 输入为空时切换输入方式，否则发送文字
		tv_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button has two roles. After trimming, empty text toggles the input mode; for
				// example, "  " trims to empty and toggles instead of sending.
				String content = chatEditText.getText().toString().trim();
				if (TextUtils.isEmpty(content))
				{
					// 切换输入方式
					switchInputType();
				}
				else
				{
					toSend();
				}
			}
		});

		chatEditText.addTextChangedListener(new TextWatcher()
		{

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// The label follows the same trimmed-empty rule as the click handler, so
						// whitespace-only text still shows "语音".
						String content = chatEditText.getText().toString().trim();
						if (TextUtils.isEmpty(content))
						{
							tv_send.setText("语音");
						}
						else
						{
							tv_send.setText("发送");
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				});

		btn_audio.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only these three actions are handled; any other action passes through the switch
				// with no effect.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Set for the length of the press and cleared again on ACTION_UP.
					mApplication.setDoingState(true);
					startRecord();
					// downY is relative to the button and is compared with every later move.
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.performClick();
					mApplication.setDoingState(false);
					completeRecord();
					break;
				case MotionEvent.ACTION_MOVE:
					float moveY = event.getY();
					// The gap between 20 and 50 px is hysteresis. With down at 100, moving to 40
					// (60 up) cancels. Moving back to 85 (15 up) restores recording. At 70 (30 up)
					// the previous state holds.
					if (downY - moveY > 50)
					{
						// 向上滑动提示取消录音
						isCanceled = true;
						showRecordHint(-1);
					}
					if (downY - moveY < 20)
					{
						isCanceled = false;
						showRecordHint(1);
					}
					break;
				}
				// Consuming every event keeps the rest of the gesture on this button.
				return true;
			}
		});
	}

	/**
	 * 切换输入方式
	 */
	private void switchInputType()
	{
		// In audio mode the button reads "文字" and returns to the keyboard; in text mode it reads
		// "语音".
		if (isAudio)
		{
			isAudio = false;
			btn_audio.setVisibility(View.GONE);
			chatEditText.setVisibility(View.VISIBLE);
			tv_send.setText("语音");
			// Focus is requested first so that showSoftInput has a focused view to target.
			chatEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) chatEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(chatEditText, 0);
		}
		else
		{
			isAudio = true;
			chatEditText.setVisibility(View.GONE);
			btn_audio.setVisibility(View.VISIBLE);
			tv_send.setText("文字");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// A null manager only skips hiding the keyboard; the mode switch has already happened.
			if (imm != null) imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), 0);
		}
	}

	/**
	 * 开始录音
	 */
	private void startRecord()
	{
		// isCanceled and duration are reset before the tick thread starts, and every press starts
		// a new thread; a thread from an earlier press stops counting.
		recorder.start(context, recordHandler);
		isRecording = true;
		isCanceled = false;
		duration = 0;
		showRecordHint(1);
		// countdownThread is assigned before start, so the new thread finds itself current. A
		// thread left from an earlier press finds a mismatch after its sleep and exits.
		countdownThread = new Thread(countdownRunnable);
		countdownThread.start();
	}

	/**
	 * 完成录音
	 */
	private void completeRecord()
	{
		// A duration of 0 or 1 means fewer than two ticks have passed. isRecording is cleared at
		// once to end the tick loop, but the recorder is stopped and its file deleted only after a
		// further 1000 ms, and not at all if a new recording has started by then.
		if (duration <= 1)
		{
			// Example: releasing after 1.5 s leaves duration at 1, so this branch reports the clip
			// as too short.
			isRecording = false;
			// new Handler() binds to the UI thread, because completeRecord runs from the touch
			// listener.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// isRecording is true again only if a new press began within that second. In
					// that case the recorder keeps running for the new clip and nothing is
					// deleted.
					if (isRecording)
					{
						return;
					}
					recorder.stop();
					recorder.deleteOldFile();
					showRecordHint(0);
					Toast.makeText(context, R.string.record_too_short, Toast.LENGTH_SHORT).show();
				}
			}, 1000);
		}
		else
		{
			// stopRecord runs before the cancel check, so the recorder is stopped on every branch
			// below.
			stopRecord();
			showRecordHint(0);
			if (isCanceled)
			{// 取消录音
				recorder.deleteOldFile();
			}
			else if (CommonUtil.getFileSize(new File(recorder.getRecordName())) < 1)
			{
				// A record file whose size is below 1 is treated as a failed recording or a denied
				// permission; the file is kept and nothing is uploaded.
				Toast.makeText(context, "录音异常或录音权限被禁止，请到手机系统设置中开启录音权限", Toast.LENGTH_LONG).show();
			}
			else
			{// 上传录音文件
				// uploadAudio reads recorder.getRecordName() again, and the callback reads
				// duration when it starts.
				uploadAudio();
			}
		}
	}

	private Runnable countdownRunnable = new Runnable()
	{
		// One tick per second, so duration counts the whole seconds since the press.
		int sleep = 1000;

		@Override
		public void run()
		{
			// The worker thread counts whole seconds into duration, which the UI thread reads. The
			// loop ends when stopRecord or completeRecord clears isRecording, when a later press has
			// started its own thread, or after the 60th second, when it posts MSG_TIMEUP and breaks.
			while (isRecording)
			{
				try
				{
					Thread.sleep(sleep);
					// The check comes after the sleep, so a leftover thread never increments the
					// new recording's duration.
					if (countdownThread != Thread.currentThread())
					{
						break;
					}
					duration++;
					Message message = new Message();
					// Ticks 1 to 59 send MSG_TICK; tick 60 sends MSG_TIMEUP and ends the loop.
					if (duration < 60)
					{
						message.what = MSG_TICK;
						recordHandler.sendMessage(message);
					}
					else
					{
						message.what = MSG_TIMEUP;
						recordHandler.sendMessage(message);
						break;
					}
				}
				catch (InterruptedException e)
				{
					// An interruption is only logged; the loop goes on while isRecording is true.
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * 停止录制
	 */
	private void stopRecord()
	{
		recorder.stop();
		// updateDisplay(0.0f) resets the icon to the first frame unless the recording is canceled.
		isRecording = false;
		updateDisplay(0.0f);
	}

	/**
	 * 显示录音提示
	 * <p>
	 * flag: -1 上滑取消提示，0 隐藏提示框，1 录音提示，2 录音时间到提示，其他 显示提示框
	 * </p>
	 * 
	 * @param flag
	 */
	private void showRecordHint(int flag)
	{
		switch (flag)
		{
		case -1:
			img_record_mic.setImageResource(R.drawable.record_cancel);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_up_to_del);
			break;
		case 0:
			// Resetting the image, countdown and tips here means the next press starts from the
			// default popup.
			layout_record_popup.setVisibility(View.GONE);
			img_record_mic.setImageResource(R.drawable.record_animate_01);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_move_to_del);
			break;
		case 1:
			// Case 1 also runs when the finger slides back down. With duration 52 the remaining 8
			// seconds keep the countdown visible.
			if (60 - duration > 10)
			{
				tv_cutdown.setVisibility(View.GONE);
				img_record_mic.setVisibility(View.VISIBLE);
			}
			else
			{
				tv_cutdown.setVisibility(View.VISIBLE);
				img_record_mic.setVisibility(View.GONE);
			}
			layout_record_popup.setVisibility(View.VISIBLE);
			tv_record_tips.setText(R.string.record_move_to_del);
			break;
		case 2:
			img_record_mic.setImageResource(R.drawable.record_note);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_timeup);
			break;
		default:
			layout_record_popup.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 更改录音音量处理
	 * 
	 * @param ratio
	 *            分贝值
	 */
	private void updateDisplay(float ratio)
	{
		// While canceled, volume updates are ignored, so the cancel icon set by showRecordHint(-1)
		// stays.
		if (!isCanceled)
		{
			// The cast applies before the division, so buckets are 3000 wide. For example, 7500
			// gives 2 (record_animate_02), and 62000 gives 20 (record_animate_13). From 63000 up
			// the default shows that same last frame.
			switch ((int) ratio / 3000)
			{
			case 0:
				img_record_mic.setImageResource(R.drawable.record_animate_01);
				break;
			case 1:
				img_record_mic.setImageResource(R.drawable.record_animate_01);
				break;
			case 2:
				img_record_mic.setImageResource(R.drawable.record_animate_02);
				break;
			case 3:
				img_record_mic.setImageResource(R.drawable.record_animate_03);
				break;
			case 4:
				img_record_mic.setImageResource(R.drawable.record_animate_04);
				break;
			case 5:
				img_record_mic.setImageResource(R.drawable.record_animate_05);
				break;
			case 6:
				img_record_mic.setImageResource(R.drawable.record_animate_06);
				break;
			case 7:
			case 8:
				img_record_mic.setImageResource(R.drawable.record_animate_07);
				break;
			case 9:
			case 10:
				img_record_mic.setImageResource(R.drawable.record_animate_08);
				break;
			case 11:
			case 12:
				img_record_mic.setImageResource(R.drawable.record_animate_09);
				break;
			case 13:
			case 14:
				img_record_mic.setImageResource(R.drawable.record_animate_10);
				break;
			case 15:
			case 16:
				img_record_mic.setImageResource(R.drawable.record_animate_11);
				break;
			case 17:
			case 18:
			case 19:
				img_record_mic.setImageResource(R.drawable.record_animate_12);
				break;
			case 20:
				img_record_mic.setImageResource(R.drawable.record_animate_13);
				break;
			default:
				img_record_mic.setImageResource(R.drawable.record_animate_13);
				break;
			}
		}
	}

	ActionSheet.MenuItemClickListener mSheetItemClickListener = new ActionSheet.MenuItemClickListener()
	{

		@Override
		public void onItemClick(int itemPosition)
		{
			// Positions follow the order passed to addItems: 0 is the camera, 1 is the album.
			switch (itemPosition)
			{
			case 0:
				// 拍照
				takePhoto();
				break;
			case 1:
				// 从手机相册中选择
				pickPhoto();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * UI handler网络请求回调 UI thread，当更新界面UI
	 */
	private class UploadAudioRequestCallBack extends RequestCallBack<String>
	{
		// 每次上传一个回调，各自的行和内容不会被下一次上传覆盖
		ChatRow row;
		/**
		 * These fields are filled in onStart, and the failure and success handlers below read
		 * them.
		 */
		ChatContent chatContent;
		String audioPath;

		@Override
		public void onStart()
		{
			super.onStart();
			chatContent = new ChatContent();
			chatContent.setType(3);
			// duration holds the seconds counted by release, because completeRecord no longer
			// changes it.
			chatContent.setVoiceTime(duration);
			// The row is inserted with MESSAGE_STATE_SEND before the server answers; its log id
			// lets refreshSendMedia find it later.
			row = sendChatMedia(chatContent);

			// The path is captured at start so the success branch deletes the file this upload
			// sent.
			audioPath = recorder.getRecordName();
		}

		@Override
		public void onFailure(HttpException arg0, String arg1)
		{
			Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			// For voice, "-1" together with MESSAGE_STATE_FAIL marks the row as failed.
			chatContent.setVoice("-1");
			row.setState(MessageConsts.MESSAGE_STATE_FAIL);
			refreshSendMedia(row, chatContent);
		}

		@Override
		public void onSuccess(ResponseInfo<String> response)
		{
			LogUtil.d(TAG, "上传语音请求返回" + response.result);

			try
			{
				JSONObject jsonObject = new JSONObject(response.result);
				// getInt throws JSONException when "status" is missing, which leads to the failure
				// handling in the catch.
				if (jsonObject.getInt("status") == 1)
				{
					JSONObject dataJsonObject = jsonObject.optJSONObject("data");
					chatContent.setVoice(dataJsonObject.optString("audio"));
					refreshSendMedia(row, chatContent);
					// refreshSendMedia writes the URL into the row's content, when the row is
					// found in chatRows, before IMClient.send receives the row.
					IMClient.send(row);

					// 删除录音文件
					File recordFile = new File(audioPath);
					if (recordFile.exists())
					{
						// The local clip is removed only after a successful upload; failed uploads
						// keep it.
						recordFile.delete();
					}
				}
				else
				{
					Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					chatContent.setVoice("-1");
					row.setState(MessageConsts.MESSAGE_STATE_FAIL);
					refreshSendMedia(row, chatContent);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				chatContent.setVoice("-1");
				row.setState(MessageConsts.MESSAGE_STATE_FAIL);
				refreshSendMedia(row, chatContent);
			}
		}
	}

	/**
	 * 上传语音文件
	 */
	private void uploadAudio()
	{
		String url = apiUrl + "upload_chat_audio";
		MyRequestParams params = new MyRequestParams();
		File recordFile = new File(recorder.getRecordName());
		params.addBodyParameter("audio", recordFile);
		params.addBaseBodyParameter(context);

		// Timeout of 60 * 1000 ms, that is 60 s.
		HttpUtils httpUtils = new HttpUtils(60 * 1000);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new UploadAudioRequestCallBack());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d("返回了", resultCode + "");
		// 结果码为成功时才处理
		if (resultCode == RESULT_OK)
		{
			LogUtil.d("返回，并进入了", resultCode + "");
			doPhoto(requestCode, data);
		}
	}

	/**
	 * UI handler网络请求回调 UI thread，当更新界面UI
	 */
	private class UploadImageRequestCallBack extends RequestCallBack<String>
	{
		// 每次上传一个回调，各自的行和内容不会被下一次上传覆盖
		ChatRow row;
		ChatContent chatContent;

		@Override
		public void onStart()
		{
			super.onStart();
			chatContent = new ChatContent();
			// Type 2 marks an image, where type 3 in the audio callback marks voice.
			chatContent.setType(2);
			row = sendChatMedia(chatContent);
		}

		@Override
		public void onFailure(HttpException arg0, String arg1)
		{
			Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			// For images, "-1" in both the thumbnail and original fields marks the failure.
			chatContent.setThumbnailImage("-1");
			chatContent.setOriginalImage("-1");
			refreshSendMedia(row, chatContent);
		}

		@Override
		public void onSuccess(ResponseInfo<String> response)
		{
			LogUtil.d(TAG, "上传图片请求返回" + response.result);

			try
			{
				JSONObject jsonObject = new JSONObject(response.result);
				if (jsonObject.getInt("status") == 1)
				{
					JSONObject dataJsonObject = jsonObject.optJSONObject("data");
					chatContent.setThumbnailImage(dataJsonObject.optString("thumb"));
					chatContent.setOriginalImage(dataJsonObject.optString("original"));
					refreshSendMedia(row, chatContent);
					IMClient.send(row);

				}
				else
				{
					Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					chatContent.setThumbnailImage("-1");
					chatContent.setOriginalImage("-1");
					refreshSendMedia(row, chatContent);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				chatContent.setThumbnailImage("-1");
				chatContent.setOriginalImage("-1");
				refreshSendMedia(row, chatContent);
			}
		}
	}

	/**
	 * 发送媒体信息
	 * 
	 * @param chatContent
	 */
	private ChatRow sendChatMedia(ChatContent chatContent)
	{
		// Time in seconds since the epoch; lastShowTime and TIME_OFFSET are compared in the same
		// unit.
		long time = new Date().getTime()/1000;

		boolean isShow = false;
		if (time - lastShowTime > TIME_OFFSET)
		{// 距上次显示时间超过3分钟则显示时间
			isShow = true;
			lastShowTime = time;
		}

		ChatRow row = new ChatRow();
		row.setIsShowTime(isShow);
		row.setTime(time);
		row.setRecvId(recvId);
		row.setState(MessageConsts.MESSAGE_STATE_SEND);
		row.setContent(chatContent.createContentString());
		row.setSendId(uid);
		row.setType(MessageConsts.MESSAGE_TYPE_CHAT);

		// The returned local id is set on both the content and the row; refreshSendMedia matches
		// rows by getLogId.
		int rid = chatDatabase.insert(row, "", "");
		chatContent.setDbId(rid);
		row.setLogId(rid);
		chatListAdapter.addItem(row);
		// Scrolls to the new last item so the pending message is visible.
		chatList.setSelection(chatListAdapter.getCount() - 1);

		return row;
	}

	/**
	 * 重新刷新界面聊天图片栏语音对应状态
	 * 
	 * @param row
	 * @param chatContent
	 */
	private void refreshSendMedia(ChatRow row, ChatContent chatContent)
	{
		// The row is matched by its database id. If no row matches, neither the list nor the
		// database is updated.
		int position = -1;
		for (int i = 0; i < chatRows.size(); i++)
		{
			ChatRow aRow = chatRows.get(i);
			if (aRow.getLogId() == row.getLogId())
			{
				position = i;
				break;
			}
		}
		if (position != -1)
		{
			// 更新数据库
			row.setContent(chatContent.createContentString());
			// The update uses the same id as the insert in sendChatMedia, so the stored row is
			// overwritten in place.
			chatDatabase.update(row, row.getLogId(), "", "");
			chatRows.set(position, row);
			chatListAdapter.notifyDataSetChanged();
			chatList.setSelection(chatListAdapter.getCount() - 1);
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadImage()
	{

		// Compression runs in doInBackground; the upload is started from onPostExecute on the UI
		// thread.
		new AsyncTask<Void, Void, File>()
		{
			LoadingProgress loadingProgress;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				loadingProgress = new LoadingProgress(context, "处理中");
				loadingProgress.show();
			}

			@Override
			protected File doInBackground(Void... params)
			{
				File srcFile = new File(picPath);
				// The compressed copy goes under the "/temp/" folder of the image path with the
				// source file's name; each upload overwrites tempImageFile.
				tempImageFile = new File(CommonUtil.getImagePath(context) + "/temp/" + srcFile.getName());
				// decodeFile returns null if an IOException occurs.
				return decodeFile(picPath, tempImageFile);
			}

			@Override
			protected void onPostExecute(File result)
			{
				// The progress dialog closes before the upload starts; the upload callback then
				// adds the pending row.
				loadingProgress.dismiss();

				// 上传
				String url = apiUrl + "upload_chat_img";
				MyRequestParams params = new MyRequestParams();
				params.addBodyParameter("image", result);
				params.addBaseBodyParameter(context);

				HttpUtils httpUtils = new HttpUtils(60 * 1000);
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new UploadImageRequestCallBack());
			}
		}.execute();
	}

	/**
	 * 压缩与转质
	 * 
	 * @param srcPath
	 * @param saveFile
	 * @return 保存后的文件，失败时为 null
	 */
	private File decodeFile(String srcPath, File saveFile)
	{
		Bitmap bitmap = null;
		try
		{
			// Two compression steps run first; PNG is lossless, so the quality value 100 in
			// compress has no effect.
			bitmap = BitmapCompressor.compressImageFromFile(srcPath);
			bitmap = BitmapCompressor.compressBitmap(bitmap, 100);
			FileOutputStream fout = new FileOutputStream(saveFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();
			return saveFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The bitmap is recycled on both the success and the failure path, since the result
			// lives in the saved file.
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
			// System.gc only asks the VM to collect; it does not force a collection.
			System.gc();
		}
		return null;
	}

	/**
	 * 拍照
	 */
	private void takePhoto()
	{
		// 执行拍照前，应该先判断SD卡是否存在
		String SDState = Environment.getExternalStorageState();
		// The camera path needs mounted external storage to create the MediaStore entry.
		if (SDState.equals(Environment.MEDIA_MOUNTED))
		{
			// 通过MediaStore.EXTRA_OUTPUT指定照片保存位置
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues picValues = new ContentValues();
			// The empty insert creates a MediaStore entry for the camera to write into. photoUri
			// is kept in a field because doPhoto reuses it for SELECT_PIC_BY_TACK_PHOTO.
			photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picValues);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);

		}
		else
		{
			Toast.makeText(getApplicationContext(), "内存卡不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 从相册中选取
	 */
	private void pickPhoto()
	{
		Intent intent = new Intent();
		// Any image MIME type may be picked; doPhoto filters the resolved path by extension.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);

	}

	private void doPhoto(int requestCode, Intent data)
	{
		// For the camera, photoUri from takePhoto is used; a gallery result replaces it with the
		// returned data.
		if (requestCode == SELECT_PIC_BY_PICK_PHOTO)// 从相册取图片

		{
			if (data == null)
			{
				Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null)
			{
				Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// 反向通过地址查询到图片的path之后上传

		picPath = GetImageAbsolutePathUtil.getPath(context, photoUri);

		// The extension check matches all-lowercase or all-uppercase only. "a.jpg" and "a.JPG"
		// pass, while "a.Jpg" is rejected.
		if (picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg")
				|| picPath.endsWith(".JPG") || picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG")
				|| picPath.endsWith(".gif") || picPath.endsWith(".GIF") || picPath.endsWith(".bmp") || picPath
				.endsWith(".BMP")))
		{
			uploadImage();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "选择图片文件不正确", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// In earpiece mode the speaker is turned off, the volume keys control the voice-call
		// stream, and the mode is set to in-call.
		if (isEarpiece)
		{
			audioManager.setSpeakerphoneOn(false);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (isEarpiece)
		{
			// Restores speaker output and normal mode when leaving the screen in earpiece mode.
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Pairs with the registration made in initEarpiece.
		unregisterReceiver(playReceiver);
	}

	/*------------------广告初始化---------------*/
	private void initAd()
	{
		OnlineConfigUtil onlineConfigUtil = OnlineConfigUtil.getInstance(context);
		// The default of 0 leaves this branch off when the key is absent.
		int value = onlineConfigUtil.getConfig("voicelove_chat_ad_state", 0);// 默认关闭
		if (value == 1)
		{// 当返回 1 时才开启广告
			
			// The three GnIn calls run only when the config value is 1, using ids from Consts.
			GnIn.getInstance().sD(context, Consts.LJK_COOID, Consts.LJK_CHANNELID);
			
			GnIn.getInstance().setClosedClick(context, 2);
			GnIn.getInstance().showOneU(context, GnIn.CAP_MAX);
			
		}
	}

}
