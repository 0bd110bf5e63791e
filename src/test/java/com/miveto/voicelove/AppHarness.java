package com.miveto.voicelove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.chat.IMClient;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.JellyViewPager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Runs the API and chat stand-ins on 127.0.0.1 and points the app's fixed boot URL at them through the JVM's proxy setting. */
public abstract class AppHarness {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0, false);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", server.port() + "");
		}
	}

	@Before
	public void forgetSingletons() throws Exception {
		for (String c : new String[] { "com.miveto.voicelove.util.SharedPreferencesUtil", "com.miveto.voicelove.util.OnlineConfigUtil" }) {
			Field f = Class.forName(c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server.maintenance = false;
	}

	@After
	public void logout() {
		IMClient.logout();
	}

	/** Lets the main looper and the clock run until the condition holds (HTTP answers arrive on worker threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher screen as Android does and lets the splash (boot, login) finish. */
	protected static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.myViewPager) != null);
		return main;
	}

	/** Starts the main screen and lets its first feed batch arrive (a post must exist). */
	protected static MainActivity feed() {
		MainActivity main = startMain();
		waitFor(() -> ((JellyViewPager) main.findViewById(R.id.myViewPager)).getAdapter() != null);
		return main;
	}

	public static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Stores what a past boot and login left (the boot answer's addresses, uid, token), so the splash logs in with token_login. */
	protected static ApiServer.User storedLogin(String nickname) {
		ApiServer.User u = server.addUser("uuid-" + System.nanoTime(), nickname, 1);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
		try {
			JSONObject boot = new JSONObject(new String(fetch("http://config.example/shakelove_boot"), "UTF-8")).getJSONObject("data");
			sp.setApiUrl(boot.getString("api_url"));
			sp.setImageUrl(boot.getString("image_url"));
			sp.setVoiceUrl(boot.getString("voice_url"));
			sp.setChatUrl(boot.getString("chat_url"));
			sp.setChatImageUrl(boot.getString("chat_image_url"));
			sp.setChatVoiceUrl(boot.getString("chat_voice_url"));
			sp.setWeiboInviteStatus(boot.getString("weibo_invite_status"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		sp.setUid(u.uid + "");
		sp.setToken(u.token);
		return u;
	}

	/** The texts a person sees on the activity's screen, top to bottom. */
	public static List<String> visibleTexts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<TextView> shown = new ArrayList<TextView>();
		collect(root, shown);
		List<String> out = new ArrayList<String>();
		for (TextView t : shown)
			out.add(t.getText().toString());
		return out;
	}

	/** Clicks the shown view with this text (a sheet item, a dialog button...); false if none shows it. */
	public static boolean tap(View root, String text) {
		List<TextView> shown = new ArrayList<TextView>();
		collect(root, shown);
		for (TextView t : shown)
			if (t.getText().toString().equals(text)) {
				t.performClick();
				return true;
			}
		return false;
	}

	private static void collect(View v, List<TextView> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
