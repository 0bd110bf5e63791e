/*
 * Lets a logged-in user change their mobile number with one server call and passes the new value
 * back to the screen that opened this one. onCreate reads the API base and any earlier value, then
 * initComponent fills in the field before bindEvent wires the buttons. That order matters because
 * bindEvent uses the button that initComponent looks up. On save, the button is disabled and a
 * progress dialog shown until the HTTP callback runs, and only a reply with status 1 sets the
 * result and closes the screen.
 */
package com.miveto.voicelove.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.util.ValidateUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMobileActivity extends BaseActivity {

	/**
	 * Result code used on success. Its value 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK
	 * (-1), so callers must compare against this constant.
	 */
	public static final int UPADATE_OK = 1;
	public static final String DATA_KEY = "data";
	private EditText edt_mobile;
	private MfApplication mApplication;
	private Button btnTopRightBtn;
	private String oldData;
	private LoadingProgress loginLoading;
	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_mobile);
		mApplication = MfApplication.getApplication();
		apiUrl = SharedPreferencesUtil.getInstance(this).getApiUrl();

		if (getIntent().getExtras() != null) {
			// oldData stays null when the intent has no extras. The earlier value arrives under
			// DATA_KEY, the same key used to return the new one.
			oldData = getIntent().getStringExtra(DATA_KEY);
		}

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("手机号");
		btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("保存");

		edt_mobile = (EditText) findViewById(R.id.edt_mobile);
		if (!CommonUtil.isEmpty(oldData)) {
			edt_mobile.setText(oldData);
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

		btnTopRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving depends on the application's login flag. When it is false, only a toast
				// is shown and no request is made.
				if (!mApplication.isLogin()) {
					Toast.makeText(EditMobileActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
				} else {
					save();
				}
			}
		});
	}

	private void save() {
		final String mobile = edt_mobile.getText().toString().trim();
		// Input that is blank or only whitespace returns with no toast and leaves the button
		// clickable.
		if (CommonUtil.isEmpty(mobile)) {
			return;
		}
		if (!ValidateUtil.isMobileNO(mobile)) {
			Toast.makeText(EditMobileActivity.this, "请输入正确手机号",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The button stays unclickable until one of the callbacks turns it back on, so a second
		// tap cannot start a parallel request.
		btnTopRightBtn.setClickable(false);
		loginLoading = new LoadingProgress(EditMobileActivity.this, "");
		loginLoading.show();

		// The stored base is joined as-is, so any separator must already be part of it. The query
		// carries field=mobile and value=<trimmed number>.
		String url = apiUrl + "update_info";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("field", "mobile");
		params.addQueryStringParameter("value", mobile);
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception,
							String message) {
						loginLoading.dismiss();
						Toast.makeText(EditMobileActivity.this, "出错，请重试",
								Toast.LENGTH_SHORT).show();
						btnTopRightBtn.setClickable(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loginLoading.dismiss();

						// Re-enabled before parsing, so a status other than 1, or malformed JSON,
						// leaves the screen open for another try.
						btnTopRightBtn.setClickable(true);
						JSONObject result;
						try {
							result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								Toast.makeText(EditMobileActivity.this, "已保存",
										Toast.LENGTH_SHORT).show();

								Intent intent = new Intent();
								// The trimmed value is returned, so input typed with surrounding
								// spaces comes back without them.
								intent.putExtra(DATA_KEY, mobile);
								setResult(UPADATE_OK, intent);
								finish();
							} else {
								Toast.makeText(EditMobileActivity.this, "出错，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(EditMobileActivity.this, "出错，请重试",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

}
