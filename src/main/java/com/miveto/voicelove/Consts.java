package com.miveto.voicelove;

public class Consts {
	// 广告 SDK 的 id
	public static final String LJK_COOID = "YOUR_COOID";
	public static final String LJK_CHANNELID = "YOUR_CHANNELID";
}
