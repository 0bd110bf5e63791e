/*
 * Adds a small rounded red label on top of an existing view. The target keeps its slot and layout
 * parameters inside a new FrameLayout, and the badge stays hidden until show is called.
 */
package com.miveto.voicelove.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：构造时把 target 换成一个 FrameLayout（target + 角标），target 必须已有父布局。
 */
public class BadgeView extends TextView {

	private final int dp;

	public BadgeView(Context context, View target) {
		super(context);
		// Density is truncated to a whole number, so 1.5 becomes 1 and 2.75 becomes 2; all sizes
		// are multiples of this.
		dp = (int) context.getResources().getDisplayMetrics().density;
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinWidth(20 * dp);
		setPadding(5 * dp, 0, 5 * dp, 0);
		setBadgeBackgroundColor(Color.RED);
		setBadgePosition(2);
		setVisibility(GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		// The frame takes the target's index and layout parameters, so the surrounding layout sees
		// no change.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so it is drawn on top.
		frame.addView(this);
		parent.addView(frame, index, lp);
	}

	/** 1 左上, 2 右上, 3 左下, 4 右下 */
	public void setBadgePosition(int position) {
		// 2 gives TOP|RIGHT and 3 gives BOTTOM|LEFT. Values outside 1–4 still resolve; for
		// example, 0 gives TOP|RIGHT.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, (position <= 2 ? Gravity.TOP : Gravity.BOTTOM)
						| (position % 2 == 1 ? Gravity.LEFT : Gravity.RIGHT));
		lp.setMargins(5 * dp, 5 * dp, 5 * dp, 5 * dp);
		setLayoutParams(lp);
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable bg = new GradientDrawable();
		// A radius of 10dp on a minimum width of 20dp makes short text look like a circle and
		// longer text a pill.
		bg.setCornerRadius(10 * dp);
		bg.setColor(color);
		setBackground(bg);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
