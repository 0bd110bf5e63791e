/*
 * Full-screen pager that shows images from a string list passed in the intent, read as remote URLs
 * for TYPE_URL and as local file paths for any other type value. The adapter's item-change
 * callback keeps currentIndex in step with the visible page. The save button uses currentIndex to
 * load that image as a Bitmap and store it in the gallery. Tapping an image closes the activity.
 */
package com.miveto.voicelove.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.widget.touchgallery.BasePagerAdapter;
import com.miveto.voicelove.widget.touchgallery.FilePagerAdapter;
import com.miveto.voicelove.widget.touchgallery.GalleryViewPager;
import com.miveto.voicelove.widget.touchgallery.UrlPagerAdapter;

import java.util.ArrayList;

public class TouchGalleryActivity extends BaseActivity {

	/**
	 * Intent extra keys. Both must be present, or the activity shows an error toast and finishes.
	 */
	public static final String KEY_ITEMLIST = "key_itemList";
	public static final String KEY_TYPE = "key_type";

	public static final int TYPE_FILE = 1;// 本地文件路径
	public static final int TYPE_URL = 2;// 远程图片地址

	private GalleryViewPager mViewPager;
	private ArrayList<String> items;
	private int type;
	private int currentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch_gallery);

		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps up to 3 pages on each side of the current one alive while swiping.
		mViewPager.setOffscreenPageLimit(3);

		if (getIntent() != null && getIntent().hasExtra(KEY_TYPE) && getIntent().hasExtra(KEY_ITEMLIST)) {
			// An intent without a valid int type gets -1, which uses the file-path adapter.
			type = getIntent().getIntExtra(KEY_TYPE, -1);
			items = getIntent().getStringArrayListExtra(KEY_ITEMLIST);
			if (type == TYPE_URL) {
				UrlPagerAdapter adapter = new UrlPagerAdapter(this, items);
				adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

					@Override
					public void onItemChange(int currentPosition) {
						currentIndex = currentPosition;
					}
				});
				mViewPager.setAdapter(adapter);
			} else {
				FilePagerAdapter adapter = new FilePagerAdapter(this, items);
				adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

					@Override
					public void onItemChange(int currentPosition) {
						currentIndex = currentPosition;
					}
				});
				mViewPager.setAdapter(adapter);
			}
			bindEvent();
		} else {
			Toast.makeText(context, "出错了", Toast.LENGTH_LONG).show();
			// Finishes here because items and type were never set, and bindEvent is not reached.
			finish();
		}
	}

	private void bindEvent() {
		mViewPager.setOnItemClickListener(new GalleryViewPager.OnItemClickListener() {

			@Override
			public void onItemClicked(View view, int position) {
				TouchGalleryActivity.this.finish();
			}
		});
		findViewById(R.id.btn_save_pic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bitmap = null;
				// currentIndex starts at 0, so saving before any page change stores the first
				// item.
				if(type == TYPE_URL)
					bitmap = CommonUtil.getBitmap(items.get(currentIndex));
				else
					bitmap = BitmapFactory.decodeFile(items.get(currentIndex));
				// A null bitmap, from a failed download or an unreadable file, only shows a retry
				// toast.
				if(bitmap!=null){
					CommonUtil.saveImageToGallery(context, bitmap);
					Toast.makeText(context, "图片已经保存至相册 goodnight_save", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, "保存错误，请重试", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
