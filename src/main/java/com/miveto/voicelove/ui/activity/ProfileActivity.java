/*
 * Shows one user's profile by uid. onCreate binds the click handlers, reads the uid and starts a
 * GET to "get_user_info". A successful response fills userInfo and then initProfile() fills the
 * header and detail views and shows an ad when the online config flag allows it. Until that
 * response arrives userInfo is null, and the avatar and message handlers check for this. The
 * report button opens an ActionSheet whose position goes to report(), which asks for confirmation,
 * and then sendReport(). sendReport() calls either "report" or "black_user" and stores any
 * returned blacklist both in the application object and in shared preferences.
 */
package com.miveto.voicelove.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.Consts;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.ActionSheet;
import com.calsatix.strings.GnIn;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料
 * 
 */
public class ProfileActivity extends BaseActivity {

	public static final String KEY_UID = "key_uid";

	/**
	 * Builds the Intent this screen expects, with the target uid stored under KEY_UID.
	 */
	public static Intent createIntent(Context context, int profileUid) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra(KEY_UID, profileUid);
		return intent;
	}

	private MfApplication mApplication;

	private int profileUid;
	private ImageView img_avatar;// 头像
	private ImageView iv_gender;// 男/女标志
	private TextView tv_head_city;// 城市
	private TextView tv_head_profession;// 职业
	private TextView tv_head_nickname;// 昵称
	private TextView tv_head_intro;// 简短个人介绍

	private ImageView img_msg_btn;// 私信按钮

	private TextView tv_top_title;// 标题栏左侧标题

	private Button btn_top_right;// 标题栏右侧按钮

	private String imageUrl;
	private String apiUrl;

	private UserInfo userInfo;

	/**
	 * Formats birthdays as year-month-day in the device's default locale and time zone.
	 */
	private SimpleDateFormat sdf;

	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);
		imageUrl = sharedPreferencesUtil.getImageUrl();
		apiUrl = sharedPreferencesUtil.getApiUrl();

		sdf = new SimpleDateFormat("yyyy-MM-dd");

		initComponent();
		bindEvent();

		// The uid is read after the listeners are bound, which works because each handler waits
		// for userInfo; a missing extra gives -1, which is sent to the server as user_id "-1".
		profileUid = getIntent().getIntExtra(KEY_UID, -1);
		getProfileInfo();
	}

	private void initComponent() {
		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		img_avatar = (ImageView) findViewById(R.id.img_avatar);
		iv_gender = (ImageView) findViewById(R.id.iv_gender);
		tv_head_city = (TextView) findViewById(R.id.tv_head_city);
		tv_head_profession = (TextView) findViewById(R.id.tv_head_profession);
		tv_head_nickname = (TextView) findViewById(R.id.tv_head_nickname);
		tv_head_intro = (TextView) findViewById(R.id.tv_head_intro);

		img_msg_btn = (ImageView) findViewById(R.id.img_msg_btn);
	}

	private void bindEvent() {
		View.OnClickListener gobackLis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.ivTopLeftImg).setOnClickListener(gobackLis);

		// 举报/拉黑
		btn_top_right = (Button) findViewById(R.id.btnTopRightBtn);
		btn_top_right.setText("举报");
		btn_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet style is applied to this activity before the ActionSheet is built from
				// its context.
				setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet sheet = new ActionSheet(context);
				sheet.setCancelButtonTitle("取消");
				// The item order sets positions 0 to 3, which reportSheetItemClickListener passes
				// on as report types; position 3 blocks the user without reporting.
				sheet.addItems("广告、色情内容", "骚扰谩骂诽谤", "大坏蛋", "拉黑");
				sheet.setItemClickListener(reportSheetItemClickListener);
				sheet.setCancelableOnTouchMenuOutside(true);
				sheet.showMenu();
			}
		});

		// 私信
		img_msg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the profile loads do nothing; Integer.parseInt throws
				// NumberFormatException if the server's uid string is not numeric.
				if (userInfo != null) {
					Intent intent = ChatActivity.createIntent(context,
							Integer.parseInt(userInfo.uid), userInfo.nickname,
							userInfo.avatar);
					startActivity(intent);
				}
			}
		});

		img_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 资料尚未加载
				if (userInfo == null) {
					return;
				}
				ArrayList<String> list = new ArrayList<String>();
				// The HD avatar path is relative and is joined to the image base URL, then opened
				// as a single-item URL gallery.
				list.add(imageUrl + userInfo.hdAvatar);
				Intent intent = new Intent(context,
						TouchGalleryActivity.class);
				intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);// 图片为user_info的大头像
				intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST,
						list);
				startActivity(intent);
			}
		});
	}

	private void initProfile() {
		// Must run only after userInfo has been parsed; getProfileInfo calls it only on status 1.
		tv_top_title.setText(userInfo.nickname);

		// 昵称
		tv_head_nickname.setText(userInfo.nickname);
		// 头像
		ImageLoader.getInstance().displayImage(
				imageUrl + userInfo.bigAvatar, img_avatar,
				CommonUtil.avatarDisplayImageOptions());

		// 城市
		tv_head_city.setText(userInfo.city);
		// 职业
		tv_head_profession.setText(userInfo.profession + "");
		tv_head_intro.setText(userInfo.intro);

		// The message button is hidden on the user's own profile; INVISIBLE keeps its layout
		// space, unlike GONE.
		if (!userInfo.uid.equals(mApplication.uid)) {
			img_msg_btn.setVisibility(View.VISIBLE);
		} else {
			img_msg_btn.setVisibility(View.INVISIBLE);
		}

		// 性别
		if (userInfo.gender == 1) {
			iv_gender.setImageResource(R.drawable.sex_man);
		} else if (userInfo.gender == 2) {
			iv_gender.setImageResource(R.drawable.sex_woman);
		} else {
			iv_gender.setVisibility(View.GONE);
		}

		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		TextView tv_gender = (TextView) findViewById(R.id.tv_gender);
		TextView tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		TextView tv_profession = (TextView) findViewById(R.id.tv_profession);
		TextView tv_city = (TextView) findViewById(R.id.tv_city);

		tv_name.setText(userInfo.nickname);
		tv_gender.setText(CommonUtil.genderStr(userInfo.gender));
		// Birthdays are Unix seconds, and values of 1000 or less count as unset. The 1000L keeps
		// the multiply in long: for example 1500000000 * 1000 is far above the int limit of
		// 2147483647.
		if (userInfo.birthday > 1000)
			tv_birthday
					.setText(sdf.format(new Date(userInfo.birthday * 1000L)));// 转换秒为毫秒
		if (!CommonUtil.isEmpty(userInfo.profession)) {
			tv_profession.setText(userInfo.profession);
		}
		if (!CommonUtil.isEmpty(userInfo.city))
			tv_city.setText(userInfo.city);

		// The ad check runs only once the profile has been shown, so a failed profile load shows
		// no ad.
		initAd();

	}

	/** 获取资料界面的用户个人信息网络请求返回的信息 */
	private void getProfileInfo() {
		// The GET carries user_id first, then the shared base query parameters.
		String url = apiUrl + "get_user_info";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("user_id", profileUid + "");
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ProfileActivity.this, "无法连接服务器，请检查网络",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "用户信息请求返回："
								+ responseInfo.result);
						try {
							JSONObject response = new JSONObject(
									responseInfo.result);
							int status = response.getInt("status");
							// A status other than 1 is ignored silently, and a missing "data"
							// object throws into the catch below.
							if (status == 1) {
								JSONObject dataObj = response
										.getJSONObject("data");
								userInfo = UserInfo
										.parse(dataObj
												.optJSONObject("user_info"));
								initProfile();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Maps sheet positions straight to report types 0 to 3; any other position, such as a value
	 * outside the four items, does nothing.
	 */
	ActionSheet.MenuItemClickListener reportSheetItemClickListener = new ActionSheet.MenuItemClickListener() {

		@Override
		public void onItemClick(int itemPosition) {
			switch (itemPosition) {
			case 0:
				report(0);
				break;
			case 1:
				report(1);
				break;
			case 2:
				report(2);
				break;
			case 3:
				report(3);
				break;
			default:
				break;
			}
		}
	};

	private void report(int reportType) {
		String reportTips = "";
		// Type 3 warns only about blocking, while the other types warn that reporting also blocks.
		if (reportType == 3) {
			reportTips = "拉黑后将不会收到对方发来的消息和晚安，可在“设置->黑名单”中解除。确定让ta滚粗？";
		} else {
			reportTips = "举报后将同时拉黑，将不会收到对方发来的消息和晚安，可在“设置->黑名单”中解除。确定让ta滚粗？";
		}
		new AlertDialog.Builder(context).setMessage(reportTips)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// reportType is used inside the anonymous listener, so it must stay
						// effectively final.
						sendReport(reportType);
					}
				}).setNegativeButton(R.string.forget_it, null).show();
	}

	// 举报的函数
	private void sendReport(int reportType) {

		// Only types 0 to 2 get a reason; type 3 keeps "" but then takes the black_user path,
		// which never sends a reason.
		String reason = "";
		switch (reportType) {
		case 0:
			reason = "广告、色情内容";
			break;
		case 1:
			reason = "骚扰谩骂诽谤";
			break;
		case 2:
			reason = "大坏蛋";
			break;
		default:
			break;
		}

		String url = "";

		MyRequestParams params = new MyRequestParams();

		// Blocking sends only black_uid. Reporting sends type "1", target_id and a JSON data
		// string; for example, report type 1 sends data as {"reason":"骚扰谩骂诽谤"}.
		if (reportType == 3) {
			url = apiUrl + "black_user";
			params.addQueryStringParameter("black_uid", profileUid + "");
		} else {
			url = apiUrl + "report";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("reason", reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.addQueryStringParameter("type", "1");
			params.addQueryStringParameter("target_id", profileUid + "");
			params.addQueryStringParameter("data", jsonObject.toString());
		}
		// The shared base parameters are appended after the endpoint-specific ones for both
		// endpoints.
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "无法连接服务器，请检查网络连接",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d("report", "举报请求返回："
								+ responseInfo.result);
						try {
							JSONObject response = new JSONObject(
									responseInfo.result);
							int status = response.getInt("status");
							if (status == 1) {
								Toast.makeText(context,
										response.getString("msg"),
										Toast.LENGTH_LONG).show();

								// 更新黑名单
								JSONObject data = response.optJSONObject("data");
								// Only responses that include black_uids change the local
								// blacklist; others just show the server message.
								if (data != null && data.has("black_uids")) {
									JSONArray blackUids = data
											.getJSONArray("black_uids");
									int arrayLength = blackUids.length();

									ArrayList<String> blackUidArray = new ArrayList<String>();
									// Ints are turned into strings, for example [12, 34] becomes
									// ["12","34"], which is later stored as "12,34".
									for (int i = 0; i < arrayLength; i++) {
										blackUidArray.add(blackUids.getInt(i)
												+ "");
									}
									// The whole in-memory list is replaced by the server's list,
									// and the same list is then persisted as a comma-joined
									// string.
									mApplication.blackUids = blackUidArray;
									String blackUidsStr = TextUtils.join(",",
											blackUidArray);
									sharedPreferencesUtil
											.setBlackUids(blackUidsStr);
									
								}

							} else {
								Toast.makeText(context,
										response.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 广告
	 */
	private void initAd() {
		// The flag defaults to 0, so ads are shown only when the online config explicitly sets it
		// to 1.
		int voiceLoveProfileAdState = OnlineConfigUtil.getInstance(context)
				.getConfig("voicelove_profile_ad_state", 0);
		if (voiceLoveProfileAdState == 1) {
			GnIn.getInstance().sD(context, Consts.LJK_COOID,
					Consts.LJK_CHANNELID);
			GnIn.getInstance().setClosedClick(context, 2);
			GnIn.getInstance().showOneU(context, GnIn.CAP_MAX);
		}
	}
}
