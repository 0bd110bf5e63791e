/*
 * A card pager whose showPre and showNext move one page back or forward from getCurrentItem
 * through setCurrentItem, so asking for -1 at the first card keeps page 0.
 */
package com.miveto.voicelove.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页卡片翻页：showPre/showNext 翻到上一页/下一页（ViewPager 会限制在范围内）
 */
public class JellyViewPager extends ViewPager {

	public JellyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showPre() {
		setCurrentItem(getCurrentItem() - 1);
	}

	public void showNext() {
		setCurrentItem(getCurrentItem() + 1);
	}
}
