/*
 * Base for the main screen that decides when its page is built. A logged-in user gets loadPage at
 * once. Anyone else first sees a splash dialog and an update check, and the dialog's listener then
 * calls loadPage or, when the app is unavailable, opens UnableActivity and finishes. loadPage
 * calls the overridable initView, signs in to chat when logged in, starts online config and opens
 * any target_page named by the intent. Back pressed twice within two seconds exits the process.
 */
package com.miveto.voicelove.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.ui.activity.SplashDialog;
import com.miveto.voicelove.ui.activity.UnableActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.ui.chat.IMClient;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class BaseMainActivity extends FragmentActivity {

	private MfApplication mApplication;

	/**
	 * Non-null only while the splash is shown. hideSplashDialog nulls it, so repeated hide calls
	 * do nothing.
	 */
	private Dialog splashDialog = null;
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = MfApplication.getApplication();
		
		autoBoot();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.hasExtra("target_page")) {
			goToTargetPage(intent);
		}
	}

	@Override
	protected void onDestroy() {
		hideSplashDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Worked example: a press at time t shows the toast. A second press at t + 1500 ms
			// exits, but one at t + 2500 ms only shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				MobclickAgent.onKillProcess(this);
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void autoBoot() {
		if (mApplication.isLogin()) {
			loadPage();
		} else {
			showSplashDialog();
			// 友盟
			MobclickAgent.setDebugMode(false);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateCheckConfig(false);
			UmengUpdateAgent.update(this);
		}
	}

	private void loadPage() {

		initView();
		if (mApplication.isLogin())
			IMClient.login();
		
		OnlineConfigUtil.getInstance(BaseMainActivity.this).init();
		
		// The page named in the start intent's target_page extra is opened here, when the page is
		// built; onNewIntent opens it while the page runs.
		if (getIntent().hasExtra("target_page")) {
			goToTargetPage(getIntent());
		}

		hideSplashDialog();
	}

	/**
	 * Empty hook that subclasses fill in to build their layout. loadPage calls it before anything
	 * else touches the views.
	 */
	protected void initView(){

	}

	// 1 聊天（extras 即会话），2 消息列表，11 晚安提醒即本页
	private void goToTargetPage(Intent intent) {
		// A missing extra reads as 0, and 0 or any value other than 1 and 2 opens nothing.
		int page = intent.getIntExtra("target_page", 0);
		if (page == 1) {
			startActivity(new Intent(this, ChatActivity.class).putExtras(intent));
		} else if (page == 2) {
			startActivity(new Intent(this, MessageActivity.class));
		}
	}

	// 初始化画面
	SplashDialog.SplashDialogListener splashDialogListener = new SplashDialog.SplashDialogListener() {

		@Override
		public void unable(boolean isMaintenance) {

			startActivity(UnableActivity.createIntent(BaseMainActivity.this,
					isMaintenance));
			hideSplashDialog();
			finish();
		}

		@Override
		public void splashDone(boolean isLogin) {
			if (isLogin) {
				loadPage();
			} else {
				loadPage();
			}
		}
	};

	private void showSplashDialog() {

		splashDialog = new SplashDialog(this, splashDialogListener, false);
	}

	/**
	 * Called from onDestroy, loadPage and the unable callback. The null check lets it run any
	 * number of times.
	 */
	private void hideSplashDialog() {

		if (splashDialog != null) {
			splashDialog.hide();
			splashDialog.dismiss();
			splashDialog = null;
		}
	}

}
