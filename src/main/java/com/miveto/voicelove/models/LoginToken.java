/*
 * Holds the four login credential fields: uid, token, expiry time and refresh token. parse fills
 * them from a JSON object, using defaults for missing keys, and plain setters and getters read and
 * replace each field.
 */
package com.miveto.voicelove.models;

import org.json.JSONObject;

/**
 * 登陆凭证
 */
public class LoginToken {
    private String uid;
    private String token;
    /**
     * Boxed Long: parse always stores a value, 0 when missing, but setExpiresTime can store null.
     */
    private Long expires_time;
    private String refresh_token;

    // 从JSONObject解析出登陆凭证
    public static LoginToken parse(JSONObject jsonObject) {
        // A null object gives a null token rather than one filled with defaults.
        if (jsonObject == null) {
            return null;
        }
        LoginToken token = new LoginToken();
        token.uid = jsonObject.optString("uid", "");
        token.token = jsonObject.optString("token", "");
        token.expires_time = jsonObject.optLong("expires_time", 0);
        token.refresh_token = jsonObject.optString("refresh_token", "");

        return token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiresTime(Long time) {
        this.expires_time = time;
    }

    public void setRefreshToken(String refreshtoken) {
        this.refresh_token = refreshtoken;
    }


    public String getUid() {
        return uid;
    }


    public String getToken() {
        return token;
    }

    public Long getExpiresTime() {
        return expires_time;
    }


    public String getRefreshToken() {
        return refresh_token;
    }
}
