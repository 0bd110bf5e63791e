/*
 * Robolectric tests for profile editing, settings, email binding and input checks. Robolectric
 * neither builds started activities nor passes results between activities built apart. So open()
 * and started() build each child from its recorded start, and back() hands a finished child's
 * result to its parent by hand, innermost screen first. Each test logs in with a stored account
 * and checks the effect of each action on the server's user object, on the screen and in local
 * storage.
 */
package com.miveto.voicelove;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.setting.*;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer.User;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

	/**
	 * Stores the login, then starts the main screen so the session is loaded before any settings
	 * screen is built.
	 */
	static User login(String name) {
		User me = storedLogin(name);
		startMain();
		return me;
	}

	/**
	 * Builds whichever activity class the intent names. asSubclass throws if that class is not an
	 * Activity.
	 */
	static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	static Activity start(Class<? extends Activity> c) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/** Taps the row, opens the screen it started and returns it with its request. */
	static Object[] open(Activity a, int rowId) throws Exception {
		a.findViewById(rowId).performClick();
		return started(a);
	}

	/**
	 * A start for result is recorded both in the for-result queue and in the plain started queue.
	 * Both entries are taken off the queues, so a later getNextStartedActivity sees only later
	 * starts. Returns the built child and its request intent. If nothing was started for result, r
	 * is null and this throws.
	 */
	static Object[] started(Activity a) throws Exception {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity(); // the same start, from the other record
		return new Object[] { start(r.intent), r.intent };
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void back(Activity parent, Object[] child) {
		// The child must already be finishing. The request intent is passed back so that the
		// parent can match the result to its request.
		Activity c = (Activity) child[0];
		assertTrue(c.isFinishing());
		shadowOf(parent).receiveResult((Intent) child[1], shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicks every row whose adapter item equals item. If no row matches, nothing happens and no
	 * error is raised.
	 */
	static void pick(Activity a, String item) {
		ListView l = a.findViewById(R.id.listView);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (item.equals(l.getAdapter().getItem(i)))
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	/** Edits one text row: opens its screen, types, saves and hands the result back. */
	static void edit(Activity info, int rowId, int editId, String text) throws Exception {
		Object[] e = open(info, rowId);
		type((Activity) e[0], editId, text);
		((Activity) e[0]).findViewById(R.id.btnTopRightBtn).performClick();
		// Saving finishes the screen only after the server has answered.
		waitFor(() -> ((Activity) e[0]).isFinishing());
		back(info, e);
	}

	@Test
	public void editProfileReachesTheServerAndTheScreen() throws Exception {
		User me = login("旧名");
		Activity info = start(UserInfoActivity.class);
		edit(info, R.id.name_bar, R.id.edt_name, "新名");
		edit(info, R.id.intro_bar, R.id.edt_intro, "爱唱歌");
		edit(info, R.id.profession_bar, R.id.edt_profession, "歌手");
		edit(info, R.id.mobile_bar, R.id.edt_mobile, "13800138000");

		info.findViewById(R.id.gender_bar).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女");
		// Picking the entry in the gender dialog changes gender on the server to 2.
		waitFor(() -> me.gender == 2);
		info.findViewById(R.id.birthday_bar).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (1995, 2, 8) is 8 March 1995, which the screen shows as
		// 1995-03-08.
		d.updateDate(1995, 2, 8);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> me.birthday > 0);

		// The province screen starts the city screen for a result. The city's result goes back to
		// the province screen first, and then the province's result goes back to the profile
		// screen.
		Object[] province = open(info, R.id.city_bar);
		pick((Activity) province[0], "广东");
		Object[] city = started((Activity) province[0]);
		pick((Activity) city[0], "广州");
		back((Activity) province[0], city);
		back(info, province);
		// The city is stored as the province and the city joined by a space.
		waitFor(() -> me.city.equals("广东 广州"));

		// a first avatar: the one the upload's answer names is fetched and kept
		info.findViewById(R.id.layoutAvatar).performClick();
		AccountTest.pickAndCrop(info);
		File kept = new File(CommonUtil.getImagePath(info), "avatar.jpeg");
		waitFor(() -> kept.length() > 0);

		// Each text edit reached the server's user object, and the mobile number is also kept in
		// the locally stored user info.
		assertEquals(Arrays.asList("新名", "爱唱歌", "歌手", "13800138000"), Arrays.asList(me.nickname, me.intro, me.profession, me.mobile));
		assertTrue(visibleTexts(info).containsAll(Arrays.asList("新名", "女", "1995-03-08", "歌手", "广东 广州", "13800138000", "爱唱歌")));
		assertEquals("13800138000", UserInfoKeeper.readUserInfo(info).mobile);
	}

	@Test
	public void settingsStoreNoticesSendFeedbackAndLogOut() throws Exception {
		User me = login("我");
		Activity s = start(SettingActivity.class);
		Activity notice = (Activity) open(s, R.id.msg_notice_bar)[0];
		// Each tap flips one switch. A fresh copy of the screen then shows sound off and vibrate
		// on, so both changes were stored.
		notice.findViewById(R.id.cbx_switch_sound).performClick();
		notice.findViewById(R.id.cbx_switch_vibrate).performClick();
		notice = start(SetMsgNoticeActivity.class);
		assertFalse(((CheckBox) notice.findViewById(R.id.cbx_switch_sound)).isChecked());
		assertTrue(((CheckBox) notice.findViewById(R.id.cbx_switch_vibrate)).isChecked());

		Activity f = (Activity) open(s, R.id.feedback_bar)[0];
		type(f, R.id.edt_content, "很好用");
		type(f, R.id.edt_contact, "qq 123");
		server.maintenance = true; // the first send fails: the text stays for the retry
		f.findViewById(R.id.btnTopRightBtn).performClick();
		waitFor(() -> ShadowToast.showedToast("出错，请重试")); // any order with the feed's own answer
		server.maintenance = false;
		// After the failed send, both typed texts are still in the fields, so the second tap sends
		// them unchanged.
		assertTrue(visibleTexts(f).containsAll(Arrays.asList("很好用", "qq 123")));
		f.findViewById(R.id.btnTopRightBtn).performClick();
		waitFor(() -> f.isFinishing());
		// The newest feedback is the last entry, and it carries the logged-in uid.
		Map<String, String> sent = server.feedbacks.get(server.feedbacks.size() - 1);
		assertEquals(Arrays.asList("很好用", "qq 123", me.uid + ""), Arrays.asList(sent.get("content"), sent.get("contact"), sent.get("uid")));

		s.findViewById(R.id.rate_bar).performClick();
		assertEquals("market://details?id=com.miveto.voicelove", shadowOf(s).getNextStartedActivity().getDataString());
		assertTrue(visibleTexts((Activity) open(s, R.id.aboutus_bar)[0]).contains("版本 1.0"));

		// Confirming logout clears the session and the stored user info. The home intent carries
		// exactly the new-task and clear-task flags.
		s.findViewById(R.id.logout_bar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !MfApplication.getApplication().isLogin());
		Intent home = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		assertNull(UserInfoKeeper.readUserInfo(s).uid);
		// Starting the main screen again does not restore a login.
		startMain();
		assertFalse(MfApplication.getApplication().isLogin());
	}

	@Test
	public void guestBindsAnEmailThenChangesThePassword() throws Exception {
		User me = login("游客");
		Activity s = start(SettingActivity.class);
		// For this account the password row opens the bind screen. Binding stores the email and
		// the password on the server user.
		Object[] bind = open(s, R.id.reset_password_bar);
		Activity b = (Activity) bind[0];
		assertEquals(TouristsBindActivity.class, b.getClass());
		type(b, R.id.edt_email, "me@example.com");
		type(b, R.id.edt_password, "secret1");
		b.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> b.isFinishing());
		assertEquals(Arrays.asList("me@example.com", "secret1"), Arrays.asList(me.email, me.password));
		back(s, bind);

		// A fresh settings screen reads the bound state, so the same row now opens the
		// reset-password screen, which needs the old password.
		s = start(SettingActivity.class);
		Activity r = (Activity) open(s, R.id.reset_password_bar)[0];
		assertEquals(ResetPasswordActivity.class, r.getClass());
		type(r, R.id.edt_old_password, "secret1");
		type(r, R.id.edt_password, "secret2");
		r.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> r.isFinishing());
		assertEquals("secret2", me.password);
	}

	@Test
	public void mistakesAreRefusedBeforeAnythingIsSent() throws Exception {
		User me = login("我");
		Activity m = start(EditMobileActivity.class);
		// Ten digits, one short of the eleven in the number used above, are refused with a toast.
		type(m, R.id.edt_mobile, "1380013800");
		m.findViewById(R.id.btnTopRightBtn).performClick();
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

		Activity f = start(FeedbackActivity.class);
		// Content made only of spaces sends nothing, and the send button stays clickable.
		type(f, R.id.edt_content, "   ");
		f.findViewById(R.id.btnTopRightBtn).performClick();
		assertTrue(f.findViewById(R.id.btnTopRightBtn).isClickable());

		Activity b = start(TouristsBindActivity.class);
		// An email with no dot in its domain is refused.
		type(b, R.id.edt_email, "me@example");
		type(b, R.id.edt_password, "secret1");
		b.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确邮箱地址", ShadowToast.getTextOfLatestToast());

		waitFor(() -> true);
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingProgress); // a request shows it
		assertFalse(m.isFinishing() || f.isFinishing() || b.isFinishing());
		// The server's mobile and email are still empty strings, so none of the refused inputs
		// were sent.
		assertEquals(Arrays.asList("", ""), Arrays.asList(me.mobile, me.email));
	}
}
