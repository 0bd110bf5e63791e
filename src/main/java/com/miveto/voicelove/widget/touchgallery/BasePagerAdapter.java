/*
 * A pager adapter over a list of strings. Each page is a new ImageView that the subclass fills in
 * show(), and the list size is the page count. ViewPager calls setPrimaryItem over and over, so
 * the adapter remembers the last position and tells the listener about each page change once.
 */
package com.miveto.voicelove.widget.touchgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 看图的 PagerAdapter：每项一个 ImageView，当前页变化时回调 OnItemChangeListener
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	private final Context mContext;
	private final List<String> mResources;
	/**
	 * -1 matches no page, so the first setPrimaryItem call always reports the page that is shown,
	 * including page 0.
	 */
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	/** 把一项（地址或路径）显示到 view 上 */
	protected abstract void show(ImageView view, String item);

	@Override
	public int getCount() {
		return mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so a simple identity check
		// is enough here.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(mContext);
		show(view, mResources.get(position));
		// The view has to be attached before it is returned, and destroyItem later removes that
		// same object.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The position is recorded even when no listener is set, so a listener added later hears
		// only the changes after that point.
		if (position != mCurrentPosition) {
			mCurrentPosition = position;
			if (mOnItemChangeListener != null)
				mOnItemChangeListener.onItemChange(position);
		}
	}
}
