/*
 * Edits the user's personal introduction and saves it through the "update_info" endpoint. The
 * caller passes the current text under DATA_KEY, and it prefills the input. On a successful save
 * the screen returns the new text under the same key with result code UPADATE_OK and closes.
 * Saving requires a login, and the save button stays disabled while a request is in flight.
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

/**
 * @描述 个人介绍编辑
 */
public class EditIntroActivity extends BaseActivity {

	
	/**
	 * The same key is used for the incoming current text and the returned new text.
	 */
	public static final String DATA_KEY = "data";
	/**
	 * Result code sent back to the caller only after the server confirms the save.
	 */
	public static final int UPADATE_OK = 1;
	private MfApplication mApplication;
	
	private String apiUrl;

	private String oldData;
	
	private EditText edt_intro;
	private LoadingProgress loginLoading;
	private Button btnTopRightBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_intro);
		
		mApplication = MfApplication.getApplication();
		
		apiUrl = SharedPreferencesUtil.getInstance(this).getApiUrl();

		// Without extras, oldData stays null and the input starts empty.
		if(getIntent().getExtras() != null){
			oldData = getIntent().getStringExtra(DATA_KEY);
		}
		
		initComponent();
		bindEvent();
	}

	private void initComponent() {

		TextView tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("个人介绍");

		btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("保存");
		
		edt_intro = (EditText) findViewById(R.id.edt_intro);
		if(!CommonUtil.isEmpty(oldData)){
			edt_intro.setText(oldData);
		}
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnTopRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a login no request is made; the user is only asked to log in.
				if(!mApplication.isLogin()){
					Toast.makeText(EditIntroActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{
					save();
				}
			}
		});
	}
	
	


	/**
	 * @描述 修改个人介绍
	 */
	private void save(){
		// The text is trimmed before checking, so input of only spaces counts as empty and nothing
		// is sent or shown.
		final String intro = edt_intro.getText().toString().trim();
		if(CommonUtil.isEmpty(intro)){
			return;
		}
		// Disabled before sending so repeated taps cannot start a second request; both callbacks
		// enable it again.
		btnTopRightBtn.setClickable(false);
		loginLoading = new LoadingProgress(this, "");
		loginLoading.show();
		String url = apiUrl + "update_info";

		MyRequestParams params = new MyRequestParams();
		// The server is told which profile field to change and its new value.
		params.addQueryStringParameter("field", "intro");
		params.addQueryStringParameter("value", intro);

		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String arg1) {
				loginLoading.dismiss();
				Toast.makeText(EditIntroActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
				btnTopRightBtn.setClickable(true);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				loginLoading.dismiss();
				// Re-enabled before parsing, so the user can retry after a non-1 status or a parse
				// error.
				btnTopRightBtn.setClickable(true);
				try {
					JSONObject returnObj = new JSONObject(arg0.result);
					if(returnObj.getInt("status") == 1){
						Toast.makeText(EditIntroActivity.this, "已保存", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						// Returns the trimmed text that was sent, not the raw input.
						intent.putExtra(DATA_KEY, intro);
						setResult(UPADATE_OK, intent);
						finish();
					}else{
						Toast.makeText(EditIntroActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(EditIntroActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
