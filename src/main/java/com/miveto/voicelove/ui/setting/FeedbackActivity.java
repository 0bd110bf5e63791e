/*
 * Sends user feedback, with an optional contact and device details, to the server's feedback
 * endpoint. onCreate gathers the app version name and device model once, and feedback() reads them
 * on every send. The send button is disabled as soon as it is tapped. feedback() re-enables it on
 * empty content, and the HTTP callbacks re-enable it when the request ends. A reply with status 1
 * clears the inputs and closes the screen. Any other outcome leaves the text in place for a retry.
 */
package com.miveto.voicelove.ui.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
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
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private EditText edt_content, edt_contact;
	private Button btnTopRightBtn;
	private String apiUrl;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private LoadingProgress loginLoading;
	private PackageManager packageManager;
	/**
	 * The package info lookup fills this field; appVersion is taken from its versionName.
	 */
	private PackageInfo packInfo = null;
	private String appVersion;//app版本名称
	private String phone;//手机型号
	private String os;//操作系统版本
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);

		apiUrl = sharedPreferencesUtil.getApiUrl();
		packageManager=getPackageManager();
		try {
			packInfo=packageManager
					.getPackageInfo(getPackageName(), 0);
			// If the lookup throws NameNotFoundException, appVersion stays null and is passed to
			// the request as is.
			appVersion=packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Device label is MANUFACTURER and MODEL joined by one space.
		phone = Build.MANUFACTURER + " " + Build.MODEL;
		os=android.os.Build.VERSION.RELEASE;

		initComponent();
		bindEvent();
	}

	/**
	 * 绑定事件监听
	 */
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
				// Disabled here, before feedback() runs, so every early return inside feedback()
				// must turn it back on itself.
				btnTopRightBtn.setClickable(false);
				feedback();
			}
		});

	}

	/**
	 * 初始化控件赋值
	 */
	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("意见反馈");

		edt_content = (EditText) findViewById(R.id.edt_content);
		edt_contact = (EditText) findViewById(R.id.edt_contact);
		
		btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("发送");
	}
	
	private void feedback() {
		final String content = edt_content.getText().toString().trim();
		final String contact = edt_contact.getText().toString().trim();
		
		// Only the content is required. An empty contact is still sent, as an empty parameter.
		if (CommonUtil.isEmpty(content)) {
			btnTopRightBtn.setClickable(true);
			return;
		}
		
		loginLoading = new LoadingProgress(FeedbackActivity.this, "");
		loginLoading.show();
		
		// The trimmed values captured above are the ones sent; the inputs are cleared only once
		// the server accepts them, so a failed send keeps them for the retry.
		String url = apiUrl + "feedback";

		// The query sends content, contact, phone and version, then the base parameters added by
		// addBaseQueryStringParameter.
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("content", content);
		params.addQueryStringParameter("contact",contact);
		params.addQueryStringParameter("phone",phone);
		params.addQueryStringParameter("version",appVersion);
		
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception,
							String message) {

						loginLoading.dismiss();
						Toast.makeText(FeedbackActivity.this, "出错，请重试",
								Toast.LENGTH_SHORT).show();
						btnTopRightBtn.setClickable(true);
						
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loginLoading.dismiss();
						// Re-enabled before parsing, so the button is usable again even when the
						// reply is rejected or unreadable.
						btnTopRightBtn.setClickable(true);
						
						JSONObject result;
						try {
							result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								// The inputs are cleared only on status 1, just before the screen
								// finishes.
								edt_content.setText("");
								edt_contact.setText("");
								Toast.makeText(FeedbackActivity.this, "感谢您的反馈",
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(FeedbackActivity.this, "出错，请重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A body that is not valid JSON is only logged here, with no toast,
							// and the screen stays open.
							e.printStackTrace();
						}
					}
				});
	}
}
