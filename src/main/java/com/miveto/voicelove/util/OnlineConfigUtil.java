/*
 * Keeps server-supplied configuration as strings in the private preferences file "online_config".
 * init sends a GET to the API's online_config endpoint with the common request parameters. When
 * the response status is 1 it writes every key of the data object through setAll; failed requests
 * and other statuses leave stored values unchanged. The getConfig overloads read these values and
 * return the caller's default for missing keys.
 */
package com.miveto.voicelove.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfigUtil {
	
	private String TAG = OnlineConfigUtil.class.getSimpleName();
	
	public static final String fileName = "online_config";
	
	private SharedPreferences settings;
	
	private SharedPreferences.Editor editor;
	
	private static OnlineConfigUtil instance;
	
	private Context mCtx;
	
	private OnlineConfigUtil(Context ctx) {
		settings = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = settings.edit();
		mCtx = ctx;
	}
	
	/**
	 * Lazily created singleton; the context given on the first call is kept for the preferences
	 * and for later init requests.
	 */
	public static OnlineConfigUtil getInstance(Context ctx) {
        if (instance == null) {
        	instance = new OnlineConfigUtil(ctx);
        }
        return instance;
    }
	
	public SharedPreferences getSharedPreferences(){
		return settings;
	}
	
	public SharedPreferences.Editor getEditor(){
		return editor;
	}
	
	public void clearAllData() {
		editor.clear();editor.commit();
	}
	
	public String getConfig(String confKey, String defaultValue) {
		return settings.getString(confKey, defaultValue);
	}

	/**
	 * The default is turned into a string and parsed back, so 3 becomes "3" and then 3. A stored
	 * value that is not a number makes parsing throw NumberFormatException.
	 */
	public float getConfig(String confKey, float defaultValue) {
		String val = settings.getString(confKey, defaultValue+"");
		return Float.parseFloat(val);
	}

	public int getConfig(String confKey, int defaultValue) {
		String val = settings.getString(confKey, defaultValue+"");
		return Integer.parseInt(val);
	}
	
	/**
	 * Every value is stored through optString, so numbers are saved as their string form, 5 as
	 * "5"; keys absent from obj keep their old values.
	 */
	public void setAll(JSONObject obj) {
		Iterator<String> keys = obj.keys();  
		while(keys.hasNext()){  
		    String key = keys.next();  
		    editor.putString(key, obj.optString(key));
		}
		editor.commit();
	}
	
	public void init() {
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(mCtx);
		String serverUrl = sharedUtil.getApiUrl() + "online_config";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(mCtx);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, serverUrl, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "在线配置信息请求返回" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						JSONObject data = json.optJSONObject("data");
						OnlineConfigUtil.this.setAll(data);// 设置数据
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
