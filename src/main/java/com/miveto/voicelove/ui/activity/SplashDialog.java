/*
 * Shows a full-screen, non-cancelable splash dialog while it logs in with a stored uid and token,
 * then reports the outcome to a listener. The constructor shows the dialog and starts smartLaunch.
 * smartLaunch schedules polling after SPLASH_MIN_TIME and either posts the token login at once or
 * first fetches server addresses from the boot config. Each network callback ends in loadSucceed
 * or loadError, which set the shared flags. cycleMonitorSplashDone polls those flags every 350 ms
 * until isAdDone and isLoaded are both true, then calls splashDone or unable. autoLoadAd at most
 * increments a splash counter kept in shared preferences.
 */
package com.miveto.voicelove.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.models.LoginToken;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 * 
 */
public class SplashDialog extends Dialog {

	// 客户端log tag
	private static final String TAG = SplashDialog.class.getSimpleName();

	// 首次进入前台的延时时间
	private static final long SPLASH_MIN_TIME = 1000;

	private MfApplication mApplication;
	private SharedPreferencesUtil sharedPreferencesUtil;

	private LinearLayout layout_ad;

	/**
	 * True while the token login uses the locally stored uid, token and apiUrl without a fresh
	 * boot config. getServerConfAndVerifyToken clears it, so a failed smart login falls back to
	 * the boot config once, and a second failure is reported through loadError.
	 */
	private boolean isSmartLaunch = true;// 是否为智能启动，true：利用存在的本地配置尝试登录

	private Context context;
	SplashDialogListener dialogListener;

	/**
	 * When true, autoLoadAd only increments the stored splash counter and skips the interval
	 * checks.
	 */
	private boolean notAd = false;// 是否不显示广告

	// 是否加载完毕
	private boolean isLoaded = false;
	// 广告是否已完毕or跳过
	private boolean isAdDone = true;
	// 是否成功
	private boolean isSuccessful = true;
	// 是否能登录
	private boolean isLogin = false;
	// 是否由于维护而无法进入
	private boolean isMaintenance = false;

	/**
	 * Base address that "token_login" is appended to; read from preferences in the constructor and
	 * replaced when the boot config is fetched.
	 */
	private String apiUrl;

	/**
	 * 操作接口，用于告知外部事件
	 * 
	 * @see {@link #splashDone(boolean)}回调
	 */
	public interface SplashDialogListener {
		/**
		 * 回调方法
		 */
		public void splashDone(boolean isLogin);

		/**
		 * Called when loading failed. isMaintenance is true when the boot config returns a status
		 * other than 1, or token_login returns 503.
		 */
		public void unable(boolean isMaintenance);
	}

	/**
	 * Building an instance starts the whole flow: the content view is set before findViewById, the
	 * dialog is shown, and the launch begins. dialogListener must be non-null, because the poll
	 * calls it without a check.
	 */
	public SplashDialog(Context context, SplashDialogListener dialogListener, boolean notAd) {
		super(context, R.style.Dialog_Fullscreen);
		setContentView(R.layout.activity_splash);
		setCancelable(false);
		this.context = context;
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		this.dialogListener = dialogListener;
		this.notAd = notAd;
		layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
		autoLoadAd();
		show();
		smartLaunch();
	}

