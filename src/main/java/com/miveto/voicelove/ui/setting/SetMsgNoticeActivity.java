/*
 * Lets the user turn new-message sound and vibration on or off, stored through
 * SharedPreferencesUtil as integer flags. onCreate gets the shared util, initComponent sets each
 * checkbox from its stored flag, and only then does bindEvent attach listeners, so setting the
 * initial state writes nothing back. Each toggle writes 1 when checked and 0 when unchecked as
 * soon as it changes, with no separate save step.
 */
package com.miveto.voicelove.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.SharedPreferencesUtil;

/**
 * 
 * @ClassName: SetMsgNoticeActivity
 * @Description: 新消息通知设置页面
 * 
 */
public class SetMsgNoticeActivity extends BaseActivity {

	// UI 引用
	private CheckBox cbx_switch_sound;
	private CheckBox cbx_switch_vibrate;

	// utils
	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_msgnotice);
		// Must come before initComponent, which reads both flags through this util.
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("新消息通知");
		cbx_switch_sound = (CheckBox) findViewById(R.id.cbx_switch_sound);
		cbx_switch_vibrate = (CheckBox) findViewById(R.id.cbx_switch_vibrate);

		// Only a stored value of exactly 1 counts as on; any other value, such as 0, leaves the
		// box unchecked.
		if (sharedPreferencesUtil.getSoundState() == 1) {
			cbx_switch_sound.setChecked(true);
		} else {
			cbx_switch_sound.setChecked(false);
		}
		if (sharedPreferencesUtil.getVibrateState() == 1) {
			cbx_switch_vibrate.setChecked(true);
		} else {
			cbx_switch_vibrate.setChecked(false);
		}
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		cbx_switch_sound
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes the same 1/0 encoding that initComponent reads, so the state
						// shown on the next visit matches this tap.
						if (isChecked) {
							sharedPreferencesUtil.setSoundState(1);
						} else {
							sharedPreferencesUtil.setSoundState(0);
						}
					}
				});
		cbx_switch_vibrate
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							sharedPreferencesUtil.setVibrateState(1);
						} else {
							sharedPreferencesUtil.setVibrateState(0);
						}
					}
				});
	}
}
