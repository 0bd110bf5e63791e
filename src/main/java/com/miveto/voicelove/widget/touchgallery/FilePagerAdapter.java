/*
 * Fills each gallery page by decoding the file at its path into a full-size bitmap on the calling
 * thread. A path that fails to decode gives null and leaves the page blank.
 */
package com.miveto.voicelove.widget.touchgallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.List;

/**
 * 看本地图片文件
 */
public class FilePagerAdapter extends BasePagerAdapter {

	public FilePagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	protected void show(ImageView view, String path) {
		view.setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
