/*
 * Holds the minimal user data shown in list rows: uid, nickname, avatar path and app id. Its two
 * parse methods build it from a JSON string or an object, with defaults for missing keys.
 */
package com.miveto.voicelove.models;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 用户基本信息类
 */
public class SimpleUser {
    
    public String uid;
    public String nickname;
    public String avatar;
    public String appId;
    
    /**
     * Parses the specific data model from the json string.
     */
    public static SimpleUser parse(String json) {
        // Returns null when the string is not valid JSON, after printing the trace.
        SimpleUser data = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            data = parse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Parses the specific data model from the JSONObject.
     */
    public static SimpleUser parse(JSONObject jsonObject) {
        SimpleUser data = null;
        if (jsonObject == null) {
            return data;
        }
        
        data = new SimpleUser();
        data.uid = jsonObject.optString("uid", "");
        // Only the nickname defaults to a visible placeholder, "unknown"; the other fields default
        // to empty strings.
        data.nickname = jsonObject.optString("nickname", "unknown");
        data.avatar = jsonObject.optString("avatar", "");
        data.appId = jsonObject.optString("app_id", "");

        return data;
    }

}
