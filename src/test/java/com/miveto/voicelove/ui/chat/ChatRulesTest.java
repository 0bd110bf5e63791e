/*
 * Checks user 7's chat bookkeeping and the chat notification without a server. ChatDatabase stores
 * the message rows, and ChatUserlogDatabase keeps one summary row per peer with its name, unread
 * count and last text. The second test drives NotificationUtils, then replays the notification's
 * tap intent into NotificationControllerActivity. The row and peer helpers build the inputs, and
 * latest reads the chat notification back by its request code.
 */
package com.miveto.voicelove.ui.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.miveto.voicelove.AppHarness;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.NotificationControllerActivity;
import com.miveto.voicelove.util.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends AppHarness {

	@Test
	public void chatDatabaseCountsUnreadMergesAndMarksRead() {
		// Both databases are opened for user 7. Inserting through db also fills log, as the counts
		// read back from log show.
		MfApplication app = MfApplication.getApplication();
		ChatDatabase db = new ChatDatabase(app, 7);
		ChatUserlogDatabase log = new ChatUserlogDatabase(app, 7);
		db.insert(row(9011, 7, "a", 100), "Ann", "a.jpg");
		// a known peer: the unread count adds up and an empty name keeps the stored one
		db.insert(row(9011, 7, "b", 110), "", "");
		// The returned int is what updateState takes below to address this row.
		int mine = db.insert(row(7, 9012, "c", 120), "Cy", "c.jpg");
		db.insert(row(9013, 7, "d", 130), "Di", "d.jpg");
		// Worked count: 9011 sent two and 9013 one, while the row user 7 sent to 9012 adds none,
		// so 2 + 1 = 3.
		assertEquals(3, log.sumUnread());
		assertEquals(2, db.countUnradByUid(9011));
		ChatUserlogRow ann = log.selectWithUserId(9011);
		// The summary keeps the first name, counts both rows and shows the text of the later one.
		assertEquals("Ann 2 b", ann.getName() + " " + ann.getUnread() + " " + ann.getContentText());
		assertEquals(0, log.selectWithUserId(9012).getUnread());

		// a state only rises: a late "sending" does not undo "sent"
		db.updateState(mine, MessageConsts.MESSAGE_STATE_SENT);
		db.updateState(mine, MessageConsts.MESSAGE_STATE_SEND);
		// The one row with 9012 must still read SENT, even though the SEND update came second.
		assertEquals(MessageConsts.MESSAGE_STATE_SENT, db.select(9012, Integer.MAX_VALUE, 10).get(0).getState());

		// Both calls are needed: the first clears the unread state of the message rows, the second
		// clears the summary row. After both, only 9013's one unread remains.
		db.updateAllStateToRead(9011);
		log.readWithUserId(9011);
		assertEquals(0, db.countUnradByUid(9011));
		assertEquals(1, log.sumUnread());
	}

	/** Uid 1 is not uid 12; one sender's tap names the chat, several senders' the main page; every tap goes through the main page. */
	@Test
	public void chatNotificationCountsSendersAndTapsOpenTheirPage() {
		MfApplication app = MfApplication.getApplication();
		// Each call adds the peer row's unread 1 to the same sender, so two calls give the count 2
		// in the title.
		NotificationUtils.showChatNotification(app, peer(12, "Lin"), NotificationUtils.DEFAULT_ALL);
		NotificationUtils.showChatNotification(app, peer(12, "Lin"), NotificationUtils.DEFAULT_ALL);
		Notification n = latest(app);
		assertEquals("Lin(2条消息)", shadowOf(n).getContentTitle());
		// The tap intent is saved now, before the third call replaces this notification, and it is
		// replayed into the activity below.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationControllerActivity.class.getName(), tap.getComponent().getClassName());

		// A second sender turns the text into a count of senders and messages: 2 senders, 1 + 1 +
		// 1 = 3 messages.
		NotificationUtils.showChatNotification(app, peer(1, "Yi"), NotificationUtils.DEFAULT_ALL);
		n = latest(app);
		assertEquals("2人给你发过来3条消息", shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// the tap goes to the main page with its extras (it logs in first, then opens the chat)
		Robolectric.buildActivity(NotificationControllerActivity.class, tap).create();
		// getNextStartedActivity removes the intent it returns, so the null check at the end sees
		// only what the activity built without an intent starts.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName() + " 1 12", main.getComponent().getClassName() + " "
				+ main.getIntExtra("target_page", 0) + " " + main.getIntExtra(ChatBaseActivity.RECV_ID, 0));
		// no page named: an error, nothing opened
		assertTrue(Robolectric.buildActivity(NotificationControllerActivity.class).create().get().isFinishing());
		assertEquals("error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Reads the chat notification by its request code. Later calls overwrite it, so this shows the
	 * state after all calls so far.
	 */
	private static Notification latest(Context c) {
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT);
	}

	/**
	 * Each peer row carries one unread text message, so every notification call adds exactly one
	 * message.
	 */
	private static ChatUserlogRow peer(int uid, String name) {
		ChatUserlogRow r = new ChatUserlogRow();
		r.setUid(uid);
		r.setName(name);
		r.setUnread(1);
		r.setContent("{\"type\":1,\"text\":\"hi\"}");
		return r;
	}

	/**
	 * User 7's own rows start in SEND state and all others in RECV. The content is a type-1 JSON
	 * text.
	 */
	private static ChatRow row(int from, int to, String text, long time) {
		ChatRow r = new ChatRow();
		r.setSendId(from);
		r.setRecvId(to);
		r.setState(from == 7 ? MessageConsts.MESSAGE_STATE_SEND : MessageConsts.MESSAGE_STATE_RECV);
		r.setContent("{\"type\":1,\"text\":\"" + text + "\"}");
		r.setTime(time);
		r.setType(MessageConsts.MESSAGE_TYPE_CHAT);
		return r;
	}
}
