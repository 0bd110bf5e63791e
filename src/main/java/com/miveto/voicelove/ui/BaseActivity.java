/*
 * Base activity that gives subclasses a Context field and their simple class name as a log tag.
 */
package com.miveto.voicelove.ui;

import android.app.Activity;
import android.content.Context;

public class BaseActivity extends Activity {

	protected Context context = this;
	protected String TAG = getClass().getSimpleName();

	public Activity getActivity() {
		return this;
	}
}
