/*
 * Wraps a JSONObject so that each getter returns a default for an absent key: 0, an empty string,
 * false, or a new empty object or array. A present key whose value has the wrong type still
 * throws.
 */
package com.miveto.voicelove.ui.chat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJSONObject {
	private JSONObject json;
	public MyJSONObject(JSONObject json){
		this.json = json;
	}
	
	public Integer getInt(String key) throws Exception{
		// Returns a boxed Integer, so callers comparing results with == may compare references.
		return json.has(key)?json.getInt(key):0;
	}
	
	public String getString(String key) throws Exception{
		return json.has(key)?json.getString(key):"";
	}

	public boolean getBoolean(String key) throws Exception{
	    return json.has(key)?json.getBoolean(key):false;
	}

	public double getDouble(String key) throws Exception{
	    return json.has(key)?json.getDouble(key):0;
	}
	
	public long getLong(String key) throws Exception{
	    return json.has(key)?json.getLong(key):0;
	}
	
	public JSONObject getJSONObject(String key) throws Exception{
	    return json.has(key)?json.getJSONObject(key):new JSONObject();
	}
	public JSONArray getJSONArray(String key) throws Exception{
	    return json.has(key)?json.getJSONArray(key):new JSONArray();     
	}




	
}
