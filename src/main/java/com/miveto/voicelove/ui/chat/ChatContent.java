/*
 * Wraps a message body in a mutable JSON object, parsed from and written back to the content
 * string kept in ChatRow and ChatUserlogRow. Getters use opt lookups, so a missing key yields 0 or
 * "" instead of throwing. Setters overwrite one key and leave the rest alone.
 */
package com.miveto.voicelove.ui.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容，以 JSON 保存：type（1 文本 2 图片 3 语音 5 模板）、text、voice、voice_time、
 * thumb、original、template（模板对象）、db_id。未知的键原样保留。
 */
public class ChatContent {

	private JSONObject json;

	public ChatContent() {
		json = new JSONObject();
	}

	public ChatContent(String content) {
		try {
			json = new JSONObject(content);
		} catch (Exception e) {
			// Null or malformed content gives an empty object, and every getter then returns its
			// default.
			json = new JSONObject();
		}
	}

	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// A failed put is only printed, and the key keeps its old value.
			e.printStackTrace();
		}
	}

	public int getType() { return json.optInt("type"); }
	public void setType(int type) { put("type", type); }
	public String getText() { return json.optString("text"); }
	public void setText(String text) { put("text", text); }
	public String getVoice() { return json.optString("voice"); }
	public void setVoice(String voice) { put("voice", voice); }
	public int getVoiceTime() { return json.optInt("voice_time"); }
	public void setVoiceTime(int voiceTime) { put("voice_time", voiceTime); }
	public String getThumbnailImage() { return json.optString("thumb"); }
	public void setThumbnailImage(String thumbnailImage) { put("thumb", thumbnailImage); }
	public String getOriginalImage() { return json.optString("original"); }
	public void setOriginalImage(String originalImage) { put("original", originalImage); }
	public void setDbId(int dbId) { put("db_id", dbId); }

	/** 模板消息；没有模板时各项为空 */
	public MsgTemplate getMsgTemplate() {
		JSONObject template = json.optJSONObject("template");
		// When there is no template object, the template is parsed from an empty object.
		return MsgTemplate.parse(template != null ? template : new JSONObject());
	}

	public String createContentString() {
		// Keys that no setter touched are written back exactly as they were read.
		return json.toString();
	}
}
