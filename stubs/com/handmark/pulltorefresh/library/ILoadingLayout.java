// Stand-in for Android-PullToRefresh's ILoadingLayout: the labels of a pull header/footer.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setPullLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);

	void setReleaseLabel(CharSequence label);
}
