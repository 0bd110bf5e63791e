/*
 * Lists the saved chat conversations of the logged-in user from a local database, with a header
 * row showing an unread count. onCreate opens the conversation-list and message databases keyed by
 * the numeric uid from preferences, publishes its handler in the static field, then builds views,
 * fills the count and the list, and wires clicks. Tapping a row opens the chat with that user, and
 * a long press offers pinning or unpinning and deletion, each followed by a reload from the
 * database. A NEWCHAT message sent to the static handler makes an open screen reload both the list
 * and the count.
 */
package com.miveto.voicelove.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.ui.chat.ChatDatabase;
import com.miveto.voicelove.ui.chat.ChatUserlogDatabase;
import com.miveto.voicelove.ui.chat.ChatUserlogListAdapter;
import com.miveto.voicelove.ui.chat.ChatUserlogRow;
import com.miveto.voicelove.util.NotificationUtils;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.util.List;

public class MessageActivity extends BaseActivity {
	/**
	 * The msg.what value that mHandler handles; any other value is ignored.
	 */
	public static final int NEWCHAT = 1;
	/**
	 * Static so senders need no reference to the activity. It holds the handler of the most
	 * recently created instance until that instance is destroyed.
	 */
	public static Handler handler = null;

	private LinearLayout layout_notice;
	private ListView chatLogList;
	private LinearLayout layout_empty_msg;
	private TextView tv_notice_unread;

	private SharedPreferencesUtil sharedPreferencesUtil;
	private ChatUserlogDatabase chatUserlogDatabase;
	private ChatDatabase chatDatabase;
	private ChatUserlogListAdapter chatUserlogListAdapter;
	private List<ChatUserlogRow> chatUserlogRows;

