/*
 * Keeps session state for the whole process in the single Application object, which classes reach
 * through a static getter. It holds the signed-in uid and token and the blocked-uid list loaded at
 * startup. The image loader is set up in onCreate, before any screen runs.
 */
package com.miveto.voicelove;

import java.util.ArrayList;

import android.app.Application;

import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MfApplication extends Application {

	/**
	 * Set in onCreate, so getApplication returns null until the process has created the
	 * Application.
	 */
	private static MfApplication application;

	// 登录后由 token_login / uuid_login / uuid_register 设置，退出时置空
	public String uid;
	public String token;
	public ArrayList<String> blackUids;
	// 录音或输入中
	private boolean doingState;

	public static MfApplication getApplication() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// Preferences hold blocked uids joined by commas. An empty value gives an empty,
		// modifiable list, so contains checks never meet null.
		blackUids = CommonUtil.convertStrToList(SharedPreferencesUtil.getInstance(this).getBlackUids(), ",");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public boolean isLogin() {
		// Counts as signed in only when both uid and token are non-empty.
		return !CommonUtil.isEmpty(uid) && !CommonUtil.isEmpty(token);
	}

	public void setDoingState(boolean doingState) {
		this.doingState = doingState;
	}
}
