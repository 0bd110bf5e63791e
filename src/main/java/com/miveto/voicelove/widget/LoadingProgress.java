/*
 * A dialog with no title bar that the user cannot dismiss by touching outside it. It shows a
 * spinner and, when msg is non-empty, the message to its right.
 */
package com.miveto.voicelove.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈 + 提示文字（文字为空时只转圈）
 */
public class LoadingProgress extends Dialog {

	public LoadingProgress(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		// Turns 16dp into pixels, so a density of 2 gives a 32px margin. The same value pads the
		// box and separates the text from the spinner.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		// When msg is null or "", no TextView is added and the box holds only the spinner.
		if (!TextUtils.isEmpty(msg)) {
			TextView tv = new TextView(context);
			tv.setText(msg);
			tv.setPadding(pad, 0, 0, 0);
			layout.addView(tv);
		}
		setContentView(layout);
	}
}
