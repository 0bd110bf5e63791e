/*
 * Tracks whether the soft keyboard is shown by measuring how much of the root view the visible
 * window frame leaves out. The helper registers itself as a global-layout listener when
 * constructed. After each layout pass it notifies every listener, but only when the open/closed
 * state flips.
 */
package com.miveto.voicelove.util;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 根据根视图可见区域的变化判断软键盘的打开与关闭
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	private final View rootView;
	private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
	/**
	 * Starts as closed, so the first layout with the keyboard already shown reports it opened.
	 */
	private boolean opened;

	public SoftKeyboardStateHelper(View rootView) {
		this.rootView = rootView;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		// For example, a root height of 1920 px with a visible bottom of 1100 px gives 820. At
		// density 3 the threshold is 300, so the keyboard counts as open with height 820.
		int heightDiff = rootView.getRootView().getHeight() - r.bottom;
		// 高度差超过 100dp 视为键盘打开
		boolean nowOpened = heightDiff > 100 * rootView.getResources().getDisplayMetrics().density;
		if (nowOpened == opened) {
			return;
		}
		opened = nowOpened;
		for (SoftKeyboardStateListener l : listeners) {
			if (opened) {
				l.onSoftKeyboardOpened(heightDiff);
			} else {
				l.onSoftKeyboardClosed();
			}
		}
	}
}
