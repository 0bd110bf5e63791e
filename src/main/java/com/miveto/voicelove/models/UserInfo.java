/*
 * Holds a full user profile: identity, contact details, profile text, avatar paths in three sizes,
 * counters, balances and a liked flag. parse fills every field from JSON with a fixed default for
 * each missing key. switchLiked flips the liked flag locally.
 */
package com.miveto.voicelove.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 用户信息类
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = -1094945483813936349L;

	public String uid;
    public String nickname;
    public String email;
    public String mobile;
    public int init;
    //用户当前状态
    public int status;
    public int mute;
    public int isDevil;
    public String appId;
    public String avatar;
    public String bigAvatar;
    public String hdAvatar;
    public int gender;
    public long birthday;
    public String intro;
    public String city;
    public String location;
    public String profession;
    public long publishs;
    public long channels;
    public long channelsOwn;
    public long follows;
    public long fans;
    public int partners;
    public float balance;
    public float todayIncome;
    public float accumulated;
    public boolean isLiked; //该用户是否已经赞

    /**
     * Returns null if the string is not valid JSON, and also if the parsed object is null.
     */
    public static UserInfo parse(String json) {
        UserInfo data = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            data = parse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static UserInfo parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        UserInfo data = new UserInfo();
        data.uid = jsonObject.optString("uid", "");
        data.nickname = jsonObject.optString("nickname", "unknown");
        data.email = jsonObject.optString("email", "");
        data.mobile = jsonObject.optString("mobile", "");
        data.init = jsonObject.optInt("init", 0);
        // Status defaults to 1 when missing, while mute, init and is_devil default to 0.
        data.status = jsonObject.optInt("status", 1);
        data.mute = jsonObject.optInt("mute", 0);
        data.isDevil = jsonObject.optInt("is_devil", 0);
        data.appId = jsonObject.optString("app_id", "");
        data.avatar = jsonObject.optString("avatar", "");
        // The JSON keys differ from the field names here: avatar_big fills bigAvatar and avatar_hd
        // fills hdAvatar.
        data.bigAvatar = jsonObject.optString("avatar_big", "");
        data.hdAvatar = jsonObject.optString("avatar_hd", "");
        // A missing gender becomes 3.
        data.gender = jsonObject.optInt("gender", 3);
        // -1 marks a missing birthday, so it can be told apart from an actual 0.
        data.birthday = jsonObject.optLong("birthday", -1);
        data.intro = jsonObject.optString("intro", "");
        data.city = jsonObject.optString("city", "");
        data.location = jsonObject.optString("location", "");
        data.profession = jsonObject.optString("profession", "");
        data.publishs = jsonObject.optLong("publishs", 0);
        data.channels = jsonObject.optLong("channels", 0);
        data.channelsOwn = jsonObject.optLong("channels_own", 0);
        data.follows = jsonObject.optLong("follows", 0);
        data.fans = jsonObject.optLong("fans", 0);
        data.partners = jsonObject.optInt("partners", 0);
        // Money values are read as double and narrowed to float, which keeps about seven
        // significant digits. For example, 12345.678901 is stored as about 12345.679.
        data.balance = (float) jsonObject.optDouble("balance", 0.0);
        data.todayIncome = (float) jsonObject.optDouble("today_income", 0.0);
        data.accumulated = (float) jsonObject.optDouble("accumulated", 0.0);
        data.isLiked = jsonObject.optBoolean("is_liked", false);
        
        return data;
    }
    
    /**
     * Same as isLiked = !isLiked. It changes only this object and sends nothing to the server.
     */
    public void switchLiked() {
        if (isLiked) {
            isLiked = false;
        } else {
            isLiked = true;
        }
    }
}
