/*
 * Binds an incoming picture message. The shared base binding runs first, then the thumbnail is
 * loaded into the picture view, and a tap opens the full-size image in the gallery screen.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.miveto.voicelove.ui.activity.TouchGalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChatRowViewHolderImageLeft extends ChatRowViewHolderLeft {

	public ChatRowViewHolderImageLeft(View convertView) {
		super(convertView);
	}

	protected void assign(final Context mCtx,
			final ChatRow item, String ossUserAvatarUrl,
			String userAvatar, final String chatImageUrl,
			DisplayImageOptions dio) {
		super.assign(mCtx, item, ossUserAvatarUrl, userAvatar);

		// Depends on chatContent having been set by super.assign just above.
		ImageLoader.getInstance().displayImage(
				chatImageUrl + chatContent.getThumbnailImage(), img_picture,
				dio);

		img_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an original image name the tap does nothing; otherwise the gallery gets
				// a one-item list holding base URL plus original name, marked as a URL list.
				if (!TextUtils.isEmpty(chatContent.getOriginalImage())) {
					ArrayList<String> itemList = new ArrayList<String>();
					itemList.add(chatImageUrl + chatContent.getOriginalImage());
					
					Intent intent = new Intent(mCtx, TouchGalleryActivity.class);
					intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
					intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST, itemList);
					mCtx.startActivity(intent);
				}
			}
		});
	}
}
