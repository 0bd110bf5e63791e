package com.miveto.voicelove.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;

/**
 * 处理推送信息的页面
 */
public class NotificationControllerActivity extends BaseActivity {

	private MfApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = MfApplication.getApplication();

		// Only intents carrying "target_page" are handled; anything else shows an error and
		// closes.
		if (getIntent().hasExtra("target_page")) {
			goToTargetPage(getIntent());
		} else {
			Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void goToTargetPage(Intent intent) {
		Intent targetIntent = null;

		// A logged-out user goes to MainActivity with all incoming extras (it opens the page after
		// login); otherwise 1 opens the chat the extras name, 2 the message list, 11 the main page.
		int page = intent.getIntExtra("target_page", 0);
		if (!mApplication.isLogin() || page == 11) {
			targetIntent = new Intent(context, MainActivity.class);
		} else if (page == 1) {
			targetIntent = new Intent(context, ChatActivity.class);
		} else if (page == 2) {
			targetIntent = new Intent(context, MessageActivity.class);
		}

		if (targetIntent != null) {
			targetIntent.putExtras(intent);
			startActivity(targetIntent);
		}
		// Every path ends in finish, so this screen does not stay in the back stack.
		finish();
	}
}
