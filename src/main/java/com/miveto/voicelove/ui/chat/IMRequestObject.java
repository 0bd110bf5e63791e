/*
 * Builds a JSON request object prefilled with protocol version "3", the OS name and the app's
 * simple package name; callers add their own fields with put.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;

import com.miveto.voicelove.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRequestObject extends JSONObject{
	
	public IMRequestObject(Context context) throws JSONException {
		put("im_version", "3");
		put("_os", "android");
		put("_appid", CommonUtil.getSimplePackageName(context));
	}


}
