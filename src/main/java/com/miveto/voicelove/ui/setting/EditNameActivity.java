/*
 * Lets a logged-in user change their name with one GET request and returns the accepted value to
 * the screen that opened this one. The previous name arrives as an intent extra and fills in the
 * field. bindEvent has to run after initComponent because it attaches a listener to the button
 * found there. While the request is in flight, the save button is disabled and a progress dialog
 * is shown. Both callbacks undo that before they act on the reply.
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
import com.miveto.voicelove.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNameActivity extends BaseActivity {

	/**
	 * Passed to setResult on success. Its value 1 is Activity.RESULT_FIRST_USER rather than
	 * RESULT_OK (-1), so callers must check for this constant.
	 */
	public static final int UPADATE_OK = 1;
	public static final String DATA_KEY = "data";
	private EditText edt_name;
	private MfApplication mApplication;
	private Button btnTopRightBtn;
	private String oldData;
	private LoadingProgress loginLoading;
	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_name);
		mApplication = MfApplication.getApplication();
		apiUrl = SharedPreferencesUtil.getInstance(this).getApiUrl();

		if (getIntent().getExtras() != null) {
			// Read only when extras exist; otherwise oldData stays null and the field is not
			// filled in.
			oldData = getIntent().getStringExtra(DATA_KEY);
		}

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("姓名");
		btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("保存");

		edt_name = (EditText) findViewById(R.id.edt_name);
		if (!CommonUtil.isEmpty(oldData)) {
			edt_name.setText(oldData);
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
				// With the login flag false, the user gets a toast and no request is sent.
				if (!mApplication.isLogin()) {
					Toast.makeText(EditNameActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
				} else {
					save();
				}
			}
		});
	}

	private void save() {
		final String name = edt_name.getText().toString().trim();
		// A name that is empty after trimming is ignored silently, with no toast. No other format
		// check is applied here.
		if (CommonUtil.isEmpty(name)) {
			return;
		}
		// Blocks repeat taps until a callback re-enables the button.
		btnTopRightBtn.setClickable(false);
		loginLoading = new LoadingProgress(EditNameActivity.this, "");
		loginLoading.show();

		// The base URL is concatenated directly with the path. The query then sends field=name and
		// value=<trimmed name>.
		String url = apiUrl + "update_info";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("field", "name");
		params.addQueryStringParameter("value", name);
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception,
							String message) {
						loginLoading.dismiss();
						Toast.makeText(EditNameActivity.this, "出错，请重试",
								Toast.LENGTH_SHORT).show();
						btnTopRightBtn.setClickable(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loginLoading.dismiss();

						// Re-enabled before the reply is parsed, so a rejected save or unparsable
						// body keeps the screen open for a retry.
						btnTopRightBtn.setClickable(true);
						JSONObject result;
						try {
							result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								Toast.makeText(EditNameActivity.this, "已保存",
										Toast.LENGTH_SHORT).show();

								Intent intent = new Intent();
								intent.putExtra(DATA_KEY, name);
								// The caller gets UPADATE_OK plus the trimmed name under DATA_KEY.
								// A back press or the left icon finishes without a result set.
								setResult(UPADATE_OK, intent);
								finish();
							} else {
								Toast.makeText(EditNameActivity.this, "出错，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(EditNameActivity.this, "出错，请重试",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

}