	/**
	 * 智能启动
	 */
	private void smartLaunch() {
		// 定时轮询状态，一段时间后回调
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Polling starts only after the minimum splash time, so the listener is called no
				// earlier than about 1000 ms plus one 350 ms poll.
				cycleMonitorSplashDone();
			}
		}, SPLASH_MIN_TIME);
		// 判断是否有token
		if (sharedPreferencesUtil.getUid().length() > 1 && sharedPreferencesUtil.getToken().length() > 0) {
			// Example: a uid of "12345" (length above 1) with any non-empty token takes the direct
			// login path.
			isSmartLaunch = true;
			verifyTokenAndLogin();
		} else {
			// The boot config does not store a uid or token, so verifyTokenAndLogin then ends in
			// loadSucceed(false): a successful start without login.
			getServerConfAndVerifyToken();
		}
	}

	/**
	 * 从boot服务器获取服务器配置地址
	 */
	private void getServerConfAndVerifyToken() {
		// Clearing the flag here makes any later token-login failure final, which limits the
		// boot-config retry to a single attempt.
		isSmartLaunch = false;
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://config.example/shakelove_boot", null, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure counts as a non-maintenance error.
				loadError(false);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "获取服务器配置请求返回：" + responseInfo.result);
				try {
					JSONObject jsonResult = new JSONObject(responseInfo.result);
					// Status 1 saves every server address. Any other status is treated as
					// maintenance.
					if (jsonResult.getInt("status") == 1) {
						JSONObject data = jsonResult.getJSONObject("data");
						sharedPreferencesUtil.setApiUrl(data.optString("api_url"));
						sharedPreferencesUtil.setImageUrl(data.optString("image_url"));
						sharedPreferencesUtil.setVoiceUrl(data.optString("voice_url"));
						sharedPreferencesUtil.setChatUrl(data.optString("chat_url"));
						sharedPreferencesUtil.setChatImageUrl(data.optString("chat_image_url"));
						sharedPreferencesUtil.setChatVoiceUrl(data.optString("chat_voice_url"));
						sharedPreferencesUtil.setWeiboInviteStatus(data.optString("weibo_invite_status"));
						// The field is updated as well, so the token_login that follows uses the
						// new address.
						apiUrl = data.optString("api_url");
						verifyTokenAndLogin();
					} else {
						loadError(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadError(false);
				}
			}
		});
	}

	/**
	 * 验证本地token，并登录
	 */
	private void verifyTokenAndLogin() {
		// Credentials are checked again because both the smart path and the boot-config path
		// arrive here.
		if (sharedPreferencesUtil.getUid().length() > 1 && sharedPreferencesUtil.getToken().length() > 0) {
			LogUtil.d(TAG, "token登录");
			String url = apiUrl + "token_login";
			MyRequestParams params = new MyRequestParams();
			params.addBaseBodyParameter(context);
			// 附加版本号信息
			int versionCode = CommonUtil.getVersionCode(context);
			// new_version_code is sent only while the stored version code is below the installed
			// one. The stored value is raised at 214 after a successful login.
			if (sharedPreferencesUtil.getVersionCode() < versionCode)
				params.addBodyParameter("new_version_code", versionCode + "");
			// Uses a 25000 ms timeout, longer than the default used for the boot request.
			HttpUtils http = new HttpUtils(25000);
			http.send(HttpRequest.HttpMethod.POST, url, params, tokenLoginCallBack);
		} else {
			loadSucceed(false);
		}
	}

	/**
	 * Shared by both launch paths. isSmartLaunch decides whether a failure retries through the
	 * boot config or ends loading with an error.
	 */
	private RequestCallBack<String> tokenLoginCallBack = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			if (isSmartLaunch) {
				Toast.makeText(context, "服务器连接失败，正在重新尝试", Toast.LENGTH_LONG).show();
				getServerConfAndVerifyToken();
			} else {
				loadError(false);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// 返回内容含有token，不写入日志
			LogUtil.d(TAG, "token登录请求返回");
			JSONObject json = null;
			try {
				json = new JSONObject(responseInfo.result);
				int status = json.getInt("status");
				// Status 1 logs in, 503 means maintenance, and any other status finishes loading
				// as a success without login.
				if (status == 1) {
					JSONObject data = json.getJSONObject("data");
					LoginToken mLoginToken = LoginToken.parse(data.getJSONObject("token"));
					UserInfo mUserInfo = UserInfo.parse(data.getJSONObject("user_info"));
					// The token is kept in the application object for the running session and in
					// preferences for the next smart launch.
					mApplication.uid = mLoginToken.getUid();
					mApplication.token = mLoginToken.getToken();
					sharedPreferencesUtil.setUid(mLoginToken.getUid());
					sharedPreferencesUtil.setToken(mLoginToken.getToken());
					sharedPreferencesUtil.setExpiresTime(mLoginToken.getExpiresTime());
					sharedPreferencesUtil.setRefreshToken(mLoginToken.getRefreshToken());
					UserInfoKeeper.writeUserInfo(context, mUserInfo);
					// 更新版本号
					int versionCode = CommonUtil.getVersionCode(context);
					if (sharedPreferencesUtil.getVersionCode() < versionCode)
						sharedPreferencesUtil.setVersionCode(versionCode);
					sharedPreferencesUtil.setMuteState(mUserInfo.mute);
					sharedPreferencesUtil.setDevilState(mUserInfo.isDevil);
					// 更新黑名单列表
					JSONArray array = data.getJSONArray("black_uids");
					int tempLength = array.length();
					ArrayList<String> blackUidArray = new ArrayList<String>();
					for (int i = 0; i < tempLength; i++) {
						blackUidArray.add(array.getInt(i) + "");
					}
					mApplication.blackUids = blackUidArray;
					String blackUidsStr = TextUtils.join(",", blackUidArray);
					sharedPreferencesUtil.setBlackUids(blackUidsStr);
					// 是否要更新服务器地址
					if (data.has("apis")) {
						JSONObject apis = data.getJSONObject("apis");
						sharedPreferencesUtil.setApiUrl(apis.optString("api_url"));
						sharedPreferencesUtil.setImageUrl(apis.optString("image_url"));
						sharedPreferencesUtil.setVoiceUrl(apis.optString("voice_url"));
						sharedPreferencesUtil.setChatUrl(apis.optString("chat_url"));
						sharedPreferencesUtil.setChatImageUrl(apis.optString("chat_image_url"));
						sharedPreferencesUtil.setChatVoiceUrl(apis.optString("chat_voice_url"));
					}
					loadSucceed(true);
				} else if (status == 503) {
					loadError(true);
				} else {
					loadSucceed(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Any missing or malformed key is handled like a connection failure: retry once
				// through the boot config on the smart path, otherwise report an error.
				if (isSmartLaunch) {
					Toast.makeText(context, "服务器连接失败，正在重新尝试", Toast.LENGTH_LONG).show();
					getServerConfAndVerifyToken();
				} else {
					loadError(false);
				}
			}
		}
	};

	/**
	 * Marks loading finished and successful. isLogin tells the listener whether the token login
	 * went through.
	 */
	private void loadSucceed(boolean isLogin) {
		isSuccessful = true;
		this.isLogin = isLogin;
		isLoaded = true;
	}

	/**
	 * Marks loading finished but failed, and records whether the cause was maintenance.
	 */
	private void loadError(boolean isMaintenance) {
		isSuccessful = false;
		this.isMaintenance = isMaintenance;
		isLoaded = true;
	}

	/**
	 * 循环监视splash是否结束，是则回调
	 */
	private void cycleMonitorSplashDone() {
		// Reschedules itself every 350 ms until both flags are set, then calls exactly one
		// listener method and stops.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isAdDone && isLoaded) {
					if (isSuccessful) {
						dialogListener.splashDone(isLogin);
					} else {
						dialogListener.unable(isMaintenance);
					}
				} else
					cycleMonitorSplashDone();
			}
		}, 350);
	}

	/**
	 * 自动加载广告 有时间间隔测试
	 */
	private void autoLoadAd() {
		// Without an ad, or with a stored token shorter than 2 characters, the splash is only
		// counted.
		if (notAd || sharedPreferencesUtil.getToken().length() < 2) {
			sharedPreferencesUtil.setSplashIntervaled(sharedPreferencesUtil.getSplashIntervaled() + 1);
		} else {
			// 读取时间间隔配置
			OnlineConfigUtil util = OnlineConfigUtil.getInstance(context);
			// Online config values, defaulting to a count of 2 and 10 minutes.
			int intervalLimit = util.getConfig("splash_ad_interval_limit", 2);
			int timeLagLimit = util.getConfig("splash_ad_time_lag_limit", 10);
			// Example: 10 minutes becomes 600000 ms.
			timeLagLimit = timeLagLimit * 60 * 1000;// 毫秒单位
			// 上次显示广告的时间
			long latestTime = sharedPreferencesUtil.getSplashLatestTime();
			// 已经闪屏的次数
			int intervaled = sharedPreferencesUtil.getSplashIntervaled();
			// 当前时间
			long now = System.currentTimeMillis();
			// 距上次时间
			long timeLag = now - latestTime;
			// 7小时内不重复显示
			if (timeLag < 25200000L) {
				// 短时间内次数限制
				if (!(timeLag >= timeLagLimit && intervaled >= intervalLimit)) {
					// 不显示广告，次数+1
					sharedPreferencesUtil.setSplashIntervaled(sharedPreferencesUtil.getSplashIntervaled() + 1);
					// Example: last ad 5 minutes ago (300000 ms, below 600000) increments the
					// counter. After 7 hours (25200000 ms) this branch is skipped and nothing
					// changes.
					return;
				}
			}
		}
	}
}
