/*
 * Lets a logged-in user change their profession with one server call and returns the saved text to
 * the screen that opened this one. onCreate takes any earlier value from the intent, and
 * initComponent fills in the field and finds the save button. bindEvent must come second because
 * it uses that button. Saving disables the button and shows a progress dialog, and the HTTP
 * callbacks undo both. Only a JSON reply whose status is 1 sets the result and finishes.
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

public class EditProfessionActivity extends BaseActivity {

	/**
	 * Success result code. It equals Activity.RESULT_FIRST_USER (1), not RESULT_OK (-1).
	 */
	public static final int UPADATE_OK = 1;
	public static final String DATA_KEY = "data";
	private EditText edt_profession;
	private MfApplication mApplication;
	private Button btnTopRightBtn;
	private String oldData;
	private LoadingProgress loginLoading;
	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edit_profession);
		mApplication = MfApplication.getApplication();
		mApplication = MfApplication.getApplication();
		apiUrl = SharedPreferencesUtil.getInstance(this).getApiUrl();

		if (getIntent().getExtras() != null) {
			// Without extras, oldData stays null and the field is not filled in.
			oldData = getIntent().getStringExtra(DATA_KEY);
		}

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("职业");
		btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("保存");

		edt_profession = (EditText) findViewById(R.id.edt_profession);
		if (!CommonUtil.isEmpty(oldData)) {
			edt_profession.setText(oldData);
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
				// The save only runs when the application reports a login. Otherwise a toast
				// appears and nothing is sent.
				if (!mApplication.isLogin()) {
					Toast.makeText(EditProfessionActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
				} else {
					save();
				}
			}
		});
	}

	private void save() {
		final String profession = edt_profession.getText().toString().trim();
		// Text that trims to nothing returns quietly, with the button still clickable.
		if (CommonUtil.isEmpty(profession)) {
			return;
		}
		// Kept unclickable while the request is in flight, so only one update is outstanding at a
		// time.
		btnTopRightBtn.setClickable(false);
		loginLoading = new LoadingProgress(EditProfessionActivity.this, "");
		loginLoading.show();

		String url = apiUrl + "update_info";
		MyRequestParams params = new MyRequestParams();
		// The request is GET update_info with field=profession and value=<trimmed text>, followed
		// by the shared base query parameters.
		params.addQueryStringParameter("field", "profession");
		params.addQueryStringParameter("value", profession);
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception,
							String message) {
						loginLoading.dismiss();
						Toast.makeText(EditProfessionActivity.this, "出错，请重试",
								Toast.LENGTH_SHORT).show();
						btnTopRightBtn.setClickable(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loginLoading.dismiss();

						// Re-enabled before the status is checked, so a failed save can be retried
						// without reopening the screen.
						btnTopRightBtn.setClickable(true);
						JSONObject result;
						try {
							result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								Toast.makeText(EditProfessionActivity.this, "已保存",
										Toast.LENGTH_SHORT).show();

								Intent intent = new Intent();
								intent.putExtra(DATA_KEY, profession);
								// The result carries the trimmed profession under DATA_KEY with
								// code UPADATE_OK. Finishing right after delivers it to the
								// caller.
								setResult(UPADATE_OK, intent);
								finish();
							} else {
								Toast.makeText(EditProfessionActivity.this, "出错，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(EditProfessionActivity.this, "出错，请重试",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

}
