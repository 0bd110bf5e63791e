/*
 * Keeps one TCP chat link for the process in static fields. A single HandlerThread runs connect,
 * send, heartbeat and close one after another, so socket, out and uid are only changed on that
 * thread. Each link also gets its own reader thread, which parses every incoming line and posts it
 * to the main looper. There onAnswer updates the message database and tells any open screens
 * through their static handlers. login and send read uid, token and chat_url at connect time, so
 * those must already be set.
 */
package com.miveto.voicelove.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.util.NotificationUtils;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 聊天长连接：一条 TCP 连到 chat_url（host:port），一行一个 JSON。
 * 请求是带 command 的 IMRequestObject：LOGIN 带 uid、token；SEND 带 to_uid、content、type、
 * msg_id（该行的 log id）；HEART；LOGOUT。应答的 command 为请求加 100，带 status（1 成功），
 * SEND 的应答带回 msg_id。服务器转来的消息是 command SEND，带 send_uid、content、type、time。
 * 连接和发送依次在 io 线程上做，读在另一个线程，结果交给主线程。
 */
public class IMClient {

	/**
	 * Time between heartbeats: 30 seconds.
	 */
	private static final long HEART_INTERVAL = 30 * 1000;

	private static Handler io;
	private static Socket socket;
	private static PrintWriter out;
	/**
	 * The uid this link is signed in as. login compares against it to avoid connecting twice.
	 */
	private static String uid;

	// 心跳，连接断开为止
	private static final Runnable heart = new Runnable() {
		@Override
		public void run() {
			try {
				// The heartbeat schedules its next run only after a successful write. A failed
				// write closes the link, which also drops any pending heartbeat.
				write(request(RequestCommand.COMMAND_REQUEST_HEART));
				io.postDelayed(this, HEART_INTERVAL);
			} catch (Exception e) {
				close();
			}
		}
	};

