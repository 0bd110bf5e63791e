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
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.ui.activity.NotificationControllerActivity;
import com.miveto.voicelove.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends AppHarness {

	@Test
	public void chatDatabaseCountsUnreadMarksReadSticksAndDeletes() {
		MfApplication app = MfApplication.getApplication();
		ChatDatabase db = new ChatDatabase(app, 7);
		ChatUserlogDatabase log = new ChatUserlogDatabase(app, 7);
		db.insert(row(9011, 7, "a", 100), "Ann", "a.jpg");
		// a known peer: the unread count adds up and an empty name keeps the stored one
		db.insert(row(9011, 7, "b", 110), "", "");
		int mine = db.insert(row(7, 9012, "c", 120), "Cy", "c.jpg");
		db.insert(row(9013, 7, "d", 130), "Di", "d.jpg");
		assertEquals(3, log.sumUnread());
		assertEquals(2, db.countUnradByUid(9011));
		ChatUserlogRow ann = log.selectWithUserId(9011);
		assertEquals("Ann 2 b", ann.getName() + " " + ann.getUnread() + " " + ann.getContentText());
		assertEquals(0, log.selectWithUserId(9012).getUnread());

		// a state only rises: a late "sending" does not undo "sent"
		db.updateState(mine, MessageConsts.MESSAGE_STATE_SENT);
		db.updateState(mine, MessageConsts.MESSAGE_STATE_SEND);
		assertEquals(MessageConsts.MESSAGE_STATE_SENT, db.select(9012, Integer.MAX_VALUE, 10).get(0).getState());

		assertEquals(List.of(9013, 9012, 9011), uids(log.select()));
		log.stickWithUserId(9011, true);
		assertEquals(List.of(9011, 9013, 9012), uids(log.select()));
		log.stickWithUserId(9011, false);
		assertEquals(List.of(9013, 9012, 9011), uids(log.select()));

		db.updateAllStateToRead(9011);
		log.readWithUserId(9011);
		assertEquals(0, db.countUnradByUid(9011));
		assertEquals(1, log.sumUnread());

		db.deleteWithUserId(9011);
		log.deleteWithUserId(9011);
		assertTrue(db.select(9011, Integer.MAX_VALUE, 10).isEmpty());
		assertEquals(1, db.select(9013, Integer.MAX_VALUE, 10).size());
		assertEquals(List.of(9013, 9012), uids(log.select()));
	}

	/** Issue 8 item 8: uid 1 is not uid 12; one sender's tap opens the chat, several senders' the main page. */
	@Test
	public void chatNotificationCountsSendersAndTapsOpenTheirPage() {
		MfApplication app = MfApplication.getApplication();
		NotificationUtils.showChatNotification(app, peer(12, "Lin"), NotificationUtils.DEFAULT_ALL);
		NotificationUtils.showChatNotification(app, peer(12, "Lin"), NotificationUtils.DEFAULT_ALL);
		Notification n = latest(app);
		assertEquals("Lin(2条消息)", shadowOf(n).getContentTitle());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationControllerActivity.class.getName(), tap.getComponent().getClassName());

		NotificationUtils.showChatNotification(app, peer(1, "Yi"), NotificationUtils.DEFAULT_ALL);
		n = latest(app);
		assertEquals("2人给你发过来3条消息", shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// a tap while logged out goes to the main page, which logs in first
		Robolectric.buildActivity(NotificationControllerActivity.class, tap).create();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		app.uid = "7";
		app.token = "t";
		Robolectric.buildActivity(NotificationControllerActivity.class, tap).create();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName() + " 12", chat.getComponent().getClassName() + " " + chat.getIntExtra(ChatBaseActivity.RECV_ID, 0));
		Robolectric.buildActivity(NotificationControllerActivity.class, new Intent().putExtra("target_page", 2)).create();
		assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// no page named: an error, nothing opened
		assertTrue(Robolectric.buildActivity(NotificationControllerActivity.class).create().get().isFinishing());
		assertEquals("error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void chatContentSurvivesItsJson() {
		ChatContent c = new ChatContent();
		c.setType(3);
		c.setText("晚安");
		c.setVoice("v.amr");
		c.setVoiceTime(7);
		c.setThumbnailImage("t.jpg");
		c.setOriginalImage("o.jpg");
		ChatContent back = new ChatContent(c.createContentString());
		assertEquals("3 晚安 v.amr 7 t.jpg o.jpg", back.getType() + " " + back.getText() + " " + back.getVoice() + " "
				+ back.getVoiceTime() + " " + back.getThumbnailImage() + " " + back.getOriginalImage());
		assertEquals(0, new ChatContent("not json").getType());
	}

	private static Notification latest(Context c) {
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationUtils.NOTIFICATION_REQUEST_CODE_CHAT);
	}

	private static ChatUserlogRow peer(int uid, String name) {
		ChatUserlogRow r = new ChatUserlogRow();
		r.setUid(uid);
		r.setName(name);
		r.setUnread(1);
		r.setContent("{\"type\":1,\"text\":\"hi\"}");
		return r;
	}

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

	private static List<Integer> uids(List<ChatUserlogRow> rows) {
		List<Integer> out = new ArrayList<Integer>();
		for (ChatUserlogRow r : rows)
			out.add(r.getUid());
		return out;
	}
}
