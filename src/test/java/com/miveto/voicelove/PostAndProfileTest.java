/*
 * Robolectric tests for recording and posting a voice clip and for the actions on another user's
 * profile. Because the recorder shadow writes no file, record() reaches the screen's RecordMeter
 * and its MediaRecorder through reflection and writes the test's bytes to the recorder's output
 * path while recording is still in progress. The posting test then checks that the same bytes can
 * be fetched from the server under the post's audio name. The profile test uses AccountTest's
 * tapSheet and confirm to pick title-bar sheet entries and confirm them.
 */
package com.miveto.voicelove;

import static com.miveto.voicelove.AccountTest.confirm;
import static com.miveto.voicelove.AccountTest.tapSheet;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.PostVoiceloveActivity;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.ui.activity.RecordVoiceloveActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.util.RecordMeter;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer.Post;
import server.ApiServer.User;

@RunWith(RobolectricTestRunner.class)
public class PostAndProfileTest extends AppHarness {

	/**
	 * Sends a single touch at (1,1), with the down time and event time both set to now, straight
	 * to the view's dispatch.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/** Holds the record button for 1.7 s (the screen times it on its own thread, its pending work runs meanwhile); the MediaRecorder shadow writes no file, so the test is the microphone: it writes the sound to the recorder's output file if the recorder is still recording at release. */
	private static File record(RecordVoiceloveActivity rec, byte[] sound) throws Exception {
		View start = rec.findViewById(R.id.btn_record_start);
		touch(start, MotionEvent.ACTION_DOWN);
		// Advancing the main looper by 1.1 s runs the main-thread work that the press scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Thread.sleep(1700);
		// Private fields are read by name: the screen's recorder and its MediaRecorder.
		RecordMeter meter = (RecordMeter) field(RecordVoiceloveActivity.class, "recorder").get(rec);
		MediaRecorder mic = (MediaRecorder) field(RecordMeter.class, "mRecorder").get(meter);
		// Writes only while the recorder is still recording. Otherwise the returned file holds no
		// test bytes.
		if (mic != null && shadowOf(mic).getState() == ShadowMediaRecorder.STATE_RECORDING)
			Files.write(Paths.get(shadowOf(mic).getOutputPath()), sound);
		touch(start, MotionEvent.ACTION_UP);
		// The file is the one the meter names for this recording, whether or not anything was
		// written to it.
		return new File(meter.getRecordName());
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones, and throws
	 * NoSuchFieldException for any other name.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void recordPlayBackCancelAndPostAVoicelove() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage in
		User me = storedLogin("小雨");
		MainActivity main = startMain();
		main.findViewById(R.id.iv_top_right).performClick();
		RecordVoiceloveActivity rec = Robolectric.buildActivity(RecordVoiceloveActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		View start = rec.findViewById(R.id.btn_record_start), ok = rec.findViewById(R.id.btn_ok);

		// A press released at once, followed by 1.1 s of main-looper time, is refused as too
		// short, and the confirm button stays hidden.
		touch(start, MotionEvent.ACTION_DOWN);
		touch(start, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("录音时间太短啦", ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, ok.getVisibility());

		touch(start, MotionEvent.ACTION_DOWN); // too short again, and pressed again at once
		touch(start, MotionEvent.ACTION_UP);
		File first = record(rec, new byte[] { 1, 2, 3 });
		// The file holds exactly the 3 bytes written during the hold, so the recording ended up in
		// the file the meter names.
		assertEquals("the new press records into the file it names", 3, first.length());
		assertEquals(View.VISIBLE, ok.getVisibility());
		// Registers the recorded file with the media player shadow as a 500 ms clip, so playback
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		View play = rec.findViewById(R.id.btn_record_play);
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While playing, the button shows the stop image. 600 ms later, past the 500 ms clip, it
		// is back to the play image.
		assertEquals(R.drawable.button_record_stop_gray, shadowOf(play.getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.button_record_play, shadowOf(play.getBackground()).getCreatedFromResId());
		// Cancel deletes the recorded file and restores the record button.
		rec.findViewById(R.id.btn_cancel).performClick();
		assertFalse(first.exists());
		assertEquals(View.VISIBLE, start.getVisibility());
		assertNotEquals(View.VISIBLE, ok.getVisibility());

		byte[] sound = "#!AMR\n voice".getBytes("UTF-8");
		record(rec, sound);
		ok.performClick();
		// The post screen is rebuilt before posting, so the recording it was given must survive
		// recreation.
		PostVoiceloveActivity post = Robolectric.buildActivity(PostVoiceloveActivity.class,
				shadowOf(rec).getNextStartedActivity()).setup().recreate().get(); // the phone is turned before posting
		((EditText) post.findViewById(R.id.edt_content)).setText("晚安，陌生人");
		// New posts are appended, so the post made here is found at index before.
		int before = server.posts.size();
		post.findViewById(R.id.btnTopRightBtn).performClick();
		waitFor(post::isFinishing);
		assertEquals("√ 发送成功", ShadowToast.getTextOfLatestToast());
		Post p = server.posts.get(before);
		assertEquals(me.uid, p.uid);
		assertEquals("晚安，陌生人", p.content);
		// The stored audio, fetched from the voice URL plus the post's audio name, must match the
		// recorded bytes byte for byte.
		assertArrayEquals(sound, fetch(SharedPreferencesUtil.getInstance(post).getVoiceUrl() + p.audio));
	}

	@Test
	public void profileOpensAChatAndReportsAndBlocksThroughTheTitleBar() throws Exception {
		User me = storedLogin("我");
		User her = server.addUser("p" + System.nanoTime(), "小美", 2);
		// The city and profession are set on the server's user object, which the profile screen
		// then shows.
		her.city = "杭州";
		her.profession = "设计师";
		startMain();
		// The user's own profile is opened alongside the other user's: on the own profile the
		// message button is invisible.
		ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class,
				ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), me.uid)).setup().get();
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), her.uid)).setup().get();
		waitFor(() -> visibleTexts(p).contains("小美") && visibleTexts(own).contains("我"));
		assertTrue(visibleTexts(p).containsAll(Arrays.asList("杭州", "设计师")));
		assertEquals(View.INVISIBLE, own.findViewById(R.id.img_msg_btn).getVisibility());

		p.findViewById(R.id.img_msg_btn).performClick();
		Intent chat = shadowOf(p).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the other user's uid as "recv_id".
		assertEquals(her.uid, chat.getIntExtra("recv_id", 0));

		// The title-bar button opens a sheet. Blocking and each report reason are entries on it,
		// and each one needs a confirmation.
		p.findViewById(R.id.btnTopRightBtn).performClick();
		tapSheet("拉黑");
		confirm();
		waitFor(() -> me.blacks.containsKey(her.uid));
		waitFor(() -> "已拉黑".equals(ShadowToast.getTextOfLatestToast()));
		// The local block list is stored as text, and with one blocked user it is just that uid.
		assertEquals(her.uid + "", SharedPreferencesUtil.getInstance(p).getBlackUids());

		// Reports are appended, so the new report is found at index before.
		int before = server.reports.size();
		p.findViewById(R.id.btnTopRightBtn).performClick();
		tapSheet("骚扰谩骂诽谤");
		confirm();
		waitFor(() -> "举报成功，已拉黑".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> r = server.reports.get(before);
		assertEquals(her.uid + "", r.get("target_id"));
		// The reason travels inside the JSON held in the report's "data" field.
		assertEquals("骚扰谩骂诽谤", new JSONObject(r.get("data")).getString("reason"));
	}
}
