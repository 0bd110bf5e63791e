/*
 * Robolectric tests that drive the main feed screen and the screens it opens against the local API
 * server, which each test seeds with users, posts and config before any activity is built. Each
 * activity the app starts is captured as an intent by started() and then built by the test, so
 * screens are chained in the order the app opens them. Every source the media player opens is
 * logged into played by a provider installed before each test. Config entries a test puts on the
 * server are cleared in a finally block, so later tests read the client defaults.
 */
package com.miveto.voicelove;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miveto.voicelove.models.VoiceLove;
import com.miveto.voicelove.service.BackgroundService;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.CpAdActivity;
import com.miveto.voicelove.ui.activity.CreateAccountActivity;
import com.miveto.voicelove.ui.activity.LoveListActivity;
import com.miveto.voicelove.ui.activity.MineActivity;
import com.miveto.voicelove.ui.activity.UnableActivity;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.JellyViewPager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/** Start, can't enter, browse and listen, love, ads, location; the feed cursor and login state. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest extends AppHarness {

	/**
	 * The Robolectric application: intents and services started from any activity are queued on
	 * it, and started() and startedService() read them from here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every data source the player was asked to open, in order. The tests assert on its size and
	 * contents, for example that it stays empty while the rating dialog holds playback back.
	 */
	private final List<DataSource> played = new ArrayList<>();

	@Before
	public void recordPlayer() {
		// Each source the player sets is recorded and given a 500 ms clip with no preparation
		// delay, so a started clip finishes soon after it begins.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	@Test
	public void storedTokenLogsInAndShowsTheFeed() throws Exception {
		// The other user's id is made unique with nanoTime, so repeated runs against the same
		// server never reuse an id.
		ApiServer.User me = storedLogin("晚风"), other = server.addUser("u" + System.nanoTime(), "星河", 2);
		server.addPost(other, "今晚月色很好", null);
		// 7 differs from the default of 10 passed in the wait below, so that wait ends only after
		// the fetched online config has been applied on the client.
		server.config.put("splash_ad_time_lag_limit", 7);
		try {
			MainActivity main = feed();
			waitFor(() -> OnlineConfigUtil.getInstance(main).getConfig("splash_ad_time_lag_limit", 10) == 7);
			// The uid comes from the stored login, so the session was restored from storage and
			// not from a new sign-in.
			assertEquals(me.uid + "", MfApplication.getApplication().uid);
			assertEquals("晚风", UserInfoKeeper.readUserInfo(main).nickname);
			assertEquals("今晚月色很好", voiceLove(main, 0).content);
			assertTrue(visibleTexts(main).contains("今晚月色很好"));
		} finally {
			server.config.clear();
		}
	}

	@Test
	public void maintenanceShowsTipsAndBootFailureTheReason() throws Exception {
		// While maintenance is on, MainActivity goes to UnableActivity, which is built from the
		// intent it started and fills in the server's tips once they arrive.
		server.maintenance = true;
		server.tips = new JSONObject().put("title", "服务器维护中").put("content", "我们正在升级服务器，请稍后再来");
		Robolectric.buildActivity(MainActivity.class).setup();
		UnableActivity unable = Robolectric.buildActivity(UnableActivity.class, started(UnableActivity.class)).setup().get();
		TextView tips = unable.findViewById(R.id.tv_tips);
		waitFor(() -> tips.getVisibility() == View.VISIBLE);
		assertEquals("我们正在升级服务器，请稍后再来", tips.getText().toString());
		assertEquals("服务器维护中", ((TextView) unable.findViewById(R.id.tv_unable_title)).getText().toString());

		server.maintenance = false;
		// The port is bound to a free local port and closed again, so nothing listens on it and
		// every request sent through the proxy fails to connect. The saved value is restored in
		// the finally block.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", s.getLocalPort() + ""); // the boot server can't be reached
		}
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			unable = Robolectric.buildActivity(UnableActivity.class, started(UnableActivity.class)).setup().get();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// When boot fails, the reason layout is shown instead of the tips.
		assertEquals(View.VISIBLE, unable.findViewById(R.id.layout_reason).getVisibility());
		assertNotEquals(View.VISIBLE, unable.findViewById(R.id.tv_tips).getVisibility());
	}

	@Test
	public void browseAndPlayAVoicelove() throws Exception {
		ApiServer.User u = server.addUser("u" + System.nanoTime(), "阿哲", 1);
		// Posts added later come first in the feed, so the post added first here is page 1, the
		// page the audio check below expects.
		ApiServer.Post older = server.addPost(u, "第二条晚安", null);
		server.addPost(u, "第一条晚安", null);
		MainActivity main = feed();
		JellyViewPager pager = main.findViewById(R.id.myViewPager);
		main.findViewById(R.id.nextBtn).performClick();
		assertEquals(1, pager.getCurrentItem());
		main.findViewById(R.id.preBtn).performClick();
		assertEquals(0, pager.getCurrentItem());
		main.findViewById(R.id.nextBtn).performClick();
		// The condition is already true, so the call is made only for the work waitFor does while
		// it waits.
		waitFor(() -> true);
		assertTrue(visibleTexts(main).contains("第二条晚安"));

		View page = pageView(main, 1);
		CheckBox play = page.findViewById(R.id.cbx_play_pause);
		play.performClick();
		// The loading spinner shows from the tap until the player has prepared. After that the
		// checkbox is shown again and turns checked.
		assertEquals(View.VISIBLE, page.findViewById(R.id.process_loading).getVisibility());
		waitFor(() -> play.getVisibility() == View.VISIBLE && play.isChecked());
		// Exactly one source was opened: the server's voice path followed by the post's audio
		// name.
		assertEquals("the player opens voice_url + audio", List.of(DataSource.toDataSource("http://127.0.0.1:" + server.port() + "/files/voice/" + older.audio)), played);
		// The provider gives the clip 500 ms, so the checkbox clears by itself once playback
		// completes.
		waitFor(() -> !play.isChecked()); // played to the end
	}

	@Test
	public void rateGateHoldsPlaybackUntilRated() throws Exception {
		server.addPost(server.addUser("u" + System.nanoTime(), "林小夏", 2), "听雨", null);
		// An access rate of 1, against the default of 0 read below, turns on the rating dialog in
		// front of playback.
		server.config.put("voicelove_access_rate", 1);
		try {
			MainActivity main = feed();
			waitFor(() -> OnlineConfigUtil.getInstance(main).getConfig("voicelove_access_rate", 0) == 1);
			CheckBox play = pageView(main, 0).findViewById(R.id.cbx_play_pause);
			play.performClick();
			// "Cancel" only dismisses the dialog. The next tap on play shows the same dialog
			// again, and nothing is played.
			dialog("到应用市场给我们5星好评即可免费使用此功能(98.9%的用户在用)").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			play.performClick(); // still closed after "取消"
			// The positive button opens the app's store page. The assertions below show that this
			// unlocks playback without anything being played at that moment.
			dialog("到应用市场给我们5星好评即可免费使用此功能(98.9%的用户在用)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> true);
			assertTrue(played.isEmpty());
			assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
			// After the store page was opened, the same tap plays straight away, so played gains
			// its first and only entry.
			play.performClick();
			assertEquals(1, played.size());
		} finally {
			server.config.clear();
		}
	}

	/** Rule: each answer's offset is the next request's cursor; status 2 ends the feed quietly. */
	@Test
	public void feedPagesFollowTheCursorToTheEnd() throws Exception {
		ApiServer.User u = server.addUser("u" + System.nanoTime(), "夜猫", 1);
		for (int i = 0; i < 12; i++)
			server.addPost(u, "晚安 " + i, null);
		// total counts every post the server holds, including any left by earlier tests, because
		// the feed serves all of them.
		int total = server.posts.size();
		MainActivity main = feed();
		JellyViewPager pager = main.findViewById(R.id.myViewPager);
		// Before each tap, the loop waits until a page beyond the next one is loaded. With total
		// 12 at page 0, it needs a count above 2. Near the end, the bound caps at total - 1, so
		// the final tap waits for all 12 pages.
		while (pager.getCurrentItem() < total - 1) {
			// the next batch is in before its last page shows, else that page toasts too
			waitFor(() -> pager.getAdapter().getCount() > Math.min(pager.getCurrentItem() + 2, total - 1));
			main.findViewById(R.id.nextBtn).performClick();
		}
		// One second of wall time, with no condition the test can observe, gives the closing
		// request time to be answered before the counts are checked.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end); // the last request (status 2) is answered
		assertEquals(total, pager.getAdapter().getCount());
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < total; i++)
			ids.add(voiceLove(main, i).id);
		assertEquals(total, ids.size());
		assertEquals(1, ShadowToast.shownToastCount()); // only the last page's
		assertEquals("休息一下，再来吧", ShadowToast.getTextOfLatestToast());
	}

	/** Rule: a guest sees the feed; acting asks to log in and leads to CreateAccountActivity. */
	@Test
	public void guestBrowsesButMustLogInToAct() throws Exception {
		// No login is stored, so the app runs as a guest.
		server.addPost(server.addUser("u" + System.nanoTime(), "星河", 2), "游客也能听", null);
		MainActivity main = feed();
		assertFalse(MfApplication.getApplication().isLogin());
		assertEquals("游客也能听", voiceLove(main, 0).content);
		// No BackgroundService is started for a guest. startedService consumes the service intents
		// it reads.
		assertNull(startedService(BackgroundService.class));
		main.findViewById(R.id.img_message).performClick();
		// Declining the login prompt starts nothing.
		dialog("您还未登录哦，请先登录").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		// The love button on a page is gated by the same prompt. Accepting it is what leads to
		// CreateAccountActivity.
		pageView(main, 0).findViewById(R.id.layout_thanks).performClick();
		dialog("您还未登录哦，请先登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(CreateAccountActivity.class);
	}

	@Test
	public void loveShowsInTheOwnersLoveMeList() throws Exception {
		ApiServer.User owner = server.addUser("u" + System.nanoTime(), "林小夏", 2);
		server.addPost(owner, "下雨了，听着雨声睡吧", null);
		// The viewer logs in as a different user than the post's owner, so the love is sent from
		// one account to another.
		storedLogin("阿哲");
		MainActivity main = feed();
		assertEquals("下雨了，听着雨声睡吧", voiceLove(main, 0).content);
		pageView(main, 0).findViewById(R.id.layout_thanks).performClick();
		waitFor(() -> "好感已发送".equals(ShadowToast.getTextOfLatestToast()));

		// The identity is switched both in preferences and in the application fields, so code that
		// reads either source now acts as the owner.
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(app); // the owner on this phone
		sp.setUid(owner.uid + "");
		sp.setToken(owner.token);
		MfApplication.getApplication().uid = owner.uid + "";
		MfApplication.getApplication().token = owner.token;
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.findViewById(R.id.layout_loveme_bar).performClick();
		// The list opened from the owner's bar is titled for the users who loved the owner, and it
		// must show the viewer's nickname.
		LoveListActivity list = Robolectric.buildActivity(LoveListActivity.class, started(LoveListActivity.class)).setup().get();
		waitFor(() -> visibleTexts(list).contains("阿哲"));
		assertEquals("对我好感的", ((TextView) list.findViewById(R.id.tvTopTitle)).getText().toString());
	}

	@Test
	public void cpPageShowsTheAdStandIn() throws Exception {
		// A logged-in user is needed so that tapping the avatar opens MineActivity.
		storedLogin("看客");
		MainActivity main = startMain();
		main.findViewById(R.id.iv_avatar).performClick();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class, started(MineActivity.class)).setup().get();
		mine.findViewById(R.id.layout_cp_bar).performClick();
		CpAdActivity cp = Robolectric.buildActivity(CpAdActivity.class, started(CpAdActivity.class)).setup().get();
		assertEquals("游戏推荐", ((TextView) cp.findViewById(R.id.tvTopTitle)).getText().toString());
		// A dialog is already showing when the page opens.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The top-left image closes the page.
		cp.findViewById(R.id.ivTopLeftImg).performClick();
		assertTrue(cp.isFinishing());
	}

	@Test
	public void loggedInUserReportsTheLastKnownLocation() throws Exception {
		// A passive-provider last known location is all that is set. The service reports it, and
		// nothing else supplies coordinates.
		Location here = new Location(LocationManager.PASSIVE_PROVIDER);
		here.setLongitude(120.15);
		here.setLatitude(30.28);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
		ApiServer.User me = storedLogin("在杭州");
		startMain();
		// Robolectric only records started services, so the captured intent is used to build and
		// start BackgroundService by hand.
		Intent service = startedService(BackgroundService.class);
		assertNotNull(service);
		try {
			// The arguments are flags 0 and start id 1. The server stores the reported coordinates
			// as strings, which the wait below compares.
			ServiceController<BackgroundService> sc = Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
			waitFor(() -> "120.15".equals(server.user(me.uid + "").longitude));
			assertEquals("30.28", server.user(me.uid + "").latitude);
			// started again (the main screen built anew): still one reporting thread; the service's end ends it
			sc.startCommand(0, 2);
			// The second start command must not add a second reporting thread.
			assertEquals(1, reporters());
			sc.destroy();
			waitFor(() -> reporters() == 0);
		} finally {
			SharedPreferencesUtil.getInstance(app).setLongitude(Double.MIN_VALUE + ""); // ends the reporting thread
		}
	}

	/**
	 * Counts the live threads whose class is nested in BackgroundService, by matching the name
	 * prefix with "$".
	 */
	private static long reporters() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(BackgroundService.class.getName() + "$")).count();
	}

	/**
	 * Reads the VoiceLove at a position from the "key_voicelove" argument of the fragment that the
	 * adapter's getItem returns.
	 */
	private static VoiceLove voiceLove(MainActivity main, int position) {
		FragmentPagerAdapter a = (FragmentPagerAdapter) ((JellyViewPager) main.findViewById(R.id.myViewPager)).getAdapter();
		return (VoiceLove) a.getItem(position).getArguments().getSerializable("key_voicelove");
	}

	/**
	 * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". A page the
	 * pager has not created has no fragment, and this lookup then throws a NullPointerException.
	 */
	private static View pageView(MainActivity main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myViewPager + ":" + position).getView();
	}

	/**
	 * Fails unless the newest alert dialog is showing with exactly this message. Returns the
	 * dialog so its buttons can be pressed.
	 */
	private static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	/**
	 * Waits until an activity start is queued, takes it off the queue and checks its class. The
	 * returned intent is then used to build that activity.
	 */
	private Intent started(Class<? extends Activity> c) {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Takes service intents off the queue until one matches. Intents that don't match are consumed
	 * and lost. Returns null once the queue is empty.
	 */
	private Intent startedService(Class<?> c) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}
}
