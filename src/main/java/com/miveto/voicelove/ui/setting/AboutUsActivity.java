/*
 * Shows the about screen: the title, the installed version name, and a top-left image that
 * finishes the activity.
 */
package com.miveto.voicelove.ui.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		((TextView) findViewById(R.id.tvTopTitle)).setText("关于我们");
		// Stays "" if the package lookup fails, and a null versionName shows only "版本 ".
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_version)).setText("版本 " + (version == null ? "" : version));
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
