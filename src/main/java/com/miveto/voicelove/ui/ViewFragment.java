/*
 * Shows one voice post as a page: the author's avatar, name, city, profession and text, with
 * controls to play the recording, open the author's profile, start a chat and send a like. The
 * post arrives as a serialized argument built by createBundle, and onCreate reads the URL prefixes
 * for the API, images and voice files from shared preferences. Playback runs through a PlayerUtil
 * whose listener swaps the loading spinner back to the play checkbox, and audio stops on pause, on
 * destroy, or on any visibility change while playing. Playing can be gated behind a store-rating
 * dialog, and a like is sent as a GET request whose failure rolls the liked state back.
 */
package com.miveto.voicelove.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.Consts;
import com.miveto.voicelove.R;
import com.miveto.voicelove.models.VoiceLove;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.util.ActionUtil;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.PlayerUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.calsatix.strings.GnIn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewFragment extends Fragment {
	private static final String TAG = ViewFragment.class.getSimpleName();
	private static final String KEY_VOICELOVE = "key_voicelove";

	/**
	 * Deserialized from the arguments in onCreateView; it is null when the bundle lacks the key.
	 */
	private VoiceLove voiceLove;
	private Context context;
	private View mView;
	private CheckBox cbx_play_pause;
	private ProgressBar process_loading;
	private ImageView img_avatar;
	private ImageView img_thanks;
	private TextView tv_name;

	private PlayerUtil player;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * These base prefixes are read once in onCreate, so an existing fragment does not see later
	 * preference changes.
	 */
	private String apiUrl;
	private String voiceUrl;
	private String imageUrl;
	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		imageUrl = sharedPreferencesUtil.getImageUrl();
		voiceUrl = sharedPreferencesUtil.getVoiceUrl();
		imageLoader = ImageLoader.getInstance();
		options = CommonUtil.avatarDisplayImageOptions();

		// The player is built here rather than in onCreateView, so it survives when the pager
		// destroys and recreates this page's view.
		initPlayer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.layout_fragment_voicelove, container,
				false);
		// This requires arguments set through createBundle; without them getArguments returns null
		// and this line throws.
		this.voiceLove = (VoiceLove) this.getArguments().getSerializable(
				KEY_VOICELOVE);

		initComponent();
		bindEvent();
		// Passing null still makes the root clickable, so taps on empty parts of the page are
		// consumed instead of reaching views behind it.
		mView.setOnClickListener(null);
		return this.mView;
	}

	private void initComponent() {
		img_avatar = (ImageView) this.mView.findViewById(R.id.img_avatar);
		cbx_play_pause = (CheckBox) this.mView
				.findViewById(R.id.cbx_play_pause);
		process_loading = (ProgressBar) mView
				.findViewById(R.id.process_loading);

		img_thanks = (ImageView) this.mView.findViewById(R.id.img_thanks);

		tv_name = (TextView) this.mView.findViewById(R.id.tv_name);
		TextView tv_city = (TextView) this.mView.findViewById(R.id.tv_city);
		TextView tv_profession = (TextView) this.mView
				.findViewById(R.id.tv_profession);
		TextView tv_content = (TextView) this.mView
				.findViewById(R.id.tv_content);

		// With no post or no user info the views keep their layout defaults, and tv_content stays
		// unset even if the post has text.
		if (voiceLove != null && voiceLove.userInfo != null) {
			// The avatar field is a path joined to the image prefix, for example the prefix
			// followed by "a.jpg".
			imageLoader.displayImage(
					imageUrl + voiceLove.userInfo.avatar, img_avatar, options);

			tv_name.setText(voiceLove.userInfo.nickname);
			tv_city.setText(voiceLove.userInfo.city);
			tv_profession.setText(voiceLove.userInfo.profession);
			tv_content.setText(voiceLove.content);
		}
	}

	private void bindEvent() {
		cbx_play_pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any play state other than playing starts playback and playing stops it, so one
				// checkbox toggles both ways.
				if (player.getPlayState() != PlayerUtil.STATE_PLAYING) {
					if (autoCheckAccess()) {
						// The checkbox stays hidden behind the spinner until the listener's
						// onStart shows it again.
						cbx_play_pause.setChecked(true);
						cbx_play_pause.setVisibility(View.GONE);
						process_loading.setVisibility(View.VISIBLE);

						String audio = voiceLove.audio;
						// 不含http时拼接上语音地址前缀
						if (!TextUtils.isEmpty(audio) && (!audio.contains("http"))) {
							audio = voiceUrl + audio;
						}

						player.playUrl(audio);
					}
				} else {
					cbx_play_pause.setChecked(false);
					cbx_play_pause.setVisibility(View.VISIBLE);
					process_loading.setVisibility(View.GONE);

					player.stop();
				}
			}
		});

		img_avatar.setOnClickListener(new View.OnClickListener() {

			// The uid must parse as an int; a non-numeric uid throws NumberFormatException and no
			// profile opens.
			@Override
			public void onClick(View v) {
				// 跳转到他的资料页
				startActivity(ProfileActivity.createIntent(context,
						Integer.parseInt(voiceLove.uid)));
			}
		});

		mView.findViewById(R.id.layout_msg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tap is ignored when there is no user info or checkLogin returns
						// false.
						if (voiceLove.userInfo == null || !ActionUtil.checkLogin(context)) {
							return;
						}

						Intent intent = ChatActivity.createIntent(context,
								Integer.parseInt(voiceLove.userInfo.uid),
								voiceLove.userInfo.nickname,
								voiceLove.userInfo.avatar);
						startActivity(intent);
					}
				});

		mView.findViewById(R.id.layout_thanks).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Likes are sent only when checkLogin returns true, and isLiked is not checked
				// here, so every tap sends a new request.
				if (ActionUtil.checkLogin(context)) {
					love();
				}
			}
		});
	}

	/**
	 * Builds the argument bundle that onCreateView reads back under KEY_VOICELOVE.
	 */
	public static Bundle createBundle(VoiceLove voiceLove) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_VOICELOVE, voiceLove);
		return bundle;
	}

	private void initPlayer() {
		player = new PlayerUtil();
		// The listener field is already assigned here because field initializers run before
		// onCreate.
		player.setOnPlayListener(listener);
	}

	/**
	 * Both callbacks show the checkbox again and hide the spinner; onStart leaves the checkbox
	 * checked, while onComplete unchecks it and then may show an ad.
	 */
	PlayerUtil.OnPlayListener listener = new PlayerUtil.OnPlayListener() {

		@Override
		public void onStart() {
			cbx_play_pause.setChecked(true);
			cbx_play_pause.setVisibility(View.VISIBLE);
			process_loading.setVisibility(View.GONE);
		}

		@Override
		public void onComplete() {
			cbx_play_pause.setChecked(false);
			cbx_play_pause.setVisibility(View.VISIBLE);
			process_loading.setVisibility(View.GONE);
			
			initAd();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Audio stops whenever the host pauses, so it does not continue in the background.
		if (player != null) {
			player.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The pager may call this before onCreate, so both player and the views can still be null;
		// the reset runs on becoming visible as well as hidden whenever audio is playing.
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.d(TAG, "setUserVisibleHint");
		// 正在播放时停止播放并复位播放按钮
		if (player != null
				&& player.getPlayState() == PlayerUtil.STATE_PLAYING) {
			player.stop();
			
			if (cbx_play_pause != null) {
				cbx_play_pause.setChecked(false);
				cbx_play_pause.setVisibility(View.VISIBLE);
				process_loading.setVisibility(View.GONE);
			}
		}
	}

	// -----------------------------------------------------
	// 喜欢
	// -----------------------------------------------------
	private void love() {
		// The like is shown at once and rolled back on network failure or a status other than 1; a
		// JSON parse error leaves it marked liked.
		img_thanks.setImageResource(R.drawable.btn_thanks_pressed);
		voiceLove.isLiked = true;

		String url = apiUrl + "love_voice";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("goodnight_id", voiceLove.id + "");
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String arg1) {
				Toast.makeText(context, R.string.http_failure,
						Toast.LENGTH_SHORT).show();

				img_thanks.setImageResource(R.drawable.btn_thanks);
				voiceLove.isLiked = false;
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				LogUtil.d(TAG, "好感请求返回" + info.result);
				try {
					JSONObject result = new JSONObject(info.result);
					// Status 1 means the like was accepted; any other status carries a message in
					// "msg" that is shown to the user.
					if (result.getInt("status") == 1) {
						Toast.makeText(context, "好感已发送", Toast.LENGTH_SHORT)
								.show();

						// A successful like is where the rating prompt is offered, unless the
						// stored rate-us state is already 1.
						autoShowRateUsDialog();
					} else {
						Toast.makeText(context, result.getString("msg"),
								Toast.LENGTH_LONG).show();
						img_thanks
								.setImageResource(R.drawable.btn_thanks);
						voiceLove.isLiked = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 如果未评价则显示
	 */
	private void autoShowRateUsDialog() {
		// Within this class, only the positive button in showRateDialog writes state 1.
		if (sharedPreferencesUtil.getRateUsState() != 1) {
			ActionUtil.showRateDialog(context);
		}
	}

	/**
	 * 如果未获得使用权限，且在线参数中开启了评分，则显示评分框
	 * @return 已获得权限或评分功能未开启时返回true
	 */
	private boolean autoCheckAccess() {

		// An access state of 1 skips the check; otherwise the online flag decides, and 0 (also the
		// default when the key is absent) lets playback through. For example, flag 1 with access
		// state 0 shows the dialog and returns false.
		if (sharedPreferencesUtil.getShakeAccessState() != 1) {
			int rateState = OnlineConfigUtil.getInstance(context).getConfig("voicelove_access_rate", 0);
			if (rateState != 0) {
				showRateDialog();
				return false;
			}
		}
		return true;
	}

	/**
	 * 显示商店评分提示框
	 */
	private void showRateDialog() {
		// The dialog is not cancelable, so only its buttons close it; the negative button changes
		// nothing, and the next play tap shows the dialog again.
		new AlertDialog.Builder(context).setMessage("到应用市场给我们5星好评即可免费使用此功能(98.9%的用户在用)")
				.setCancelable(false)
				.setPositiveButton("现在去好评", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both states are saved before the store launch, so access is granted even
						// if no store app handles the market URI.
						sharedPreferencesUtil.setShakeAccessState(1);
						sharedPreferencesUtil.setRateUsState(1);

						try {
							Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "error，未能启动应用市场", Toast.LENGTH_SHORT).show();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	/**
 	 * 插屏广告
 	 */
	private void initAd() {
		// Only a config value of exactly 1 enables this; any other value, or an absent key
		// (default 0), skips it.
		if (OnlineConfigUtil.getInstance(context).getConfig("voicelove_goodnight_ad_state", 0) == 1) {
			GnIn.getInstance().sD(context, Consts.LJK_COOID, Consts.LJK_CHANNELID);
			GnIn.getInstance().setClosedClick(context, 2);
			GnIn.getInstance().showOneU(context, GnIn.CAP_MAX);
		}
	}

}
