/*
 * Holds a template message's title, cover, text, page and extra, parsed from JSON. A string input
 * is first turned into a JSONObject and then goes through the object parser.
 */
package com.miveto.voicelove.ui.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 模板消息类
 */
public class MsgTemplate {
	
	/**
	 * Returns null when the string is not valid JSON; the error is only printed.
	 */
	public static MsgTemplate parse(String json){
		MsgTemplate template = null;
		try {
			JSONObject obj = new JSONObject(json);
			template = parse(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return template;
	}
	
	/**
	 * A null object gives null. Missing keys fall back to empty strings, and page falls back to
	 * -1.
	 */
	public static MsgTemplate parse(JSONObject o){
		MsgTemplate template = null;
		if(o != null){
			template = new MsgTemplate();
			template.setTitle(o.optString("title", ""));
			template.setCover(o.optString("cover"));
			template.setText(o.optString("text", ""));
			template.setPage(o.optInt("page", -1));
			template.setExtra(o.optString("extra", ""));
		}
		return template;
	}
	
	private String title;
	private String cover;
	private String text;
	private int page;
	private String extra;
	public void setTitle(String p){this.title = p;}
	public String getTitle(){return this.title;}
	public void setCover(String p){this.cover = p;}
	public String getCover(){return this.cover;}
	public void setText(String p){this.text = p;}
	public String getText(){return this.text;}
	public void setPage(int p){this.page = p;}
	public int getPage(){return this.page;}
	public void setExtra(String p){this.extra = p;}
	public String getExtra(){return this.extra;}
	

}
