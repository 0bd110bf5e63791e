/*
 * Robolectric tests for the paged user lists (the love list, the love-me list and the blacklist),
 * driven by real pull gestures against the local API server. Helpers seed loves over the server's
 * HTTP API, read nicknames from the list adapter, and perform a pull-up or pull-down drag that
 * must show and then clear a loading label. The tests check ten-item pages with the newest first,
 * the end of a list, refreshing from the first page, recovering from a failed first load, and two
 * quick deletions each removing the right row.
 */
package com.miveto.voicelove;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.voicelove.models.SimpleUser;
import com.miveto.voicelove.ui.activity.LoveListActivity;
import com.miveto.voicelove.ui.setting.BlacklistActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer.User;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppHarness {

	/** Calls the API stand-in directly as user u (test setup and checks only). */
	static JSONObject api(User u, String action, String query) throws Exception {
		// Every call carries u's uid and token, and query is appended after "&", for example
		// "offset=".
		return new JSONObject(new String(fetch("http://127.0.0.1:" + server.port() + "/api/" + action + "?uid=" + u.uid + "&token=" + u.token + "&" + query), "UTF-8"));
	}

	/** Users "name0".."nameN-1"; lover loves each one's post (lover null: each loves owner's post). */
	static List<User> loves(User lover, User owner, String name, int n) throws Exception {
		List<User> us = new ArrayList<User>();
		// The owner's post is used only when lover is null. With no owner, 0 is kept and never
		// sent in the calls shown here.
		int ownerPost = owner == null ? 0 : server.addPost(owner, "mine", null).id;
		for (int i = 0; i < n; i++) {
			// A nanoTime uuid gives each seeded user its own device id. Gender is 2 for all of
			// them.
			User u = server.addUser("u" + System.nanoTime(), name + i, 2);
			us.add(u);
			// Loves are made in index order, so in newest-first order name(n-1) comes first and
			// name0 comes last.
			if (lover != null)
				api(lover, "love_voice", "goodnight_id=" + server.addPost(u, "p", null).id);
			else
				api(u, "love_voice", "goodnight_id=" + ownerPost);
		}
		return us;
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		ListView l = list(a);
		// Counts the adapter's items rather than laid-out rows, so it lists everything loaded so
		// far, and an empty list before any load when there is no adapter yet.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			out.add(((SimpleUser) l.getAdapter().getItem(i)).nickname);
		return out;
	}

	/** The user scrolls to the end (or top), then drags the list up (or down) and waits for the load to end. */
	static void pull(Activity a, boolean up) {
		ListView l = list(a);
		// Moves the list to the last or first item so that it sits at the edge the pull needs.
		if (l.getAdapter() != null)
			l.setSelection(up ? l.getAdapter().getCount() - 1 : 0);
		// The condition is already true, so this only idles the main looper once and lays out the
		// new selection.
		waitFor(() -> true);
		PullToRefreshListView v = a.findViewById(R.id.pull_refresh_list);
		// A 300-pixel vertical drag at x 100. Pulling up runs from y 400 to 100, and pulling down
		// runs the other way.
		float from = up ? 400 : 100, to = up ? 100 : 400;
		long t = SystemClock.uptimeMillis();
		// All three events share down time t, so they form one gesture with events at 0, 50 and
		// 100 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
		// A loading label must show right after release, proving the drag started a load.
		assertTrue(visibleTexts(a).contains("疯狂加载中...") || visibleTexts(a).contains("加载中..."));
		waitFor(() -> !visibleTexts(a).contains("疯狂加载中...") && !visibleTexts(a).contains("加载中..."));
	}

	static View row(Activity a, int position) {
		// Passing a null convertView builds a fresh row bound to that position, apart from any row
		// on screen, and the tests click its buttons directly.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	@Test
	public void loveListPagesAndDeletesALove() throws Exception {
		User me = storedLogin("我");
		// Eleven loves make a full first page of ten and a second page of one.
		List<User> loved = loves(me, null, "心动", 11);
		startMain();
		Activity a = Robolectric.buildActivity(LoveListActivity.class,
				LoveListActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
		waitFor(() -> names(a).size() == 10);
		assertTrue(visibleTexts(a).contains("我有好感的"));
		// The newest love, 心动10, heads the first page.
		assertEquals("心动10", names(a).get(0));
		pull(a, true);
		assertEquals(11, names(a).size());
		assertEquals("心动0", names(a).get(10));

		// two quick taps: each removes its own row
		View first = row(a, 0), second = row(a, 1);
		first.findViewById(R.id.btn_del).performClick();
		second.findViewById(R.id.btn_del).performClick();
		waitFor(() -> names(a).size() == 9);
		assertEquals("心动8", names(a).get(0));
		// The server's own love list for me no longer contains the removed love.
		assertFalse(api(me, "my_lovelist", "offset=").toString().contains("心动10"));
		// The other side's love-me list now records status 2 for that love.
		assertTrue(api(loved.get(10), "my_lovemelist", "offset=").toString().contains("\"status\":2"));
	}

	@Test
	public void loveMeListRefreshesFromTheFirstPageAndStopsAtTheEnd() throws Exception {
		User me = storedLogin("我");
		// Twelve fans each love my single post.
		loves(null, me, "粉丝", 12);
		startMain();
		Activity a = Robolectric.buildActivity(LoveListActivity.class,
				LoveListActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();
		waitFor(() -> names(a).size() == 10);
		assertEquals("粉丝11", names(a).get(0));
		// The love-me list hides the delete button on its rows.
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.btn_del).getVisibility());
		pull(a, true);
		assertEquals(12, names(a).size());
		// the end: nothing more, and the list can still be pulled afterwards
		pull(a, true);
		assertEquals(12, names(a).size());
		// Pulling down reloads from the first page, so the list drops back to ten items with the
		// newest first.
		pull(a, false);
		assertEquals(10, names(a).size());
		assertEquals("粉丝11", names(a).get(0));
	}

	@Test
	public void blacklistPagesAndUnblocks() throws Exception {
		User me = storedLogin("我");
		int last = 0;
		for (int i = 0; i < 11; i++)
			server.block(me, last = server.addUser("b" + System.nanoTime(), "拉黑" + i, 2).uid);
		// Gives the main feed the post that feed() waits to receive.
		server.addPost(me, "晚安", null);
		feed(); // the main screen's feed is answered before the maintenance
		server.maintenance = true; // the first load fails; a pull-up loads the first page
		Activity a = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
		waitFor(() -> "服务器维护中".equals(ShadowToast.getTextOfLatestToast()));
		server.maintenance = false;
		// With no adapter yet, pull skips the selection, and this first pull-up loads the first
		// page.
		pull(a, true);
		assertEquals("拉黑10", names(a).get(0));
		pull(a, true);
		// The second pull-up appends the oldest block, 拉黑0, as the eleventh item.
		assertEquals("拉黑0", names(a).get(10));

		// Both rows are captured before either delete, as in the love list test.
		View row = row(a, 0), next = row(a, 1);
		assertEquals("拉黑10", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		row.findViewById(R.id.btn_del).performClick();
		next.findViewById(R.id.btn_del).performClick();
		waitFor(() -> names(a).size() == 9);
		assertEquals("拉黑8", names(a).get(0));
		// The server's block map for me has dropped 拉黑10's uid.
		assertFalse(me.blacks.containsKey(last));
		// The app's cached blacklist has shrunk to nine, and the uid, stored as a string, has been
		// removed.
		assertEquals(9, MfApplication.getApplication().blackUids.size());
		assertFalse(MfApplication.getApplication().blackUids.contains(last + ""));
	}
}
