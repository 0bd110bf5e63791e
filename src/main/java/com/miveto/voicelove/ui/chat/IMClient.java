package com.miveto.voicelove.ui.chat;

import android.os.Bundle;
import android.os.Handler;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 聊天长连接: one TCP link to chat_url (host:port), one JSON object per line. Requests are
 * IMRequestObjects with "command": LOGIN uid, token; SEND to_uid, content, type, msg_id (the row's
 * log id); HEART; LOGOUT. Answers carry command + 100, "status" (1 = done) and, for SEND, msg_id.
 * The server delivers a message as command SEND with send_uid, content, type, time.
 * Socket work runs on one worker thread, lines are read on another, results go to the main thread.
 */
public class IMClient {

	private static final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
	private static Socket socket;
	private static PrintWriter out;
	private static String uid;
	private static ScheduledFuture<?> heart;

	/** After a login: connects and logs in, unless already linked for this uid. */
	public static void login() {
		final MfApplication app = MfApplication.getApplication();
		final String myUid = app.uid, token = app.token;
		// the stored setting itself, never getChatUrl()'s built-in address
		final String chatUrl = SharedPreferencesUtil.getInstance(app).getSharedPreferences().getString("chat_url", "");
		io.execute(() -> {
			if (socket != null && myUid.equals(uid))
				return;
			close();
			try {
				int colon = chatUrl.lastIndexOf(':');
				final Socket s = new Socket(chatUrl.substring(0, colon), Integer.parseInt(chatUrl.substring(colon + 1)));
				socket = s;
				uid = myUid;
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
				write(request(RequestCommand.COMMAND_REQUEST_LOGIN).put("uid", myUid).put("token", token));
				new Thread(() -> read(s, Integer.parseInt(myUid))).start();
				heart = io.scheduleWithFixedDelay(() -> {
					try {
						write(request(RequestCommand.COMMAND_REQUEST_HEART));
					} catch (Exception e) {
						close();
					}
				}, 30, 30, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				close();
			}
		});
	}

	/** Sends a stored outgoing row; the answer marks it SENT, no link or a refusal marks it FAIL. */
	public static void send(final ChatRow row) {
		io.execute(() -> {
			try {
				write(request(RequestCommand.COMMAND_REQUEST_SEND).put("to_uid", row.getRecvId())
						.put("content", row.getContent()).put("type", row.getType()).put("msg_id", row.getLogId()));
			} catch (Exception e) {
				close();
				new Handler(Looper.getMainLooper()).post(() -> setState(row.getSendId(), row.getLogId(), MessageConsts.MESSAGE_STATE_FAIL));
			}
		});
	}

	public static void logout() {
		io.execute(() -> {
			try {
				write(request(RequestCommand.COMMAND_REQUEST_LOGOUT));
			} catch (Exception e) {
			}
			close();
		});
	}

	static void tell(Handler handler, int what, Object obj) {
		if (handler != null)
			handler.obtainMessage(what, obj).sendToTarget();
	}

	private static JSONObject request(int command) throws JSONException {
		return new IMRequestObject(MfApplication.getApplication()).put("command", command);
	}

	private static void write(JSONObject json) throws IOException {
		if (out == null)
			throw new IOException("not connected");
		out.println(json);
		if (out.checkError())
			throw new IOException("link lost");
	}

	private static void close() {
		if (heart != null)
			heart.cancel(false);
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
		uid = null;
	}

	private static void read(Socket s, final int myId) {
		Handler main = new Handler(Looper.getMainLooper());
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				final JSONObject json = new JSONObject(line);
				main.post(() -> onAnswer(json, myId));
			}
		} catch (Exception linkClosed) {
		}
		io.execute(() -> {
			if (socket == s)
				close();
		});
	}

	private static void onAnswer(JSONObject json, int myId) {
		int status = json.optInt("status");
		switch (json.optInt("command")) {
			case RequestCommand.COMMAND_RESPONSE_LOGIN:
				if (status != 1)
					io.execute(IMClient::close);
				break;
			case RequestCommand.COMMAND_RESPONSE_SEND:
				setState(myId, json.optInt("msg_id"), status == 1 ? MessageConsts.MESSAGE_STATE_SENT : MessageConsts.MESSAGE_STATE_FAIL);
				break;
			case RequestCommand.COMMAND_REQUEST_SEND:
				receive(json, myId);
				break;
		}
	}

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

	/** Stores a delivered message; chat rows reach their listeners through ChatUserlogDatabase. */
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
		if (row.getType() == MessageConsts.MESSAGE_TYPE_NOTICE)
			NotificationUtils.showNoticeNotification(app, text);
		else if (row.getType() == MessageConsts.MESSAGE_TYPE_GOODNIGHT)
			NotificationUtils.showGoodnightNoticeNotification(app, text, 1);
		if (row.getType() != MessageConsts.MESSAGE_TYPE_CHAT) {
			tell(MessageActivity.handler, MessageActivity.NEWCHAT, null);
			tell(MainActivity.mHandler, MainActivity.NEWCHAT, null);
		}
	}
}
