/*
 * Adds only the constructor that inflation from XML uses and overrides nothing else.
 */
package com.miveto.voicelove.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 聊天内容文本框，布局中使用，行为同 TextView
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
