/*
 * Changes the user's password by posting the old and new values to the server after checking them
 * on the device. Checks run in a fixed order: old password present, new password present, then the
 * new password's length. Each failed check shows its own toast and stops before any request is
 * made. Unlike the other settings screens, the progress dialog lives inside the request callback
 * and opens in onStart. A status-1 reply closes the screen, and any other status shows the
 * server's message.
 */
package com.miveto.voicelove.ui.setting;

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
import com.miveto.voicelove.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 */
public class ResetPasswordActivity extends BaseActivity {
	/**
	 * The old password is only checked for being non-empty; the new password is also checked for
	 * length.
	 */
	private EditText edt_old_password;
	private EditText edt_password;
	private String apiUrl;
	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reset_password);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);

		apiUrl = sharedPreferencesUtil.getApiUrl();

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("修改密码");

		edt_old_password = (EditText) findViewById(R.id.edt_old_password);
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

	private void postIt() {
		final String old_password = edt_old_password.getText().toString()
				.trim();
		final String password = edt_password.getText().toString().trim();

		// Both inputs are trimmed before the checks, so a password of only spaces counts as
		// missing.
		if (CommonUtil.isEmpty(old_password)) {
			Toast.makeText(ResetPasswordActivity.this, "请输入旧密码",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (CommonUtil.isEmpty(password)) {
			Toast.makeText(ResetPasswordActivity.this, "请输入新密码",
					Toast.LENGTH_SHORT).show();
			return;
		}

		int password_len = password.length();
		// Bounds are inclusive: 5 and 15 characters pass, while 4 or 16 show the length toast. For
		// example, "abcd" is rejected.
		if (password_len < 5 || password_len > 15) {
			Toast.makeText(ResetPasswordActivity.this, "密码长度5~15位",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String url = apiUrl + "reset_password";
		MyRequestParams params = new MyRequestParams();
		// Both values go in the POST body rather than the query string, followed by the base body
		// parameters.
		params.addBodyParameter("old_password", old_password);
		params.addBodyParameter("password", password);
		params.addBaseBodyParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					// Belongs to this callback alone and is set in onStart. The library runs
					// onStart before onSuccess or onFailure, so the dialog exists by the time they
					// dismiss it.
					LoadingProgress loginLoading;

					@Override
					public void onStart() {
						super.onStart();

						loginLoading = new LoadingProgress(
								ResetPasswordActivity.this, "");
						loginLoading.show();
					}

					@Override
					public void onFailure(HttpException exception,
							String message) {

						loginLoading.dismiss();
						// No button is disabled on this screen, so after a network error the user
						// can simply tap submit again.
						Toast.makeText(ResetPasswordActivity.this, "网络错误",
								Toast.LENGTH_LONG).show();

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						loginLoading.dismiss();

						// Logs the raw reply body before it is parsed.
						LogUtil.d(TAG, "修改密码请求返回" + responseInfo.result);

						JSONObject result;
						try {
							result = new JSONObject(responseInfo.result);

							if (result.getInt("status") == 1) {
								Toast.makeText(ResetPasswordActivity.this,
										"修改成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								// A status other than 1 shows the server's "msg" text. If that key
								// is missing, getString throws and the exception is only logged
								// below.
								Toast.makeText(ResetPasswordActivity.this,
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
