/*
 * A ViewPager that passes every touch to a GestureDetector before the normal dispatch, so a single
 * tap is seen even when a page takes the touch. A tap reports the tapped page's view, together
 * with the current item index, to the listener.
 */
package com.miveto.voicelove.widget.touchgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 看图翻页：单击当前页回调 OnItemClickListener
 */
public class GalleryViewPager extends ViewPager {

	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}

	private OnItemClickListener listener;
	private final GestureDetector tapDetector;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Event x is relative to the pager, and pages are laid out side by side, so adding
				// the scroll turns x into child coordinates. For example, with the pager scrolled
				// to 720 and a tap at 100, x is 820 and matches the page that spans 720 to 1440.
				float x = e.getX() + getScrollX();
				for (int i = 0; listener != null && i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The index passed on is getCurrentItem(), not the child's slot among the
						// children.
						listener.onItemClicked(child, getCurrentItem());
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored, so swipes and child clicks still reach the normal
		// dispatch.
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
