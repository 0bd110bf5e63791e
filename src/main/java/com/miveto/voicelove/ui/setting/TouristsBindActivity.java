/*
 * Lets a visitor account set an email and password. onCreate reads the API base URL from
 * SharedPreferencesUtil, and the submit button calls postIt. postIt trims and checks the inputs,
 * then POSTs email, password and base parameters to apiUrl plus "tourists_bind_account" through
 * xUtils HttpUtils. The callback shows a loading dialog while the request runs. On status 1 it
 * returns the email to the caller with RESULT_OK and closes; other statuses show the server's msg.
 */
package com.miveto.voicelove.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.util.ValidateUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: TouristsBindActivity
 * @Description: 游客登录，设置账号和密码
 * 
 */
public class TouristsBindActivity extends BaseActivity {

	/**
	 * Extra key for the bound email in the result intent; SettingActivity reads it to update its
	 * saved user info.
	 */
	public static final String KEY_EMAIL = "email";

	// UI 引用
	private EditText edt_email;
	private EditText edt_password;

	// utils
	private SharedPreferencesUtil sharedPreferencesUtil;

	// data
	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tourists_bind);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
		// Read once here, so a stored URL changed later is not seen until this screen is created
		// again.
		apiUrl = sharedPreferencesUtil.getApiUrl();

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("设置账号和密码");
		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_password = (EditText) findViewById(R.id.edt_password);
	}

	private void bindEvent() {

		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						postIt();
					}
				});
	}

	/**
	 * 发起请求
	 */
	private void postIt() {
		String email = edt_email.getText().toString().trim();
		String password = edt_password.getText().toString().trim();

		// Checks run in a fixed order and stop at the first failure with a toast: empty email,
		// empty password, email format, then length. For example, "abc" with password "1234" is
		// rejected for format before length is checked.
		if (CommonUtil.isEmpty(email)) {
			Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show();
			return;
		}
		if (CommonUtil.isEmpty(password)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!ValidateUtil.isEmail(email)) {
			Toast.makeText(this, "请输入正确邮箱地址", Toast.LENGTH_SHORT).show();
			return;
		}
		int len = password.length();
		// Length is measured after trim and both bounds pass, so "abcde" (5) and a 15-character
		// password are accepted, while "  abcd  " counts as 4 and is rejected.
		if (len < 5 || len > 15) {
			Toast.makeText(this, "密码长度5~15位", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = apiUrl + "tourists_bind_account";

		// params
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("email", email);
		params.addBodyParameter("password", password);
		params.addBaseBodyParameter(context);
		// A final copy lets the anonymous callback put the submitted email into the result intent.
		final String email_copy = email;

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					// Created in onStart and dismissed first thing in both onFailure and
					// onSuccess, so the dialog lasts only as long as the request.
					LoadingProgress loginLoading;

					@Override
					public void onStart() {
						super.onStart();
						loginLoading = new LoadingProgress(
								TouristsBindActivity.this, "");
						loginLoading.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loginLoading.dismiss();
						Toast.makeText(TouristsBindActivity.this,
								R.string.http_failure, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loginLoading.dismiss();
						LogUtil.d(TAG, "设置账号密码请求返回" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							// A missing status or msg key throws JSONException; the catch below
							// only prints it, leaving the screen open with no message to the user.
							int status = result.getInt("status");
							if (status == 1) {
								Toast.makeText(TouristsBindActivity.this,
										"设置成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.putExtra(KEY_EMAIL, email_copy);
								// SettingActivity gets this RESULT_OK plus the email and saves it;
								// any other status keeps the user here to retry.
								setResult(RESULT_OK, intent);
								finish();
							} else {
								Toast.makeText(TouristsBindActivity.this,
										result.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
