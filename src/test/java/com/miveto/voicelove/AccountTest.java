package com.miveto.voicelove;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.service.DownloadAvatarService;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.CreateAccountActivity;
import com.miveto.voicelove.ui.activity.CropPictureActivity;
import com.miveto.voicelove.ui.activity.MineActivity;
import com.miveto.voicelove.ui.activity.TouchGalleryActivity;
import com.miveto.voicelove.ui.chat.IMClient;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.MyAvatarUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import server.ApiServer.User;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

	@After
	public void logout() {
		IMClient.logout();
	}

	/** Clicks the view showing this text (an ActionSheet item, a dialog button...). */
	static boolean tap(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tap(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static void tapSheet(String text) {
		assertTrue(text, tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static File picture(int size) throws Exception {
		File f = File.createTempFile("pic", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Setup: uploads the picture as u's avatar straight to the API stand-in; returns its path under image_url. */
	static String upload(User u, File pic) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/avatar_upload?uid="
				+ u.uid + "&token=" + u.token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		OutputStream out = c.getOutputStream();
		out.write("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n\r\n".getBytes(UTF_8));
		out.write(Files.readAllBytes(pic.toPath()));
		out.write("\r\n--b--\r\n".getBytes(UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getString("data");
	}

	/** From the shown picture sheet: picks a gallery picture, clips it in CropPictureActivity; returns the clipped file. */
	static File pickAndCrop(Activity a) throws Exception {
		tapSheet("从手机相册选择");
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(64))));
		Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.select).performClick();
		assertTrue(crop.isFinishing());
		shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		return new File(shadowOf(crop).getResultIntent().getStringExtra("tempFile"));
	}

	/** The login request's loading dialog has come and gone. */
	private static boolean answered() {
		return ShadowDialog.getLatestDialog() instanceof LoadingProgress && !ShadowDialog.getLatestDialog().isShowing();
	}

	private static boolean loggedIn() {
		return MfApplication.getApplication().isLogin();
	}

	@Test
	public void guestCreatesAnAccountWithPictureNameAndGender() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.iv_avatar).performClick();
		confirm(); // 您还未登录哦，请先登录
		CreateAccountActivity ca = Robolectric.buildActivity(CreateAccountActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(AccountTest::answered); // uuid_login: a new device is not known
		assertFalse(loggedIn());
		View done = ca.findViewById(R.id.btnTopRightBtn);
		done.performClick();
		assertEquals("您还没有设置头像哦", ShadowToast.getTextOfLatestToast());
		ca.findViewById(R.id.img_avatar).performClick();
		File clipped = pickAndCrop(ca);
		assertNotNull(((ImageView) ca.findViewById(R.id.img_avatar)).getDrawable());
		done.performClick();
		assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
		((EditText) ca.findViewById(R.id.edt_name)).setText(" 小林 ");
		done.performClick();
		assertEquals("请选择你的性别", ShadowToast.getTextOfLatestToast());
		ca.findViewById(R.id.tv_female).performClick();
		done.performClick();
		waitFor(AccountTest::loggedIn);

		User u = server.user(MfApplication.getApplication().uid);
		assertEquals("小林", u.nickname);
		assertEquals(2, u.gender);
		assertEquals(CommonUtil.getUUID(ca), u.uuid);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(ca);
		assertEquals(u.token, sp.getToken());
		assertArrayEquals(Files.readAllBytes(clipped.toPath()), fetch(sp.getImageUrl() + u.avatar));
		assertEquals(MainActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());

		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadAvatarService.class, download).create().startCommand(0, 1);
		File dir = new File(CommonUtil.getImagePath(ca));
		waitFor(() -> Arrays.stream(new String[] { "avatar.jpeg", "avatar_big.jpeg", "avatar_hd.jpeg" })
				.allMatch(n -> new File(dir, n).length() > 0));
	}

	@Test
	public void aKnownDeviceLogsInByItsUuid() {
		startMain();
		User u = server.addUser(CommonUtil.getUUID(RuntimeEnvironment.getApplication()), "老王", 1);
		CreateAccountActivity ca = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		waitFor(AccountTest::loggedIn);
		assertEquals(u.uid + "", SharedPreferencesUtil.getInstance(ca).getUid());
		assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongSignIsRefusedAndTheAppStaysLoggedOut() throws Exception {
		startMain();
		server.addUser(CommonUtil.getUUID(RuntimeEnvironment.getApplication()), "老王", 1);
		// a relay in front of the API that swaps the device's sign for a wrong one
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", ex -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
			c.setDoOutput(true);
			c.getOutputStream().write(new String(ex.getRequestBody().readAllBytes(), UTF_8).replaceAll("sign=[^&]*", "sign=AAAAAAAAAAA%3D").getBytes(UTF_8));
			byte[] out = c.getInputStream().readAllBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		relay.start();
		try {
			SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).setApiUrl("http://127.0.0.1:" + relay.getAddress().getPort() + "/api/");
			CreateAccountActivity ca = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
			waitFor(AccountTest::answered);
			assertFalse(loggedIn());
			assertNull(shadowOf(ca).getNextStartedActivity());
			assertNull(ShadowToast.getTextOfLatestToast());
		} finally {
			relay.stop(0);
		}
	}

	@Test
	public void myPageShowsMeTakesANewAvatarAndSavesTheBigOne() throws Exception {
		User me = storedLogin("阿明");
		MainActivity main = startMain();
		me.intro = "喜欢夜跑"; // changed since the stored login
		me.city = "上海";
		main.findViewById(R.id.iv_avatar).performClick();
		Intent mineIntent = shadowOf(main).getNextStartedActivity();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class, mineIntent).setup().get();
		waitFor(() -> ((TextView) mine.findViewById(R.id.tv_intro)).getText().toString().equals("喜欢夜跑"));
		assertTrue(visibleTexts(mine).containsAll(Arrays.asList("阿明", "上海")));

		mine.findViewById(R.id.img_avatar).performClick();
		tapSheet("设置头像");
		File clipped = pickAndCrop(mine);
		waitFor(() -> !me.avatar.isEmpty());
		String imageUrl = SharedPreferencesUtil.getInstance(mine).getImageUrl();
		assertArrayEquals(Files.readAllBytes(clipped.toPath()), fetch(imageUrl + me.avatar));

		MineActivity again = Robolectric.buildActivity(MineActivity.class, mineIntent).setup().get();
		waitFor(() -> UserInfoKeeper.readHdAvatar(again).equals(me.avatar));
		again.findViewById(R.id.img_avatar).performClick();
		tapSheet("查看大图");
		Intent big = shadowOf(again).getNextStartedActivity();
		assertEquals(Arrays.asList(imageUrl + me.avatar), big.getStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST));
		TouchGalleryActivity gallery = Robolectric.buildActivity(TouchGalleryActivity.class, big).setup().get();
		gallery.findViewById(R.id.btn_save_pic).performClick();
		assertEquals("图片已经保存至相册 goodnight_save", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "goodnight_save");
		assertEquals(1, saved.listFiles().length);
	}

	@Test
	public void eachAvatarLevelShowsItsOwnAvatar() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		UserInfo info = new UserInfo();
		info.hdAvatar = upload(server.addUser("hd" + System.nanoTime(), "x", 1), picture(8));
		info.avatar = upload(server.addUser("lv" + System.nanoTime(), "x", 1), picture(4));
		UserInfoKeeper.writeUserInfo(app, info);
		SharedPreferencesUtil.getInstance(app).setImageUrl("http://127.0.0.1:" + server.port() + "/files/image/");
		ImageView hd = new ImageView(app), normal = new ImageView(app);
		MyAvatarUtil.showMyAvatar(app, hd, MyAvatarUtil.AVATAR_LEVEL_HD);
		MyAvatarUtil.showMyAvatar(app, normal, MyAvatarUtil.AVATAR_LEVEL_NORMAL);
		waitFor(() -> hd.getDrawable() != null && normal.getDrawable() != null);
		assertEquals(8, ((BitmapDrawable) hd.getDrawable()).getBitmap().getWidth());
		assertEquals(4, ((BitmapDrawable) normal.getDrawable()).getBitmap().getWidth());
	}
}