	/**
	 * The main thread posts this after a rejected login, so that close still runs on the io
	 * thread.
	 */
	private static final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			close();
		}
	};

	/**
	 * Synchronized so that two first calls made at the same time create only one thread.
	 */
	private static synchronized Handler io() {
		if (io == null) {
			HandlerThread thread = new HandlerThread("IMClient");
			thread.start();
			io = new Handler(thread.getLooper());
		}
		return io;
	}

	/** 登录后调用：连接并登录，已为该 uid 连着时不再连 */
	public static void login() {
		// Read on the calling thread at call time, not when the task runs.
		final String myUid = MfApplication.getApplication().uid;
		io().post(new Runnable() {
			@Override
			public void run() {
				// Returns early only when a link exists for the same uid. A different account goes
				// on to connect, which first closes the old link.
				if (socket != null && myUid.equals(uid))
					return;
				try {
					connect();
				} catch (Exception e) {
					e.printStackTrace();
					// After a failed connect no link remains, and the next send tries again.
					close();
				}
			}
		});
	}

	/** 发送一条已存的消息：应答标为已发送，没有连接或被拒标为失败；连接已断开时先重新登录 */
	public static void send(final ChatRow row) {
		io().post(new Runnable() {
			@Override
			public void run() {
				try {
					// No writer means no link, so the message first reconnects with the current
					// credentials.
					if (out == null)
						connect();
					write(request(RequestCommand.COMMAND_REQUEST_SEND).put("to_uid", row.getRecvId())
							.put("content", row.getContent()).put("type", row.getType()).put("msg_id", row.getLogId()));
				} catch (Exception e) {
					// The link is dropped, and the row is marked failed on the main thread, the
					// same thread that handles server replies.
					close();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							setState(row.getSendId(), row.getLogId(), MessageConsts.MESSAGE_STATE_FAIL);
						}
					});
				}
			}
		});
	}

	public static void logout() {
		io().post(new Runnable() {
			@Override
			public void run() {
				try {
					// Logout is best effort: a write error is ignored and the link is closed
					// either way.
					write(request(RequestCommand.COMMAND_REQUEST_LOGOUT));
				} catch (Exception e) {
				}
				close();
			}
		});
	}

	/**
	 * A null handler means the screen is not open, and the notice is dropped.
	 */
	static void tell(Handler handler, int what, Object obj) {
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	// 用当前登录的 uid、token 和启动时存下的 chat_url 连接并登录
	private static void connect() throws Exception {
		// Any earlier link is closed first, so at most one socket and one heartbeat chain exist.
		close();
		MfApplication app = MfApplication.getApplication();
		final String myUid = app.uid;
		String chatUrl = SharedPreferencesUtil.getInstance(app).getChatUrl();
		// Host and port are split at the last colon. For example, "host:8000" gives host "host"
		// and port 8000. A value without a colon throws, and callers treat that as a failed
		// connect.
		int colon = chatUrl.lastIndexOf(':');
		final Socket s = new Socket(chatUrl.substring(0, colon), Integer.parseInt(chatUrl.substring(colon + 1)));
		socket = s;
		uid = myUid;
		// out must be set before the login write below, because write refuses to run without it.
		// Autoflush sends each line at once.
		out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
		write(request(RequestCommand.COMMAND_REQUEST_LOGIN).put("uid", myUid).put("token", app.token));
		// The reader holds this socket and the numeric uid, so replies from an old link are still
		// filed under the account that sent them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(s, Integer.parseInt(myUid));
			}
		}).start();
		// The first heartbeat goes out 30 seconds after connecting.
		io.postDelayed(heart, HEART_INTERVAL);
	}

	private static JSONObject request(int command) throws JSONException {
		return new IMRequestObject(MfApplication.getApplication()).put("command", command);
	}

	/**
	 * PrintWriter swallows I/O errors, so checkError is the only sign of a broken link. Throwing
	 * lets every caller close.
	 */
	private static void write(JSONObject json) throws IOException {
		if (out == null)
			throw new IOException("not connected");
		out.println(json);
		if (out.checkError())
			throw new IOException("link lost");
	}

	/**
	 * Closing the socket makes the reader's blocked readLine fail, which ends that thread.
	 * Clearing out makes the next send reconnect.
	 */
	private static void close() {
		io.removeCallbacks(heart);
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
		uid = null;
	}

	/**
	 * Reads until end of stream or an error. A line that is not valid JSON also ends the loop.
	 */
	private static void read(final Socket s, final int myId) {
		Handler main = new Handler(Looper.getMainLooper());
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				final JSONObject json = new JSONObject(line);
				main.post(new Runnable() {
					@Override
					public void run() {
						onAnswer(json, myId);
					}
				});
			}
		} catch (Exception linkClosed) {
		}
		io.post(new Runnable() {
			@Override
			public void run() {
				// Closes only if this socket is still current, so a newer link made in the
				// meantime is left alone.
				if (socket == s)
					close();
			}
		});
	}

	/**
	 * Runs on the main thread. Heartbeat and logout replies, and any other command, are ignored.
	 */
	private static void onAnswer(JSONObject json, int myId) {
		int status = json.optInt("status");
		switch (json.optInt("command")) {
			case RequestCommand.COMMAND_RESPONSE_LOGIN:
				if (status != 1)
					io.post(closeRunnable);
				break;
			case RequestCommand.COMMAND_RESPONSE_SEND:
				// The reply's msg_id names the local row. For example, msg_id 42 with status 1
				// marks row 42 sent, and any other status marks it failed.
				setState(myId, json.optInt("msg_id"), status == 1 ? MessageConsts.MESSAGE_STATE_SENT : MessageConsts.MESSAGE_STATE_FAIL);
				break;
			case RequestCommand.COMMAND_REQUEST_SEND:
				receive(json, myId);
				break;
		}
	}

	/**
	 * Opens the database for myId on each call, then passes the row id and new state to the chat
	 * screen's handler.
	 */
	private static void setState(int myId, int rid, int state) {
		ChatDatabase chatDatabase = new ChatDatabase(MfApplication.getApplication(), myId);
		if (state == MessageConsts.MESSAGE_STATE_FAIL)
			chatDatabase.updateStateToFail(rid);
		else
			chatDatabase.updateState(rid, state);
		Bundle bundle = new Bundle();
		bundle.putInt(ChatBaseActivity.RID, rid);
		bundle.putInt(ChatBaseActivity.STATE, state);
		tell(ChatBaseActivity.handler, ChatBaseActivity.CHATCONTENTTYPESTATE, bundle);
	}

	/** 存下转来的消息；聊天消息经 ChatUserlogDatabase 交给各页面 */
	private static void receive(JSONObject json, int myId) {
		MfApplication app = MfApplication.getApplication();
		// 拉黑后不再收到对方的消息
		if (app.blackUids.contains(json.optInt("send_uid") + ""))
			return;
		ChatRow row = new ChatRow();
		row.setSendId(json.optInt("send_uid"));
		row.setRecvId(myId);
		row.setState(MessageConsts.MESSAGE_STATE_RECV);
		row.setContent(json.optString("content"));
		row.setType(json.optInt("type"));
		row.setTime(json.optLong("time"));
		new ChatDatabase(app, myId).insert(row, "", "");
		String text = new ChatContent(row.getContent()).getText();
		// Notice and goodnight messages also show a system notification with their text.
		if (row.getType() == MessageConsts.MESSAGE_TYPE_NOTICE)
			NotificationUtils.showNoticeNotification(app, text);
		else if (row.getType() == MessageConsts.MESSAGE_TYPE_GOODNIGHT)
			NotificationUtils.showGoodnightNoticeNotification(app, text, 1);
		// Only non-chat types send NEWCHAT to the message list and main screen handlers.
		if (row.getType() != MessageConsts.MESSAGE_TYPE_CHAT) {
			tell(MessageActivity.handler, MessageActivity.NEWCHAT, null);
			tell(MainActivity.mHandler, MainActivity.NEWCHAT, null);
		}
	}
}
