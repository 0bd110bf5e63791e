// Stand-in for Umeng's UmengUpdateAgent: finds no update and does nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void update(Context context) {
	}
}
