/*
 * Shown when the app cannot be entered, with a maintenance flag read from the intent. In the
 * maintenance case it requests tips from the boot server; a reply with status 503 puts their title
 * and content on screen. Every other outcome (network failure, another status, a parse error, or
 * no maintenance) shows the generic reason layout instead. createIntent builds the intent that
 * carries the flag.
 */
package com.miveto.voicelove.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无法进入应用界面
 * 
 */
public class UnableActivity extends BaseActivity {

	/**
	 * The key written by createIntent and read back in onCreate.
	 */
	private static final String KEY_IS_MAINTENANCE = "key_is_maintenance";

	private TextView tv_unable_title, tv_tips;
	private View layout_reason;
	private boolean isMaintenance = false;// 是否因为维护而无法进入

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unable);
		// Defaults to false when the extra is absent, which leads straight to the generic reason
		// layout.
		isMaintenance = getIntent().getBooleanExtra(KEY_IS_MAINTENANCE, false);
		initComponent();
		bindEvent();
		// showTips runs after initComponent because its callbacks use the views found there.
		showTips();
	}

	/**
	 * 初始化控件
	 */
	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("无法连接服务器");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("关闭");
		tv_unable_title = (TextView) findViewById(R.id.tv_unable_title);
		layout_reason = findViewById(R.id.layout_reason);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
	}

	/**
	 * 绑定事件
	 */
	private void bindEvent() {
		findViewById(R.id.btnTopRightBtn).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 显示提示内容
	 */
	private void showTips() {
		if (isMaintenance) {
			String url = "http://config.example/shakelove_boot";
			MyRequestParams params = new MyRequestParams();
			params.addBaseBodyParameter(context);
			// Same boot address as the config request, with action=get_tips to select the
			// maintenance text.
			params.addQueryStringParameter("action", "get_tips");
			HttpUtils http = new HttpUtils(25000);
			http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					layout_reason.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LogUtil.d(TAG, "维护提示请求返回：" + responseInfo.result);
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// The tips are shown only for status 503. A missing title or content
						// throws, and the catch falls back to the reason layout.
						if (jsonObject.getInt("status") == 503) {
							JSONObject data = jsonObject.getJSONObject("data");
							String title = data.getString("title");
							String content = data.getString("content");
							tv_unable_title.setText(title);
							tv_tips.setText(content);
							tv_tips.setVisibility(View.VISIBLE);
						} else {
							layout_reason.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						layout_reason.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			layout_reason.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The intended way to start this activity, so that the maintenance flag is stored under the
	 * expected key.
	 */
	public static Intent createIntent(Context context, boolean isMaintenance) {
		Intent mIntent = new Intent(context, UnableActivity.class);
		mIntent.putExtra(KEY_IS_MAINTENANCE, isMaintenance);
		return mIntent;
	}
}
