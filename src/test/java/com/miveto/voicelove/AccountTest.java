/*
 * Robolectric tests that run the account flows end to end against the local ApiServer. They cover
 * a guest creating an account with avatar, name and gender, a known device logging in by uuid, the
 * profile page showing fresh data and replacing and saving the avatar, and a camera result
 * surviving activity recreation. Shared helpers tap items in dialog sheets, write PNG files,
 * register a fake media provider and walk the pick-then-crop path. Every asynchronous step is
 * awaited with waitFor on a condition rather than a fixed delay.
 */
package com.miveto.voicelove;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.voicelove.service.DownloadAvatarService;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.CreateAccountActivity;
import com.miveto.voicelove.ui.activity.CropPictureActivity;
import com.miveto.voicelove.ui.activity.MineActivity;
import com.miveto.voicelove.ui.activity.TouchGalleryActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer.User;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {

	static void tapSheet(String text) {
		// Searches only the most recent dialog's views. Passing the text as the message makes a
		// failure name the missing item.
		assertTrue(text, tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	static void confirm() {
		// Clicks the positive button of the most recently shown AlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static File picture(int size) throws Exception {
		File f = File.createTempFile("pic", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		// A blank size-by-size RGB image written as PNG through ImageIO, so the app gets a real,
		// decodable file in its cache directory.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** A MediaStore holding one picture file under its id: a query by the id (as argument or in the row's uri) gives its path, an insert gets that row. */
	static int mediaStore(final File f) {
		// The id is derived from the temp file name, so a name such as "pic42.png" (9 characters)
		// gives 509.
		final int id = 500 + f.getName().length();
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection);
				// Images-collection queries carry the id in the first selection argument, and
				// row-uri queries carry it as the last path segment. A match adds one row holding
				// only the path, so callers must project exactly one column. Anything else gets an
				// empty cursor.
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? (id + "").equals(args[0]) : (id + "").equals(uri.getLastPathSegment()))
					c.addRow(new Object[] { f.getPath() });
				return c;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				// The values are ignored, and the returned row uri carries the id, so a later
				// query on that uri finds the file. This is how the camera test makes a capture
				// target that points at an existing picture.
				return Uri.withAppendedPath(uri, id + "");
			}

			// The remaining ContentProvider methods are minimal no-ops that the abstract class
			// requires.
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		return id;
	}

	/** What the gallery answers on Android 4.4 and later: a media document, whose file MediaStore holds under its id. */
	static Uri galleryDocument(File f) {
		// "%3A" is an encoded colon, so the document id reads image:<id>, for example image:509.
		return Uri.parse("content://com.android.providers.media.documents/document/image%3A" + mediaStore(f));
	}

	/** From the shown picture sheet: picks a gallery picture, clips it in CropPictureActivity; returns the clipped file. */
	static File pickAndCrop(Activity a) throws Exception {
		tapSheet("从手机相册选择");
		// The sheet item must have started a picker for a result with ACTION_GET_CONTENT.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers the picker as the system would, with a 64-pixel PNG wrapped in a media document
		// uri.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryDocument(picture(64))));
		// The picked picture must lead to the crop screen being started for a result. That exact
		// intent is used to build a CropPictureActivity.
		Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, cropIntent).setup().get();
		// R.id.select confirms the crop, and isFinishing shows that the screen set its result and
		// closed.
		crop.findViewById(R.id.select).performClick();
		assertTrue(crop.isFinishing());
		// Hands the crop screen's result code and intent back to the caller, as the system does
		// when the crop screen finishes.
		shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// The clipped file's path comes back in the "tempFile" extra.
		return new File(shadowOf(crop).getResultIntent().getStringExtra("tempFile"));
	}

	/** The login request's loading dialog has come and gone (the feed's guide may have shown after it). */
	private static boolean answered() {
		// The loop keeps the last LoadingProgress among all shown dialogs, so the check is true
		// only once that dialog has been shown and then dismissed.
		Dialog loading = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof LoadingProgress)
				loading = d;
		return loading != null && !loading.isShowing();
	}

	private static boolean loggedIn() {
		return MfApplication.getApplication().isLogin();
	}

	@Test
	public void guestCreatesAnAccountWithPictureNameAndGender() throws Exception {
		MainActivity main = startMain();
		// As a guest, tapping the avatar brings up a login prompt instead of the profile.
		main.findViewById(R.id.iv_avatar).performClick();
		confirm(); // 您还未登录哦，请先登录
		// Builds the activity that confirming the prompt started.
		CreateAccountActivity ca = Robolectric.buildActivity(CreateAccountActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(AccountTest::answered); // uuid_login: a new device is not known
		assertFalse(loggedIn());
		// The checks run in a fixed order (avatar, then name, then gender), and each missing field
		// stops with its own toast.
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
		// Waits until login completes, driven by the app's own request threads.
		waitFor(AccountTest::loggedIn);

		User u = server.user(MfApplication.getApplication().uid);
		assertEquals("小林", u.nickname);
		// Choosing tv_female must reach the server as gender 2.
		assertEquals(2, u.gender);
		// The account is tied to this device's uuid, which is what the uuid login in the next test
		// looks up.
		assertEquals(CommonUtil.getUUID(ca), u.uuid);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(ca);
		assertEquals(u.token, sp.getToken());
		// The uploaded avatar, fetched from the image base URL plus the stored path, must match
		// the clipped file byte for byte.
		assertArrayEquals(Files.readAllBytes(clipped.toPath()), fetch(sp.getImageUrl() + u.avatar));
		assertEquals(MainActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());

		// Robolectric only records started services, so the test takes the recorded intent and
		// runs DownloadAvatarService by hand with flags 0 and start id 1.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadAvatarService.class, download).create().startCommand(0, 1);
		File dir = new File(CommonUtil.getImagePath(ca));
		// Done when all three avatar sizes exist in the image directory with non-zero length.
		waitFor(() -> Arrays.stream(new String[] { "avatar.jpeg", "avatar_big.jpeg", "avatar_hd.jpeg" })
				.allMatch(n -> new File(dir, n).length() > 0));

		// The system restarts the sticky service with no intent: it fetches the normal avatar again.
		new File(dir, "avatar.jpeg").delete();
		// The service is built without an intent and onStartCommand is called directly, so the
		// intent is really null. The start id is 2.
		Robolectric.buildService(DownloadAvatarService.class).create().get().onStartCommand(null, 0, 2);
		waitFor(() -> new File(dir, "avatar.jpeg").length() > 0);
	}

	@Test
	public void aKnownDeviceLogsInByItsUuid() {
		// startMain lets the splash finish first. The user is added only afterwards, so it is
		// CreateAccountActivity's own uuid login that finds it.
		startMain();
		User u = server.addUser(CommonUtil.getUUID(RuntimeEnvironment.getApplication()), "老王", 1);
		CreateAccountActivity ca = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		waitFor(AccountTest::loggedIn);
		// The uid is stored as a string, hence the concatenation with "".
		assertEquals(u.uid + "", SharedPreferencesUtil.getInstance(ca).getUid());
		assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(ca).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPageShowsMeTakesANewAvatarAndSavesTheBigOne() throws Exception {
		// Starts already logged in from stored preferences, so the splash uses the token rather
		// than the uuid.
		User me = storedLogin("阿明");
		MainActivity main = startMain();
		me.intro = "喜欢夜跑"; // changed since the stored login
		me.city = "上海";
		main.findViewById(R.id.iv_avatar).performClick();
		Intent mineIntent = shadowOf(main).getNextStartedActivity();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class, mineIntent).setup().get();
		// Waiting for the changed intro proves the page asks the server for the profile instead of
		// showing only stored data.
		waitFor(() -> ((TextView) mine.findViewById(R.id.tv_intro)).getText().toString().equals("喜欢夜跑"));
		assertTrue(visibleTexts(mine).containsAll(Arrays.asList("阿明", "上海")));

		mine.findViewById(R.id.img_avatar).performClick();
		// "设置头像" opens a second sheet, and pickAndCrop taps the gallery item in it.
		tapSheet("设置头像");
		File clipped = pickAndCrop(mine);
		// The avatar path stays empty on the server until the upload updates that user.
		waitFor(() -> !me.avatar.isEmpty());
		String imageUrl = SharedPreferencesUtil.getInstance(mine).getImageUrl();
		assertArrayEquals(Files.readAllBytes(clipped.toPath()), fetch(imageUrl + me.avatar));

		// A second page built from the same intent checks what the first page stored after the
		// upload.
		MineActivity again = Robolectric.buildActivity(MineActivity.class, mineIntent).setup().get();
		waitFor(() -> UserInfoKeeper.readHdAvatar(again).equals(me.avatar));
		again.findViewById(R.id.img_avatar).performClick();
		tapSheet("查看大图");
		Intent big = shadowOf(again).getNextStartedActivity();
		// The gallery receives a single full URL built from the image base URL and the new avatar
		// path.
		assertEquals(Arrays.asList(imageUrl + me.avatar), big.getStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST));
		TouchGalleryActivity gallery = Robolectric.buildActivity(TouchGalleryActivity.class, big).setup().get();
		gallery.findViewById(R.id.btn_save_pic).performClick();
		assertEquals("图片已经保存至相册 goodnight_save", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "goodnight_save");
		// Saving must create exactly one file in the Pictures/goodnight_save directory.
		assertEquals(1, saved.listFiles().length);
	}

	@Test
	public void aPhotoTakenWhileMyPageIsRecreatedGoesOnToCropping() throws Exception {
		storedLogin("阿明");
		MainActivity main = startMain();
		main.findViewById(R.id.iv_avatar).performClick();
		ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// Reports external storage as mounted before the camera item is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shot = picture(64); // what the camera writes into the media row it is given
		// The fake provider answers the app's insert with a row that already points at shot,
		// standing for what the camera would write.
		mediaStore(shot);
		mine.get().findViewById(R.id.img_avatar).performClick();
		tapSheet("设置头像");
		tapSheet("拍照");
		Intent camera = shadowOf(mine.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		mine.recreate(); // memory runs low while the camera is in front
		// The camera result carries no data, so the app has to use the target it kept across
		// recreation.
		shadowOf(mine.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(mine.get()).getNextStartedActivity();
		// The crop screen must get the path read back from that media row under "photo_path".
		assertEquals(shot.getPath(), crop.getStringExtra("photo_path"));
	}
}
