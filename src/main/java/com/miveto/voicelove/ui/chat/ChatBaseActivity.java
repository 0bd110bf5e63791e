/*
 * The base chat screen for one conversation, which loads stored messages page by page, shows them
 * in a pull-to-refresh list and sends new text messages. onCreate first checks login and reads the
 * peer's id, name and avatar from the intent extras, then opens per-user databases and loads the
 * newest page before building the views. Only after that does it bind listeners, mark messages
 * read and attach the adapter. The static handler, recvUid and isActive let other code post
 * NEWCHAT, REMOVECHAT, state and upload-progress messages to whichever chat is open. onPause
 * clears isActive and onDestroy clears the handler. Older pages come from pull-to-refresh, which
 * calls getChatRows again and prepends the result.
 */
package com.miveto.voicelove.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.util.AudioPlayWorker;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.util.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChatBaseActivity extends BaseActivity {

	public static final int CHATCONTENTTYPESTATE = 0;
	public static final int NEWCHAT = 1;
	public static final int REMOVECHAT = 2;
	public static final int IMAGEUPLOAD = 3;

	public static final String RID = "rid";
	public static final String STATE = "state";

	protected static final long TIME_OFFSET = 180;
	protected static final int COUNT = 10;

	protected static final String RECV_ID = "recv_id";
	protected static final String NAME = "name";
	protected static final String AVATAR = "avatar";

	protected static final String SIMPLE_CHANNEL_SHOW = "simple_channel_show";
	protected static final String SIMPLE_GOODNIGHT = "simple_goodnight";

	protected int uid;
	public static int recvUid;

	protected int recvId;
	protected String name;
	protected String avatar;
	protected String imageUrl;
	public static boolean isActive = false;
	public static Handler handler = null;
	protected SharedPreferencesUtil sharedPreferencesUtil;

	/**
	 * Smallest log id loaded so far. It starts at MAX_VALUE so the first select has no lower page
	 * bound, and each getChatRows call lowers it to the bound for the next page.
	 */
	protected Integer mid = Integer.MAX_VALUE;

	protected ArrayList<ChatRow> chatRows;
	protected ChatListAdapter chatListAdapter;
	protected ChatDatabase chatDatabase;
	protected ChatUserlogDatabase chatUserlogDatabase;
	protected MfApplication mApplication;
	protected LinearLayout layout_page;
	protected TextView tvTopTitle;

	protected PullToRefreshListView mPullRefreshListView;
	protected ListView chatList;

	protected EditText chatEditText;
	protected TextView tv_send;

	protected RelativeLayout layout_media_preview;
	protected ImageView img_media_preview;
	protected TextView tv_media_summary;
	protected TextView tv_media_cancel_btn;

	protected AudioPlayWorker playWorker;
	protected int targetUserVersionCode = 0;

	protected List<ProgressBar> progressBars;

	// 时间戳相关
	protected long lastShowTime = 0;

	protected Map<String, Long> fileLengthMap;

	protected List<Integer> rids;

	protected boolean isSmileFirstClick = true;

	/**
	 * Every UI change driven by message events runs here on the main thread. That includes
	 * in-screen deletions, which post REMOVECHAT instead of deleting directly.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case CHATCONTENTTYPESTATE:
					Bundle bundle = (Bundle) msg.obj;
					int state = bundle.getInt(STATE);
					int rid = bundle.getInt(RID);
					chatListAdapter.updateItem(rid, state);
					break;
				case NEWCHAT:
					ChatRow chatRow = (ChatRow) msg.obj;
					// Rows from other senders are ignored, so a message from a different user
					// never appears in this conversation.
					if (chatRow.getSendId() == recvId) {
						chatListAdapter.addItem(chatRow);
						chatList.setSelection(chatListAdapter.getCount() - 1);
						allRead();
					}
					break;
				case REMOVECHAT:
					final ChatRow deletedRow = (ChatRow) msg.obj;
					chatDatabase.deleteWithLogId(deletedRow.getLogId());
					chatListAdapter.deleteItem(deletedRow);
					break;
				case IMAGEUPLOAD:
					// 更新进度条
					Bundle progress = (Bundle) msg.obj;
					for (ProgressBar progressBar : progressBars) {
						// The progress bundle is keyed by each bar's tag string, with the bytes
						// sent so far as the value. Bars whose tag is absent are left unchanged.
						if (progress.containsKey(progressBar.getTag().toString())) {
							long length = progress.getLong(progressBar.getTag().toString());

							// Percentage from bytes sent over the total file length. For example,
							// 512 of 2048 bytes gives 25. Once the value reaches 100 it is clamped
							// and the bar is hidden.
							int percent = (int) ((float) length / fileLengthMap.get(progressBar.getTag()) * 100);

							if (percent >= 100) {
								percent = 100;
								progressBar.setVisibility(View.GONE);
							}

							progressBar.setProgress(percent);
						} 
					}
					break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);

		mApplication = MfApplication.getApplication();

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);
		imageUrl = sharedPreferencesUtil.getImageUrl();

		// 请先登录
		if (!mApplication.isLogin()) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 获取intent传过来的recvid，name等
			recvId = getIntent().getExtras().getInt(RECV_ID);
			name = getIntent().getExtras().getString(NAME);
			avatar = getIntent().getExtras().getString(AVATAR);
			// Publishing the peer id and handler statically lets message-receiving code route
			// events to this open screen.
			recvUid = recvId;
			handler = mHandler;

			// uid must be numeric; parseInt throws if the stored id is not.
			uid = Integer.parseInt(mApplication.uid);
			chatDatabase = new ChatDatabase(this, uid);
			chatUserlogDatabase = new ChatUserlogDatabase(this, uid);
			// Rows are loaded before initComponent, and initChatList runs last, after the list
			// view exists, because it hands these rows to the adapter.
			chatRows = getChatRows();

			// 音频播放工具
			playWorker = new AudioPlayWorker(context, sharedPreferencesUtil.getChatVoiceUrl());

			// 初始化组件
			initComponent();
			// 绑定事件
			bindEvent();
			// 所有消息全部标为已读
			allRead();

			// 初始化聊天列表
			initChatList();
		}
	}
	
	// 构造Intent
	public static Intent createIntent(Context context, int recvId, String nickname, String avatar) {
		// The extras use the same keys that onCreate reads back.
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(RECV_ID, recvId);
		intent.putExtra(NAME, nickname);
		intent.putExtra(AVATAR, avatar);
		return intent;
	}

	@Override
	protected void onResume() {
		// Static flag so other code can tell whether a chat screen is in the foreground.
		isActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActive = false;
		if (playWorker != null) {
			playWorker.stop();
		}
		if (chatEditText != null && chatEditText.hasFocus()) {
			chatEditText.clearFocus();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dropping the static reference stops later posts from reaching this destroyed activity's
		// handler.
		handler = null;
		if (playWorker != null) {
			playWorker.destroy();
		}
		super.onDestroy();
	}

	protected void initComponent() {
		layout_page = (LinearLayout)findViewById(R.id.layout_page);

		tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText(name);

		Button btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("资料");
		btnTopRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ProfileActivity.createIntent(context, recvId));
			}
		});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_chat_list);
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("查看历史消息");
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("查看历史消息");
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask().execute();
			}
		});
		chatList = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(chatList);

		chatEditText = (EditText) findViewById(R.id.etInput);
		tv_send = (TextView)findViewById(R.id.tvSend);

		layout_media_preview = (RelativeLayout)findViewById(R.id.layout_media_preview);
		img_media_preview = (ImageView)findViewById(R.id.img_media_preview);
		tv_media_summary = (TextView)findViewById(R.id.tv_media_summary);
		tv_media_cancel_btn = (TextView)findViewById(R.id.tv_media_cancel_btn);
	}

	protected void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 当EditText获得/失去焦点时修改相应的全局变量，并且对应的控制聊天记录ListView的TranscriptMode
		chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Keyboard close and the Back key both clear focus. This listener therefore resets
				// the transcript mode and the application's doing-state in every case.
				mApplication.setDoingState(hasFocus);
				// 获得焦点时，聊天列表始终滚动到底端
				if (hasFocus) {
					// ALWAYS_SCROLL keeps the newest message visible while the keyboard shrinks
					// the list.
					chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				}
			}
		});

		// 按返回键时清除输入框焦点
		chatEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK 
						&& chatEditText.hasFocus()) {
					chatEditText.clearFocus();
					// Returning true consumes Back only while the input has focus. A second Back
					// then reaches the activity and finishes it.
					result = true;
				}
				return result;
			}
		});

		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.layout_page));
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {

			}
			@Override
			public void onSoftKeyboardClosed() {
				chatEditText.clearFocus();
			}
		});

		// 聊天记录列表长按事件，弹出删除对话框
		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(
					final AdapterView<?> parent,
					final View view,
					final int position,
					long id) {
				new AlertDialog.Builder(ChatBaseActivity.this)
						.setMessage(R.string.delete_history_confirm).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ChatRow chatRow = (ChatRow) parent.getItemAtPosition(position);
						Message message = mHandler.obtainMessage();
						message.what = REMOVECHAT;
						message.obj = chatRow;
						message.sendToTarget();
					}
				}).setNegativeButton(R.string.cancel, null).show();

				// Returning false leaves the long press unconsumed, so the context menu registered
				// on chatList can still appear.
				return false;
			}
		});

		// 点击预览框时隐藏预览框
		layout_media_preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_media_preview.setVisibility(View.GONE);
			}
		});
	}

	// 点击输入框以外的区域时恢复列表的TranscriptMode
	public boolean dispatchTouchEvent(MotionEvent motionEvent) 
	{
		// On touch-down, a tap outside the focused input stops the forced auto-scroll before
		// normal dispatch.
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if (isOutWarpChatEditText(v, motionEvent)) 
			{
				chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			}
			return super.dispatchTouchEvent(motionEvent);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了    
		if (getWindow().superDispatchTouchEvent(motionEvent)) 
		{
			return true;    
		}    
		return onTouchEvent(motionEvent);    
	}

	protected boolean isOutWarpChatEditText(View v, MotionEvent event)
	{  
		// The method returns true only when the focused view is an EditText and the touch lies
		// outside its on-window rectangle. For example, with the input at top 1500 and height 100,
		// a touch at y=1400 returns true. Edges count as outside because the comparisons are
		// strict.
		if (v != null && (v instanceof EditText)) 
		{  
			int[] leftTop = { 0, 0 };  

			// 获取输入框当前的location位置    
			v.getLocationInWindow(leftTop);  

			int       left = leftTop[0];  
			int        top = leftTop[1];  
			int     bottom = top + v.getHeight();  
			int      right = left + v.getWidth();  

			if (event.getX() > left 
					&& event.getX() < right 
					&& event.getY() > top 
					&& event.getY() < bottom) 
			{  
				// 点击的是输入框区域，保留点击EditText的事件    
				return false;  
			} 
			else 
			{  
				return true;  
			}  
		}  
		return false; 
	}

	protected void toSend() {
		String content = chatEditText.getText().toString().trim();
		// Empty or whitespace-only input is ignored silently.
		if (!"".equals(content)) {
			// 判断是否被关小黑屋
			if (sharedPreferencesUtil.getMuteState() == 1) {
				Toast.makeText(context,
						"抱歉，你目前还被关在小黑屋，暂时不能发言，如有疑义，请前往“设置->意见反馈”解释",
						Toast.LENGTH_LONG).show();
			} else {
				ChatContent chatContent = new ChatContent();
				chatContent.setType(1);
				chatContent.setText(content);

				sendChat(chatContent);
			}
		}
	}

	protected void sendChat(ChatContent chatContent) {
		// 清空输入框
		chatEditText.setText("");
		layout_media_preview.setVisibility(View.GONE);

		isSmileFirstClick = true;

		// Times are whole seconds. If the last shown time was 1000, a send at 1150 (gap 150) shows
		// no time, while a send at 1200 (gap 200) shows it and moves lastShowTime to 1200.
		long time = new Date().getTime() / 1000;
		boolean isShow = false;
		if (time - lastShowTime > TIME_OFFSET) {
			isShow = true;
			lastShowTime = time;
		}

		ChatRow row = new ChatRow();
		row.setIsShowTime(isShow);
		row.setTime(time);
		// 发送消息行的收件人id为接收者的uid
		row.setRecvId(recvId);
		row.setState(MessageConsts.MESSAGE_STATE_SEND);
		row.setContent(chatContent.createContentString());
		row.setSendId(uid);
		row.setType(MessageConsts.MESSAGE_TYPE_CHAT);

		// 插入数据表
		int rid = chatDatabase.insert(row, "", "");

		chatContent.setDbId(rid);
		row.setLogId(rid);

		// 对方版本过低时按文本类型处理
		if (chatContent.getType() == 7
				&& targetUserVersionCode < 30) {
			chatContent.setType(1);
		}
		// 刷新聊天列表
		chatListAdapter.addItem(row);
		chatList.setSelection(chatListAdapter.getCount() - 1);
		// The row is shown locally in the SEND state before the network send. Later delivery state
		// arrives through CHATCONTENTTYPESTATE.
		IMClient.send(row);
	}

	// 标记所有聊天记录为已读
	protected void allRead() {
		// Marks both the message table and the per-user log read, then clears the global unread
		// count.
		chatDatabase.updateAllStateToRead(recvId);
		chatUserlogDatabase.readWithUserId(recvId);

		sharedPreferencesUtil.clearChatUnreadMsg();
	}

	protected void initChatList() {
		chatListAdapter = new ChatListAdapter(context, chatRows, uid,
				recvId, avatar, playWorker);
		chatList.setAdapter(chatListAdapter);

		// 定位到最底端
		chatList.setSelection(chatListAdapter.getCount() - 1);
	}

	protected ArrayList<ChatRow> getChatRows() {
		long currentlastShowTime = 0;

		// 从数据表中选取，以及计算是否显示时间戳
		List<ChatRow> list = chatDatabase.select(recvId, mid, COUNT);

		for (int i = 0; i < list.size(); i++) {
			// Tracks the smallest log id in this batch so the next pull requests rows older than
			// it.
			if (mid > list.get(i).getLogId()) {
				mid = list.get(i).getLogId();// 设置最小值
			}

			long rowTime = list.get(i).getTime();
			// Within a page, a row shows its time when it is more than 180 s after the last row
			// shown in that page. currentlastShowTime starts at 0, so the first row always shows.
			if (rowTime - currentlastShowTime > TIME_OFFSET) {
				list.get(i).setIsShowTime(true);
				currentlastShowTime = rowTime;
			}

			// 如果是开始第一次获取消息，并且lastShowTime为0，则让最新的一条消息的时间戳显示
			if (lastShowTime == 0) {
				list.get(list.size() - 1).setIsShowTime(true);
				lastShowTime = list.get(list.size() - 1).getTime();
			}
		}

		return (ArrayList<ChatRow>) list;
	}

	protected class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<ChatRow>> {

		// 后台运行从数据库中获取消息
		@Override
		protected ArrayList<ChatRow> doInBackground(Void... params) {
			// Runs off the main thread but still updates mid and lastShowTime.
			return getChatRows();
		}

		@Override
		protected void onPostExecute(ArrayList<ChatRow> result) {
			mPullRefreshListView.onRefreshComplete();
			// Disabling transcript mode keeps the prepend from jumping the list to the bottom.
			chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
			chatRows.addAll(0, result);

			chatListAdapter.notifyDataSetChanged();

			if (result.isEmpty()) {
				// An empty page means no older history, so further pulls are switched off.
				mPullRefreshListView.setPullToRefreshEnabled(false);
			}

			// Selecting index result.size() keeps the row that was on top before the load in view.
			// For example, after 10 rows are prepended, index 10 is the old first row.
			chatList.setSelection(result.size());

			super.onPostExecute(result);
		}
	}
}
