/*
 * Fills each gallery page by handing its URL and ImageView to Universal Image Loader's shared
 * instance, which loads the image asynchronously and needs init before it is used.
 */
package com.miveto.voicelove.widget.touchgallery;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 看网络图片
 */
public class UrlPagerAdapter extends BasePagerAdapter {

	public UrlPagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	protected void show(ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view);
	}
}
