// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical LinearLayout holding a header
// label, the refreshable view and a footer label. A vertical drag past a threshold, starting while
// the view is at its top (pull down) or bottom (pull up), calls the listener on release. The
// directions come from the layout attribute ptrMode (pullFromStart, pullFromEnd, both; default
// pullFromStart).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final Labels header, footer;
	private final int mode;
	private final float threshold;
	private OnRefreshListener<T> listener;
	private OnRefreshListener2<T> listener2;
	private boolean enabled = true, refreshing, canStart, canEnd;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int attr = context.getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
		mode = a.getInt(0, 1);
		a.recycle();
		// The release point is a fixed 60 dp here, while the library measures the pull against the
		// header's size.
		threshold = 60 * getResources().getDisplayMetrics().density;
		header = new Labels(context, "下拉刷新");
		footer = new Labels(context, "上拉加载");
		refreshableView = createRefreshableView(context, attrs);
		addView(header.view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer.view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Like View.canScrollVertically: whether the view can still scroll up (direction < 0) or down. */
	protected abstract boolean canScroll(int direction);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener2 = listener;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		enabled = enable;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.show(null);
		footer.show(null);
	}

	public ILoadingLayout getLoadingLayoutProxy(final boolean start, final boolean end) {
		return new ILoadingLayout() {
			public void setPullLabel(CharSequence label) {
				if (start) header.pull = label;
				if (end) footer.pull = label;
			}

			public void setRefreshingLabel(CharSequence label) {
				if (start) header.refreshing = label;
				if (end) footer.refreshing = label;
			}

			public void setReleaseLabel(CharSequence label) {
				if (start) header.release = label;
				if (end) footer.release = label;
			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (enabled && !refreshing) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
				canStart = (mode & 1) != 0 && !canScroll(-1);
				canEnd = (mode & 2) != 0 && !canScroll(1);
			}
			float dy = ev.getY() - downY;
			Labels pulled = dy > 0 && canStart ? header : dy < 0 && canEnd ? footer : null;
			boolean past = Math.abs(dy) > threshold;
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				header.show(pulled == header ? (past ? header.release : header.pull) : null);
				footer.show(pulled == footer ? (past ? footer.release : footer.pull) : null);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				header.show(null);
				footer.show(null);
				if (pulled != null && past && ev.getActionMasked() == MotionEvent.ACTION_UP)
					refresh(pulled == header);
				break;
			}
		}
		// Every event still reaches the children and the layout never moves here; the library
		// intercepts the drag and scrolls the header into view.
		return super.dispatchTouchEvent(ev);
	}

	private void refresh(boolean start) {
		refreshing = true;
		Labels l = start ? header : footer;
		l.show(l.refreshing);
		if (listener != null)
			listener.onRefresh(this);
		else if (listener2 != null && start)
			listener2.onPullDownToRefresh(this);
		else if (listener2 != null)
			listener2.onPullUpToRefresh(this);
	}

	private static class Labels {
		final TextView view;
		CharSequence pull, release = "松开刷新", refreshing = "加载中...";

		Labels(Context context, CharSequence pull) {
			this.pull = pull;
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
			view.setVisibility(GONE);
		}

		void show(CharSequence label) {
			view.setText(label);
			view.setVisibility(label == null ? GONE : VISIBLE);
		}
	}
}
