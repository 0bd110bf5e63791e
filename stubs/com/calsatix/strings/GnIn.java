// Stand-in for the GnIn ad SDK: shows no ad and does nothing.
package com.calsatix.strings;

import android.content.Context;

public class GnIn {

	public static final int CAP_MAX = 0;
	private static final GnIn INSTANCE = new GnIn();

	public static GnIn getInstance() {
		return INSTANCE;
	}

	public void sD(Context context, String cooId, String channelId) {
	}

	public void setClosedClick(Context context, int type) {
	}

	public void showOneU(Context context, int cap) {
	}
}
