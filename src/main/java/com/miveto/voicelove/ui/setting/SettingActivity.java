/*
 * Settings hub whose rows open profile editing, message notice, blacklist, feedback, about-us,
 * store rating, password handling and logout. onCreate loads the application, the shared
 * preferences util and the stored UserInfo. The password row uses userInfo.email to choose between
 * binding a visitor account and resetting the password, and onActivityResult writes a newly bound
 * email into that same object and stores it. Logout, after a confirm dialog, ends the IM session,
 * clears in-memory credentials, stored login data and notifications, then starts MainActivity in a
 * fresh task.
 */
package com.miveto.voicelove.ui.setting;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.chat.IMClient;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.NotificationUtils;
import com.miveto.voicelove.util.SharedPreferencesUtil;

/**
 * 
 * @ClassName: SettingActivity
 * @Description: 设置页面
 * 
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Request code for TouristsBindActivity; onActivityResult needs both this code and RESULT_OK
	 * before it reads the returned email.
	 */
	public static final int REQUEST_BIND = 100;

	private MfApplication mApplication;
	// utils
	private SharedPreferencesUtil sharedPreferencesUtil;

	// data
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);
		// This object is kept for the screen's lifetime and changed in place after a bind, so a
		// later tap on the password row sees the new email without reloading.
		userInfo = UserInfoKeeper.readUserInfo(this);
		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("设置");
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// 修改用户资料
		findViewById(R.id.profile_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(SettingActivity.this,
								UserInfoActivity.class));
					}
				});
		// 消息通知
		findViewById(R.id.msg_notice_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(context,
								SetMsgNoticeActivity.class));
					}
				});
		// 黑名单
		findViewById(R.id.blacklist_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(context,
								BlacklistActivity.class));
					}
				});
		// 意见反馈
		findViewById(R.id.feedback_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(SettingActivity.this,
								FeedbackActivity.class));
					}
				});
		// 去评分
		findViewById(R.id.rate_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// A market: URI with this package name asks a store app for this app's
							// page; if no installed app handles it, startActivity throws
							// ActivityNotFoundException, which the catch below turns into a toast.
							Uri uri = Uri.parse("market://details?id="
									+ getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "error，未能启动应用市场",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// 关于我们
		findViewById(R.id.aboutus_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(SettingActivity.this,
								AboutUsActivity.class));
					}
				});
		// 修改密码
		findViewById(R.id.reset_password_bar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The bind screen is started for a result so the email it returns can be
						// saved; accounts that already have an email go straight to password
						// reset.
						if (CommonUtil.isEmpty(userInfo.email)) {// 游客，设置账号和密码
							Intent intent = new Intent(SettingActivity.this,
									TouristsBindActivity.class);
							startActivityForResult(intent, REQUEST_BIND);
						} else {
							startActivity(new Intent(SettingActivity.this,
									ResetPasswordActivity.class));
						}
					}
				});
		// 退出登录
		findViewById(R.id.logout_bar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(SettingActivity.this)
								.setMessage(R.string.logout_confirm)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// All login state is dropped before MainActivity
												// starts: the IM session, the uid and token held on
												// the application, the stored token, unread and
												// offline counts, the saved user info and shown
												// notifications.
												IMClient.logout();
												mApplication.uid = null;
												mApplication.token = null;
												// 清除本地数据
												sharedPreferencesUtil
														.clearUserToken();
												sharedPreferencesUtil
														.clearChatUnreadMsg();
												sharedPreferencesUtil
														.setChatOfflineMsgCount(0);
												UserInfoKeeper
														.clear(mApplication);
												NotificationUtils
														.cancelAllNotification();

												// 回到主页
												Intent intent = new Intent(
														SettingActivity.this,
														MainActivity.class);
												// NEW_TASK together with CLEAR_TASK removes every
												// activity in the current task, this one included,
												// so Back cannot return to logged-in screens.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}
										}).setNegativeButton(R.string.cancel,
										null).show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled bind sends no RESULT_OK, so data is read only after a successful bind.
		if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
			userInfo.email = data.getStringExtra(TouristsBindActivity.KEY_EMAIL);
			// Saving here lets the email outlive this screen; the in-memory update alone would be
			// lost when it closes.
			UserInfoKeeper.writeUserInfo(mApplication, userInfo);
		}
	}

}