	private Button btn_top_right;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		sharedPreferencesUtil = SharedPreferencesUtil
				.getInstance(getActivity());
		// Integer.parseInt throws NumberFormatException unless the stored uid is a decimal integer
		// string, so a numeric uid must already be saved before this screen opens.
		chatUserlogDatabase = new ChatUserlogDatabase(getActivity(),
				Integer.parseInt(sharedPreferencesUtil.getUid()));
		chatDatabase = new ChatDatabase(getActivity(),
				Integer.parseInt(sharedPreferencesUtil.getUid()));
		// mHandler already holds a Handler here because field initializers run when the activity
		// is constructed, before onCreate.
		handler = mHandler;
		initComponent();
		initNotice();
		initChatRowList();
		bindEvent();
	}

	@Override
	protected void onDestroy() {
		// Clears the static only when it still points to this instance's handler, so a newer
		// instance that already replaced it keeps its own.
		if (handler == mHandler)
			handler = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume, not only the first, counts as reading: the chat and notice notifications
		// are cancelled and the unread counters reset.
		NotificationUtils.cancelNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT);
		NotificationUtils.cancelNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_NOTICE);
		
		sharedPreferencesUtil.clearChatUnreadMsg();
		
		NotificationUtils.cancelNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT_OFFLINE);
		sharedPreferencesUtil.setChatOfflineMsgCount(0);
	}

	private void initComponent() {
		TextView tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("消息");
		btn_top_right = (Button) findViewById(R.id.btnTopRightBtn);
		btn_top_right.setText("");
		btn_top_right.setPadding(0, 0, 15, 0);
		btn_top_right.setVisibility(View.GONE);

		chatLogList = (ListView) findViewById(R.id.chatLogList);
		layout_empty_msg = (LinearLayout) findViewById(R.id.layout_empty_msg);
		LinearLayout headerView = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.layout_message_header,
						null);
		// 不可点选，列表点击的position不会落到表头上
		chatLogList.addHeaderView(headerView, null, false);

		layout_notice = (LinearLayout) headerView
				.findViewById(R.id.layout_notice);
		tv_notice_unread = (TextView) headerView
				.findViewById(R.id.tv_notice_unread);
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		chatLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions include the header, but getItemAtPosition goes through the
				// header-aware wrapper adapter, so the row returned matches the tapped item.
				ChatUserlogRow chatUserlogRow = (ChatUserlogRow) parent
						.getItemAtPosition(position);

				Intent intent = ChatActivity.createIntent(context,
						chatUserlogRow.getUid(), chatUserlogRow.getName(),
						chatUserlogRow.getAvatar());
				startActivity(intent);
			}
		});

		chatLogList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ChatUserlogRow item = (ChatUserlogRow) parent
						.getItemAtPosition(position);
				String item1;

				// A stick time above 100 is read as pinned; the same test inside the dialog
				// decides which direction the toggle takes.
				if (item.getStickTime() > 100L) {
					item1 = "取消置顶";
				} else {
					item1 = "置顶";
				}

				String[] mItems = { item1, "删除" };
				// 建立Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("你想要的操作");
				builder.setItems(mItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the pin or unpin entry and index 1 is delete, matching the
						// order of mItems.
						if (which == 0) {
							if (item.getStickTime() > 100L) {
								chatUserlogDatabase.stickWithUserId(
										item.getUid(), false);
							} else {
								chatUserlogDatabase.stickWithUserId(
										item.getUid(), true);
							}
							// Reload from the database so the changed pin state shows in the list.
							initChatRowList();
						} else {

							// Deletion needs a second confirmation; the cancel button only
							// dismisses and nothing is removed.
							new AlertDialog.Builder(getActivity())
									.setMessage(R.string.delete_conversation_confirm)
									.setPositiveButton(
											R.string.confirm,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													// 删其 (聊天列表)
													chatUserlogDatabase
															.deleteWithUserId(item
																	.getUid());
													// 删其 (聊天记录)
													ChatDatabase chatDatabase = new ChatDatabase(
															getActivity(),
															Integer.parseInt(sharedPreferencesUtil
																	.getUid()));
													chatDatabase
															.deleteWithUserId(item
																	.getUid());
													initChatRowList();
												}
											})
									.setNegativeButton(R.string.cancel, null)
									.show();
						}
					}
				});

				builder.create().show();

				// Returning true consumes the long press so the item click listener does not also
				// open the chat.
				return true;
			}
		});

	}

	/**
	 * After the first call the same adapter is refilled from a fresh select, so the ListView keeps
	 * one adapter; the first call creates it and attaches it to the list.
	 */
	private void initChatRowList() {
		if (chatUserlogListAdapter != null) {
			chatUserlogListAdapter.clear();
			chatUserlogListAdapter.addAll(chatUserlogDatabase.select());
			chatUserlogListAdapter.notifyDataSetChanged();
		} else {
			chatUserlogRows = chatUserlogDatabase.select();
			chatUserlogListAdapter = new ChatUserlogListAdapter(getActivity(),
					chatUserlogRows);
			chatLogList.setAdapter(chatUserlogListAdapter);
		}

		// When empty only the empty-message layout is made visible; otherwise the list is shown
		// and that layout hidden.
		if (chatUserlogListAdapter.isEmpty()) {
			layout_empty_msg.setVisibility(View.VISIBLE);
		} else {
			chatLogList.setVisibility(View.VISIBLE);
			layout_empty_msg.setVisibility(View.GONE);
		}
	}

	private void initNotice() {
		// The header badge shows the count the message database returns for 100.
		int unread = chatDatabase.countUnradByUid(100);

		if (unread > 0) {
			// Any positive count is shown as text; zero or less clears the badge.
			tv_notice_unread.setText(unread + "");
		} else {
			tv_notice_unread.setText("");
		}
	}

	// 收到新聊天消息时刷新列表和提醒
	private Handler mHandler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that built the activity, the
		// main thread, so these view and adapter updates run on the UI thread.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case NEWCHAT:
				initChatRowList();
				initNotice();

				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	

}
