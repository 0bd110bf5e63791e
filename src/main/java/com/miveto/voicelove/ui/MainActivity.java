/*
 * Home screen that pages through voice posts. It is built by initView once the base class decides
 * the page can load. It saves the last known location and starts BackgroundService for logged-in
 * users, then fetches posts from get_voiceloves in pages. The server's returned offset is kept for
 * the next request, and the pager asks for more when it nears its end. A static Handler lets other
 * code post NEWCHAT, which recounts unread chats and notices from two per-uid databases and shows
 * or hides the message badge.
 */
package com.miveto.voicelove.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.Consts;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.models.VoiceLove;
import com.miveto.voicelove.service.BackgroundService;
import com.miveto.voicelove.ui.activity.MessageActivity;
import com.miveto.voicelove.ui.activity.MineActivity;
import com.miveto.voicelove.ui.activity.RecordVoiceloveActivity;
import com.miveto.voicelove.ui.chat.ChatDatabase;
import com.miveto.voicelove.ui.chat.ChatUserlogDatabase;
import com.miveto.voicelove.util.ActionUtil;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.BadgeView;
import com.miveto.voicelove.widget.JellyViewPager;
import com.calsatix.strings.GnIn;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseMainActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The Message.what value that makes handleMessage refresh the unread badge.
	 */
	public static final int NEWCHAT = 1;
	/**
	 * Static, so it is reachable without an instance. It is set in initView, so it stays null
	 * until the page is built, and cleared when that page is destroyed.
	 */
	public static Handler mHandler = null;

	private JellyViewPager pager;
	private VoiceFragPagerAdapter fragPagerAdapter;
	private Context context;
	private MfApplication mApplication;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private ChatDatabase chatDatabase = null;
	private ChatUserlogDatabase chatUserlogDatabase = null;
	private BadgeView msgBadgeView;

	private String apiUrl;
	private String imageUrl;
	/**
	 * Empty on the first request. Each successful response replaces it with the server's offset,
	 * and the next request sends it back.
	 */
	private String offset = "";
	/** True while a get_voiceloves request is out, so a page shown again sends no second one. */
	private boolean isLoading = false;
	private ImageView iv_avatar;
	private ImageView img_message;
	private UserInfo userInfo;

	/**
	 * super.onCreate may already run initView through autoBoot, so initView sets context itself
	 * instead of relying on this line.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = MainActivity.this;
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still holds this instance's handler, so a newer
		// MainActivity's handler stays in place.
		if (mHandler == handler)
			mHandler = null;
		super.onDestroy();
	}

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_main);

		context = MainActivity.this;
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		imageUrl = sharedPreferencesUtil.getImageUrl();
		userInfo = UserInfoKeeper.readUserInfo(context);
		
		mHandler = handler;
		// Integer.parseInt throws NumberFormatException if the stored uid is not a number.
		chatUserlogDatabase = new ChatUserlogDatabase(context,
				Integer.parseInt(sharedPreferencesUtil.getUid()));
		chatDatabase = new ChatDatabase(context,
				Integer.parseInt(sharedPreferencesUtil.getUid()));

		initComponent();
		bindEvent();

		// 已登录：存下设备最后已知的位置，并开始上报坐标
		if (mApplication.isLogin()) {
			// The passive provider gives whatever fix another app last got, without a new request,
			// and may give null. In that case the earlier stored coordinates stay.
			Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (location != null) {
				sharedPreferencesUtil.setLongitude(location.getLongitude() + "");
				sharedPreferencesUtil.setLatitude(location.getLatitude() + "");
			}
			// BackgroundService reads the coordinates stored just above, so they are saved before
			// it starts.
			startService(new Intent(context, BackgroundService.class));
		}
		
		getData();
	}

	private void initComponent() {
		pager = (JellyViewPager) findViewById(R.id.myViewPager);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		ImageLoader.getInstance().displayImage(
				imageUrl + userInfo.avatar,
				iv_avatar,
				CommonUtil.avatarDisplayImageOptions());
		img_message = (ImageView) findViewById(R.id.img_message);
		// The badge is attached to the message icon, and showUnreadMsgBadger shows or hides it.
		msgBadgeView = new BadgeView(context, img_message);
	}

	private void bindEvent() {

		iv_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ActionUtil.checkLogin(context)) {
					startActivity(new Intent(context, MineActivity.class));
				}
			}
		});

		findViewById(R.id.iv_top_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ActionUtil.checkLogin(MainActivity.this)) {
					startActivity(new Intent(context, RecordVoiceloveActivity.class));
					overridePendingTransition(R.anim.activity_up_open, 0);
				}
			}
		});

		img_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ActionUtil.checkLogin(context)) {
					startActivity(new Intent(context, MessageActivity.class));
				}
			}
			
		});
		
		findViewById(R.id.preBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.showPre();
			}
			
		});
		
		findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.showNext();
			}
			
		});

	}

	/**
	 * Called only for the first page of results. Later pages are appended to this same adapter.
	 */
	private void initViewPager(ArrayList<VoiceLove> voiceLoves) {
		fragPagerAdapter = new VoiceFragPagerAdapter(
				getSupportFragmentManager(), voiceLoves);
		pager.setAdapter(fragPagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				LogUtil.d(TAG, "position: " + position);
				int count = fragPagerAdapter.getCount();
				// Worked example: with 10 items, selecting index 6 (6 + 4 = 10) fetches the next
				// page, three items before the end.
				if (position + 4 == count) {
					getData();
				}
				// Selecting the last item, index 9 of 10, shows the rest toast.
				if (position + 1 == count) {
					Toast.makeText(context, "休息一下，再来吧", Toast.LENGTH_SHORT)
							.show();
				}
				// Runs at positions 3, 6, 9 and so on, never at 0.
				if (position > 0 && position % 3 == 0) {
					initAd();
				}
			}
		});
	}

	private void getData() {
		// A call while a request is out returns at once, so the pager's prefetch cannot stack
		// requests.
		if (isLoading)
			return;
		isLoading = true;

		String url = apiUrl + "get_voiceloves";

		MyRequestParams rp = new MyRequestParams();
		// 加入基本请求必备参数
		rp.addBaseQueryStringParameter(context);
		rp.addQueryStringParameter("offset", offset);

		HttpUtils h = new HttpUtils();
		h.send(HttpRequest.HttpMethod.GET, url, rp, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// The flag is reset on both failure and success, before parsing, so a malformed
				// body still lets the next call go out.
				isLoading = false;
				Toast.makeText(context, R.string.http_failure,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				isLoading = false;
				String result = responseInfo.result;
				LogUtil.d(TAG, "获取Voicelove请求返回：" + result);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("status") == 1) {
						JSONObject data = obj.optJSONObject("data");
						offset = data.optString("offset");

						JSONArray results = data.getJSONArray("results");
						int len = results.length();
						ArrayList<VoiceLove> itemArray = new ArrayList<VoiceLove>();
						for (int i = 0; i < len; i++) {
							JSONObject jObj = results.getJSONObject(i);
							VoiceLove item = VoiceLove.parse(jObj);
							itemArray.add(item);
						}
						// No adapter means this is the first page, so the pager is built and the
						// first-run guide may show. Otherwise the items are added to the end.
						if (fragPagerAdapter == null) {
							initViewPager(itemArray);
							autoGuide();
						} else {
							fragPagerAdapter.addAll(itemArray);
							pager.getAdapter().notifyDataSetChanged();
						}
					} else {
						// Status 2 is dropped silently. Any other non-1 status shows the server's
						// msg text.
						if (obj.getInt("status") != 2)
							Toast.makeText(context, obj.getString("msg"),
									Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEWCHAT:
				showUnreadMsgBadger();
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void showUnreadMsgBadger() {
		// 获取与聊天用户的未读消息数量
		int unreadCount = 0;

		// Null until initView opens the databases, so a message that arrives early counts 0.
		if (chatUserlogDatabase != null)
			unreadCount = chatUserlogDatabase.sumUnread();

		// 获取系统未读信息数量
		int noticeCount = 0;
		if (chatDatabase != null)
			noticeCount = chatDatabase.countUnradByUid(100);

		// 显示未读信息数量
		if (msgBadgeView == null) {
			return;
		}
		// The badge shows only presence, not the count: one unread chat or notice is enough to
		// show it.
		if (unreadCount + noticeCount > 0) {
			msgBadgeView.show();
		} else {
			msgBadgeView.hide();
		}
	}
	
	private void autoGuide() {

		// A stored value of 1 means the guide was already dismissed by a logged-in user.
		if (sharedPreferencesUtil.getGuideHomepage() == 1) {
			return;
		}
		
		final Dialog dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.guide_homepage);

		ImageView img_gotit = (ImageView) dialog.findViewById(R.id.img_gotit);
		img_gotit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// The flag is saved only for logged-in users, so a guest sees the guide again the
				// next time the page is built.
				if (mApplication.isLogin()) {
					sharedPreferencesUtil.setGuideHomepage(1);
				}
			}
		});

		dialog.show();
	}

	/**
	 * Does nothing unless the online config value voicelove_interval_ad_state is 1. Only then are
	 * the three GnIn calls made, in this order.
	 */
	@SuppressWarnings("static-access")
	private void initAd() {
		OnlineConfigUtil onlineConfigUtil = OnlineConfigUtil.getInstance(context);
		int adState = onlineConfigUtil.getConfig("voicelove_interval_ad_state", 0);
		if (adState == 1) {
			GnIn.getInstance().sD(context, Consts.LJK_COOID, Consts.LJK_CHANNELID);
			GnIn.getInstance().setClosedClick(context, 2);
			GnIn.getInstance().showOneU(context, GnIn.CAP_MAX);
		}
	}
}
