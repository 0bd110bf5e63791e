/*
 * Request parameters that carry seven common fields on an API call: channel, version code, OS, app
 * id, user id, token and a timestamp. The values are read from the context and shared preferences
 * when one of the add methods is called, then added either to the query string or to the body.
 */
package com.miveto.voicelove.util;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;

public class MyRequestParams extends RequestParams {
	
	private String sysChannel = "";
	private String sysVersionCode = "";
	private String sysAppId = "";
	private String sysOs = "android";
	private String uid = "";
	private String token = "";
	private String rt = "";
	
	public MyRequestParams() {
		super();
		// The timestamp is fixed at construction, so every add call on one instance sends the same
		// rt value.
		this.rt  = System.currentTimeMillis()+"";
	}
	
	/**
	 * Reread on each add call, so a uid or token changed after construction is still picked up.
	 */
	private void init(Context ctx) {
		this.sysChannel = CommonUtil.getUmengChannel(ctx);
		this.sysVersionCode = CommonUtil.getVersionCode(ctx)+"";
    	this.sysAppId = CommonUtil.getSimplePackageName(ctx);
    	
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(ctx);
		this.uid = sharedUtil.getUid();
    	this.token = sharedUtil.getToken();
	}

	public void addBaseQueryStringParameter(Context ctx) {
		this.init(ctx);
		addQueryStringParameter("sys_channel", this.sysChannel); 
		addQueryStringParameter("sys_version_code", this.sysVersionCode);
		addQueryStringParameter("sys_os", this.sysOs);
		addQueryStringParameter("sys_app_id", this.sysAppId);
		addQueryStringParameter("uid", this.uid);
		addQueryStringParameter("token", this.token);
		addQueryStringParameter("rt", this.rt);
	}
	
	public void addBaseBodyParameter(Context ctx) {
		this.init(ctx);
		addBodyParameter("sys_channel", this.sysChannel); 
		addBodyParameter("sys_version_code", this.sysVersionCode);
		addBodyParameter("sys_os", this.sysOs);
		addBodyParameter("sys_app_id", this.sysAppId);
		addBodyParameter("uid", this.uid);
		addBodyParameter("token", this.token);
		addBodyParameter("rt", this.rt);
	}

}
