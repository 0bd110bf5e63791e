/*
 * Posts a goodnight message as a multipart POST: onCreate reads the goodnight type, target uid and
 * audio path from the launching Intent, and the top-right button calls postIt() unless the stored
 * mute state is 1. postIt() sends the shared base parameters, type, to_uid, the optional audio
 * file and the trimmed text to the API base URL from shared preferences. When the server returns
 * status 1, the response is parsed into voicelove and the screen closes. The close button asks for
 * confirmation only while voicelove is still null.
 */
package com.miveto.voicelove.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.R;
import com.miveto.voicelove.models.VoiceLove;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.LoadingProgress;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that posts a goodnight message to "say_goodnight" with optional text and an optional
 * recorded audio file. The audio file passed in by path is deleted when this screen finishes.
 */
public class PostVoiceloveActivity extends BaseActivity {

	/**
	 * Sent as the "type" body parameter; onCreate falls back to GOODNIGHT_TYPE_WORLD when the
	 * Intent has no type extra.
	 */
	public static final int GOODNIGHT_TYPE_PERSONAL = 1;
	public static final int GOODNIGHT_TYPE_WORLD = 3;

	/**
	 * Intent extra keys that the caller fills and onCreate reads.
	 */
	public static final String KEY_GOODNIGHT_TYPE = "key_goodnight_type";
	public static final String KEY_TO_UID = "key_to_uid";

	public static final String KEY_AUDIO = "key_audio";
	public static final String KEY_CARD_IMG = "key_card_img";
	public static final String KEY_CARD_TEXT = "key_card_text";

	private String apiUrl;

	private int goodnightType;
	private int toUid;
	/**
	 * getStringExtra replaces this with null when the extra is absent, so later checks use
	 * TextUtils.isEmpty, which covers both null and "".
	 */
	private String audio = "";
	/**
	 * Set only after a successful post; while it is null the close button shows a confirmation
	 * dialog.
	 */
	private VoiceLove voicelove = null;

	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_voicelove);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();

		goodnightType = getIntent().getIntExtra(KEY_GOODNIGHT_TYPE,
				GOODNIGHT_TYPE_WORLD);
		// Defaults to 0 when the caller gives no target, and 0 is then sent as "to_uid".
		toUid = getIntent().getIntExtra(KEY_TO_UID, 0);
		audio = getIntent().getStringExtra(KEY_AUDIO);

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((ImageView) findViewById(R.id.ivTopLeftImg))
				.setImageResource(R.drawable.icon_close_alpha);
		((TextView) findViewById(R.id.tvTopTitle)).setText("发布觅语");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("发布");
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (voicelove == null) {
							new AlertDialog.Builder(getActivity())
									.setMessage("还未发送，确定要关闭？")
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// 退出
													finish();
													// Called right after finish() so the close animation
													// replaces the default exit transition.
													overridePendingTransition(
															R.anim.activity_up_close,
															0);
												}
											}).setNegativeButton(R.string.cancel, null)
									.show();
						} else {
							finish();
							overridePendingTransition(
									R.anim.activity_up_close, 0);
						}
					}
				});

		findViewById(R.id.btnTopRightBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A mute state of 1 blocks posting entirely, and no request is built.
						if (sharedPreferencesUtil.getMuteState() == 1) {
							Toast.makeText(context,
									"抱歉，你目前还被关在小黑屋，暂时不能发言，如有疑义，请前往“设置->意见反馈”解释",
									Toast.LENGTH_LONG).show();
						} else {
							postIt();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// The audio file is removed when the screen finishes, whether or not the post succeeded, so
		// callers must not expect it to survive this screen. A rotation keeps it for the new screen.
		if (isFinishing() && !TextUtils.isEmpty(audio)) {
			File audioFile = new File(audio);
			if (audioFile.exists()) {
				audioFile.delete();
			}
		}
		super.onDestroy();
	}

	private void postIt() {

		final EditText edtContent = (EditText) findViewById(R.id.edt_content);
		// The text is trimmed but not checked, so an empty message is still sent with content "".
		String content = edtContent.getText().toString().trim();

		// Assemble URL
		String url = apiUrl + "say_goodnight";

		MyRequestParams params = new MyRequestParams();
		params.addBaseBodyParameter(context);
		// The ints are sent as decimal strings, for example type 3 becomes "3".
		params.addBodyParameter("type", goodnightType + "");
		params.addBodyParameter("to_uid", toUid + "");

		// Body params
		if (!TextUtils.isEmpty(audio)) {
			File file = new File(audio);
			params.addBodyParameter("audio", file);
		}
		params.addBodyParameter("content", content);

		// The 60000 ms (60 s) timeout passed to HttpUtils allows for the upload of an audio file.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					// Created in onStart and dismissed in both onFailure and onSuccess, so it
					// relies on onStart running first.
					LoadingProgress loadingProgress;

					@Override
					public void onStart() {
						super.onStart();
						loadingProgress = new LoadingProgress(context, "");
						loadingProgress.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loadingProgress.dismiss();
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loadingProgress.dismiss();
						LogUtil.d(TAG, "发布晚安请求返回："
								+ responseInfo.result);
						try {
							JSONObject response = new JSONObject(
									responseInfo.result);
							// getInt throws when "status" is missing; the catch below only prints
							// the trace, so the user sees no message.
							int status = response.getInt("status");
							if (status == 1) {
								JSONObject dataObj = response
										.optJSONObject("data");
								voicelove = VoiceLove.parse(dataObj);
								Toast.makeText(context, "√ 发送成功",
										Toast.LENGTH_LONG).show();
								finish();
								overridePendingTransition(
										R.anim.activity_up_close, 0);
							} else {
								// Any status other than 1 shows the server's "msg" text and keeps
								// the screen open so the user can retry.
								String msg = response.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
