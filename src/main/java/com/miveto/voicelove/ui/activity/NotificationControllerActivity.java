package com.miveto.voicelove.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.MainActivity;

/**
 * 处理推送信息的页面
 */
public class NotificationControllerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
		// Every tap goes to MainActivity with all incoming extras; it opens the page that
		// target_page names (for a logged-out user, after login).
		Intent targetIntent = new Intent(context, MainActivity.class);
		targetIntent.putExtras(intent);
		startActivity(targetIntent);
		// Every path ends in finish, so this screen does not stay in the back stack.
		finish();
	}
}
