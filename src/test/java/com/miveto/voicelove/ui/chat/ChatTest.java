/*
 * Runs the chat screens end to end under Robolectric against the test server inherited from
 * AppHarness. In the first test, one user sends text, voice and a picture, and the other user,
 * logged in afterwards in the same app, gets them through the notification, the message list and
 * the chat. Other tests cover an open chat that pages older rows, deletes a row and takes live
 * messages from a raw socket client; overlapping recordings that must fill their own rows; and the
 * conversation list with its stick, delete and open actions. Messages are seeded straight into
 * ChatDatabase. Results are read from the databases, list views, started intents and the shadow
 * notification manager.
 */
package com.miveto.voicelove.ui.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.voicelove.AppHarness;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.service.PlayerService;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.ui.activity.NotificationControllerActivity;
import com.miveto.voicelove.ui.activity.TouchGalleryActivity;
import com.miveto.voicelove.util.NotificationUtils;
import com.miveto.voicelove.util.RecordMeter;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.BadgeView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppHarness {

	@After
	public void unlink() {
		// screens left open must not take the next test's messages
		ChatBaseActivity.handler = null;
		MessageActivity.handler = null;
	}

	/** A sends B a text, a voice and a picture; B gets them, is notified, and the tap opens the chat. */
	@Test
	public void textVoiceAndPictureReachTheOtherUser() throws Exception {
		// The app runs as Alice, the second login: her database is the one that holds the rows
		// sent to Bob.
		ApiServer.User bob = storedLogin("Bob"), alice = storedLogin("Alice");
		MfApplication app = MfApplication.getApplication();
		startMain();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ChatActivity> ac = Robolectric.buildActivity(ChatActivity.class, ChatBaseActivity.createIntent(app, bob.uid, "Bob", "")).setup();
		ChatActivity chat = ac.get();
		ChatDatabase aliceDb = new ChatDatabase(app, alice.uid);

		IMClient.logout(); // the link drops: the next send logs in again
		((EditText) chat.findViewById(R.id.etInput)).setText("你好");
		// With text in the input, the button sends it; this is the first of the three messages Bob
		// gets.
		chat.findViewById(R.id.tvSend).performClick();
		// empty input: the button switches to the record button; the microphone writes the file while it is held
		chat.findViewById(R.id.tvSend).performClick();
		View mic = chat.findViewById(R.id.btn_audio);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		byte[] voice = "#!AMR voice".getBytes();
		// The recorder's file name is read through reflection, and the file is overwritten with
		// known bytes, so the download at the end can be compared byte for byte.
		Field f = ChatActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		Files.write(new File(((RecordMeter) f.get(chat)).getRecordName()).toPath(), voice);
		// Real time, not the looper's, must pass so that the recording lasts over two seconds
		// before the finger lifts.
		Thread.sleep(2100);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Text and voice both reach SENT, which also shows that the send after the logout logged
		// in again.
		waitFor(() -> sent(aliceDb, bob.uid) == 2);

		File png = new File(app.getCacheDir(), "p.png");
		// An 8 by 8 PNG is enough for a picture message.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		chat.findViewById(R.id.img_add_btn).performClick();
		// The add button opens a chooser dialog. Tapping the album entry starts a pick activity
		// for result, which is answered with the PNG's file Uri.
		assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从手机相册选择"));
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> sent(aliceDb, bob.uid) == 3);
		// The sender's summary row shows a picture as a placeholder text.
		assertEquals("[图片]", new ChatUserlogDatabase(app, alice.uid).selectWithUserId(bob.uid).getContentText());
		// The chat is closed and the connection dropped, so no part of Alice's session serves
		// Bob's login.
		ac.pause().stop().destroy();
		IMClient.logout();

		// B logs in on the same phone; the chat server hands over what it kept for B
		app.uid = app.token = null;
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(app);
		sp.setUid(bob.uid + "");
		sp.setToken(bob.token);
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		// Later steps wait for the view pager, which appears once the main screen has finished
		// starting.
		waitFor(() -> main.findViewById(R.id.myViewPager) != null);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits until all three messages have been counted into the one-sender title.
		waitFor(() -> nm.getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT) != null
				&& "Alice(3条消息)".equals(shadowOf(nm.getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT)).getContentTitle()));
		// The tap is saved before the other screens start activities.
		Intent tap = shadowOf(nm.getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT).contentIntent).getSavedIntent();
		// the main screen's message button carries the unread badge
		View badge = ((ViewGroup) main.findViewById(R.id.img_message).getParent()).getChildAt(1);
		assertTrue(badge instanceof BadgeView && badge.isShown());
		main.findViewById(R.id.img_message).performClick();
		// MessageActivity is built from the intent that the button click started.
		Activity list = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(visibleTexts(list).containsAll(List.of("Alice", "3")));

		// Earlier starts are cleared, so the next read gets the forward of the tap.
		shadowOf(app).clearNextStartedActivities();
		// the tap goes to the running main screen (singleTask), which opens the chat
		Robolectric.buildActivity(NotificationControllerActivity.class, tap).setup();
		Intent forwarded = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
		// mc.newIntent hands the forward to the main screen built above rather than a new one;
		// that screen then starts the chat with Alice.
		mc.newIntent(forwarded);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName() + " " + alice.uid, open.getComponent().getClassName() + " " + open.getIntExtra(ChatBaseActivity.RECV_ID, 0));
		ChatActivity bChat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		List<String> seen = visibleTexts(bChat);
		// The voice row shows its length ending in ″; the list is printed if the check fails.
		assertTrue(seen.toString(), seen.contains("你好") && seen.stream().anyMatch(t -> t.endsWith("″")));

		shadowOf(app).clearStartedServices();
		// The first layout_content found must be the voice message, since its click is expected to
		// start PlayerService.
		bChat.findViewById(R.id.layout_content).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.ACTION_PLAY, play.getAction());
		// The URL the player gets must serve exactly the bytes written into the recording, which
		// proves the upload and download round trip.
		assertArrayEquals(voice, new URL(play.getStringExtra(PlayerService.KEY_VOICE)).openStream().readAllBytes());

		ListView bList = ((PullToRefreshListView) bChat.findViewById(R.id.pull_refresh_chat_list)).getRefreshableView();
		// The picture was sent last, so it is the last child; its click opens the gallery.
		bList.getChildAt(bList.getChildCount() - 1).findViewById(R.id.img_picture).performClick();
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(TouchGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery's first URL must be answered by the test server with status 200.
		assertEquals(200, ((HttpURLConnection) new URL(gallery.getStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST).get(0)).openConnection()).getResponseCode());
	}

	/** An open chat: older rows on a pull, the time marker, an empty send, deleting a row, a message arriving live. */
	@Test
	public void openChatLoadsOlderDeletesAndShowsArrivals() throws Exception {
		// nanoTime makes Carol's key differ from any key added before.
		ApiServer.User bob = storedLogin("Bob"), carol = server.addUser("uuid-c" + System.nanoTime(), "Carol", 2);
		MfApplication app = MfApplication.getApplication();
		ChatDatabase db = new ChatDatabase(app, bob.uid);
		long now = System.currentTimeMillis() / 1000;
		// Twelve rows 20 seconds apart: m0 at now-240, up to m11 at now-20.
		for (int i = 0; i < 12; i++)
			db.insert(row(carol.uid, bob.uid, "m" + i, now - 240 + i * 20, 0), "", "");
		MainActivity main = startMain();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatBaseActivity.createIntent(app, carol.uid, "Carol", "")).setup().get();
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_chat_list)).getRefreshableView();
		// Only the newest 10 of the 12 rows load at first.
		assertEquals(10, list.getCount());
		// the newest row shows its time; a reply within three minutes of it does not
		assertEquals(View.VISIBLE, rowOf(list, "m11").findViewById(R.id.tv_time).getVisibility());
		EditText input = (EditText) chat.findViewById(R.id.etInput);
		input.requestFocus();
		input.setText("好的");
		chat.findViewById(R.id.tvSend).performClick();
		// idle runs the main-thread work the send posted, so the new row is laid out.
		shadowOf(Looper.getMainLooper()).idle();
		// Worked numbers: 好的 comes about 20 seconds after m11.
		assertEquals(View.GONE, rowOf(list, "好的").findViewById(R.id.tv_time).getVisibility());
		// blank input sends nothing: the button turns to voice input
		input.setText("   ");
		chat.findViewById(R.id.tvSend).performClick();
		assertEquals("文字", ((TextView) chat.findViewById(R.id.tvSend)).getText().toString());
		// 11 = the 10 loaded rows plus 好的; the blank input added none.
		assertEquals(11, list.getCount());

		// The list must be at its top for a pull from the start to begin.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View pull = chat.findViewById(R.id.pull_refresh_chat_list);
		// A drag from y 10 to 400, 390 pixels down, passes the pull threshold, and on release it
		// asks for older rows.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		// 13 = 11 + m0 and m1, the two rows not loaded at first.
		waitFor(() -> list.getCount() == 13);
		assertEquals("m0", new ChatContent(((ChatRow) list.getItemAtPosition(0)).getContent()).getText());

		// Carol's phone sends while the chat is open: it shows at once, read, without a notification
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(server.chatUrl.split(":")[1]))) {
			PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
			w.println(new JSONObject().put("command", 2).put("uid", carol.uid + "").put("token", carol.token));
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			r.readLine();
			// The second message is sent after Carol is blacklisted. In that round the checks only
			// confirm that the 14 rows and row 13 stayed as they were.
			for (String text : new String[] { "在吗", "拉黑后" }) {
				w.println(new JSONObject().put("command", 3).put("to_uid", bob.uid).put("type", 1).put("msg_id", 1)
						.put("content", new JSONObject().put("type", 1).put("text", text).toString()));
				r.readLine();
				waitFor(() -> list.getCount() == 14);
				assertEquals("在吗", new ChatContent(((ChatRow) list.getItemAtPosition(13)).getContent()).getText());
				// the stored message keeps its type
				assertEquals(MessageConsts.MESSAGE_TYPE_CHAT, ((ChatRow) list.getItemAtPosition(13)).getType());
				// once Carol is on Bob's blacklist her messages are dropped
				app.blackUids.add(carol.uid + "");
			}
			// A real second passes, so a dropped message would have had time to arrive; the count
			// must still be 14.
			long end = System.currentTimeMillis() + 1000;
			waitFor(() -> System.currentTimeMillis() > end);
			assertEquals(14, list.getCount());
		}
		// Arriving while the chat is open, 在吗 counts as read: no unread count, no badge and no
		// chat notification.
		assertEquals(0, new ChatUserlogDatabase(app, bob.uid).sumUnread());
		View badge = ((ViewGroup) main.findViewById(R.id.img_message).getParent()).getChildAt(1);
		assertFalse(badge instanceof BadgeView && badge.isShown());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT));

		// a chat opened on top (资料 → 私信) and closed again; then a row is deleted here
		Robolectric.buildActivity(ChatActivity.class, ChatBaseActivity.createIntent(app, carol.uid, "Carol", "")).setup().pause().stop().destroy();
		// A long press on position 0, m0, asks to delete it; confirming removes it from both the
		// list and the database.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13, list.getCount());
		// Database count: 12 seeded + 好的 + 在吗 − m0 = 13, and the limit of 20 covers them all.
		assertEquals(13, db.select(carol.uid, Integer.MAX_VALUE, 20).size());
	}

	/** A brief tap and at once a press that records; a second voice while the first still uploads. */
	@Test
	public void overlappingRecordingsAndUploadsFillTheirOwnRows() throws Exception {
		ApiServer.User bob = storedLogin("Bob"), alice = storedLogin("Alice");
		MfApplication app = MfApplication.getApplication();
		startMain();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatBaseActivity.createIntent(app, bob.uid, "Bob", "")).setup().get();
		ChatDatabase aliceDb = new ChatDatabase(app, alice.uid);
		// With the input empty, this click switches to the record button.
		chat.findViewById(R.id.tvSend).performClick();
		View mic = chat.findViewById(R.id.btn_audio);
		Field f = ChatActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		RecordMeter recorder = (RecordMeter) f.get(chat);
		synchronized (server) { // the server answers no upload until both voices are recorded
			// Down and up at once give a tap too brief to record, and what it waits out is still
			// pending.
			mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			for (String voice : new String[] { "#!AMR one", "#!AMR two" }) {
				mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
				// Known bytes go into the current recording file so that the first upload can be
				// checked later.
				Files.write(new File(recorder.getRecordName()).toPath(), voice.getBytes());
				// 2500 ms of real time gives a voice length of 2 seconds, as checked below.
				Thread.sleep(2500);
				// the app's clock passes the second the short tap waits out, while this press records
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
				mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
				// idle lets the release's work run before the next press.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Both voices reach SENT only after the block ends and the server answers the uploads.
		waitFor(() -> sent(aliceDb, bob.uid) == 2);
		List<ChatRow> voices = aliceDb.select(bob.uid, Integer.MAX_VALUE, 10);
		// Each row keeps its own length of 2 seconds.
		assertEquals(List.of(2, 2), voices.stream().map(r -> new ChatContent(r.getContent()).getVoiceTime()).toList());
		String chatVoiceUrl = SharedPreferencesUtil.getInstance(app).getChatVoiceUrl();
		// The first row's voice is fetched from the voice URL base plus its stored name, and it
		// must be the first recording, not the second.
		assertEquals("#!AMR one", new String(fetch(chatVoiceUrl + new ChatContent(voices.get(0).getContent()).getVoice())));
	}

	/** MessageActivity: notices header, unread counts, stick, delete and open a conversation. */
	@Test
	public void conversationListSticksDeletesAndOpens() {
		ApiServer.User bob = storedLogin("Bob");
		MfApplication app = MfApplication.getApplication();
		ChatDatabase db = new ChatDatabase(app, bob.uid);
		long now = System.currentTimeMillis() / 1000;
		// Carol (21) sent one message, Dave (22) two, Bob wrote to Eve (23), and two notices from
		// 100 make up the header count.
		db.insert(row(21, bob.uid, "hi Bob", now - 50, 1), "Carol", "c.jpg");
		db.insert(row(22, bob.uid, "one", now - 40, 1), "Dave", "d.jpg");
		db.insert(row(22, bob.uid, "two", now - 30, 1), "Dave", "d.jpg");
		db.insert(row(bob.uid, 23, "hello Eve", now - 20, 1), "Eve", "e.jpg");
		for (int i = 0; i < 2; i++)
			db.insert(row(100, bob.uid, "notice", now, MessageConsts.MESSAGE_TYPE_NOTICE), "", "");
		MainActivity main = startMain();
		main.findViewById(R.id.img_message).performClick();
		MessageActivity ma = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = (ListView) ma.findViewById(R.id.chatLogList);
		// the header row counts the unread notices
		assertEquals("2", ((TextView) ma.findViewById(R.id.tv_notice_unread)).getText().toString());
		// Rows run newest first: Eve at now-20 with no unread count, Dave at now-30 with 2 unread,
		// then Carol at now-50 with 1. Notices are not listed.
		assertEquals(List.of("Eve", "hello Eve", "Dave", "two", "2", "Carol", "hi Bob", "1"), rowTexts(list));

		longPress(list, "Carol");
		// Item 0 of Carol's menu is 置顶, which moves her to the top.
		assertEquals("置顶", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Carol", rowTexts(list).get(0));
		longPress(list, "Dave");
		// Item 1 asks for confirmation before the conversation is deleted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Carol", "hi Bob", "1", "Eve", "hello Eve"), rowTexts(list));
		// The delete removes Dave's message rows as well, not only the list entry.
		assertEquals(0, db.select(22, Integer.MAX_VALUE, 10).size());

		shadowOf(app).clearNextStartedActivities();
		// Child 1 is the first conversation after the list's one header row, which is now the
		// stuck Carol.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(21, open.getIntExtra(ChatBaseActivity.RECV_ID, 0));
	}

	/**
	 * The text is built through ChatContent, so the content string has the app's own format. Every
	 * row is RECV whatever its sender.
	 */
	private static ChatRow row(int from, int to, String text, long time, int type) {
		ChatRow r = new ChatRow();
		ChatContent c = new ChatContent();
		c.setType(1);
		c.setText(text);
		r.setSendId(from);
		r.setRecvId(to);
		r.setState(MessageConsts.MESSAGE_STATE_RECV);
		r.setContent(c.createContentString());
		r.setTime(time);
		r.setType(type);
		return r;
	}

	/**
	 * Searches only the laid-out children, so a row scrolled out of view fails as not shown.
	 */
	private static View rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not shown");
	}

	/** The rows' texts, times left out. */
	private static List<String> rowTexts(ListView list) {
		// Idling first lets adapter changes run their layout before the children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			List<String> row = texts(list.getChildAt(i));
			// remove(Object) drops the first string equal to the row's time text.
			row.remove(((TextView) list.getChildAt(i).findViewById(R.id.tv_time)).getText().toString());
			out.addAll(row);
		}
		return out;
	}

	private static void longPress(ListView list, String name) {
		View row = rowOf(list, name);
		// The child index is passed as the position, which is correct only while the first row
		// sits at child 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0);
	}

	private static long sent(ChatDatabase db, int with) {
		// Counts the rows with the peer that reached SENT, among the at most 10 that select
		// returns.
		return db.select(with, Integer.MAX_VALUE, 10).stream().filter(r -> r.getState() == MessageConsts.MESSAGE_STATE_SENT).count();
	}
}
