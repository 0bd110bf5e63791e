/*
 * Holds one post record parsed from JSON: ids, text, tag, image and audio paths, coordinates as
 * strings, counters, two status values and the author's embedded UserInfo. switchLiked flips the
 * liked flag locally. clone makes a shallow copy, so a copy shares the same UserInfo instance with
 * the original.
 */
package com.miveto.voicelove.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音晚安的data
 */
public class VoiceLove implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public int id;
    public String uid;
    public int type;
    public String tag;
    public String content;
    public String img;
    public String audio;
    public UserInfo userInfo;
    public String longitude;
    public String latitude;
    public int praises;
    public int comments;
    public int responses;
    public int gStatus;
    public int status;
    public long time;
    public int is_collect;
    public boolean isLiked;//该晚安是否已经赞过
    
    /**
     * 该晚安的类型
     */
    public final static int TYPE_PERSONAL = 0x1;
    public final static int	TYPE_RANDOM = 0x3;

    public static VoiceLove parse(String json) {
        VoiceLove data = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            data = parse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static VoiceLove parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        VoiceLove data = new VoiceLove();
        data.id = jsonObject.optInt("id", 0);
        data.uid = jsonObject.optString("uid", "");
        // The one-argument optString returns an empty string when the key is missing, the same as
        // the explicit defaults used elsewhere.
        data.audio = jsonObject.optString("audio");
        data.content = jsonObject.optString("content", "");
        data.img = jsonObject.optString("img", "");
        // With no default given, optInt returns 0 when "type" is missing or not a number.
        data.type = jsonObject.optInt("type");
        data.tag = jsonObject.optString("tag", "");
        data.longitude = jsonObject.optString("longitude", "");
        data.latitude = jsonObject.optString("latitude", "");
        data.praises = jsonObject.optInt("praises", 0);
        data.comments = jsonObject.optInt("comments", 0);
        data.responses = jsonObject.optInt("responses", 0);
        // -1 marks a missing time.
        data.time = jsonObject.optLong("time", -1);
        data.is_collect = jsonObject.optInt("is_collect", 0);
        // The key goodnight_status fills gStatus and defaults to 1, like status.
        data.gStatus = jsonObject.optInt("goodnight_status", 1);
        data.status = jsonObject.optInt("status", 1);
        
        // If user_info is missing or is not an object, optJSONObject returns null, UserInfo.parse
        // returns null, and userInfo stays null.
        JSONObject response = jsonObject.optJSONObject("user_info");
        UserInfo userInfo = UserInfo.parse(response);
        data.userInfo = userInfo;
        
        data.isLiked = jsonObject.optBoolean("is_liked", false);
        return data;
    }
    
    public void switchLiked() {
        if (isLiked) {
            isLiked = false;
        } else {
            isLiked = true;
        }
    }
    
    @Override 
    public Object clone() {
        VoiceLove love = null; 
        try { 
        	// Object.clone copies each field, including the userInfo reference, without copying
        	// the UserInfo itself. Because the class implements Cloneable, the exception is not
        	// thrown here, and null is returned only in that catch path.
        	love = (VoiceLove)super.clone();
        } catch(CloneNotSupportedException e) { 
            e.printStackTrace(); 
        } 
        return love; 
    } 
}
