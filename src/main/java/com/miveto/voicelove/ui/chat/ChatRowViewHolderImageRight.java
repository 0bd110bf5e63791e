/*
 * Binds an outgoing picture message and reflects its upload state. After the right-side binding
 * has set the failure badge, the thumbnail value picks one of three displays. An empty value means
 * the upload is still running, and the literal "-1" shows a broken-picture drawable. Any other
 * value is loaded from the server, and a tap on it opens the full-size image in the gallery.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.activity.TouchGalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ChatRowViewHolderImageRight extends ChatRowViewHolderRight {

	public ChatRowViewHolderImageRight(View convertView) {
		super(convertView);
	}

	protected void assign(final Context mCtx,
			final ChatRow item, String ossUserAvatarUrl,
			String userAvatar, final String chatImageUrl,
			DisplayImageOptions dio) {
		super.assign(mCtx, item, ossUserAvatarUrl, userAvatar);

		// An empty or null thumbnail keeps the spinner up and the picture hidden; click listeners
		// are attached only in the loading branch, not here or in the "-1" case.
		if (TextUtils.isEmpty(chatContent.getThumbnailImage())) {
			pb_photo_upload.setVisibility(View.VISIBLE);
			img_picture.setVisibility(View.GONE);
		} else if (chatContent.getThumbnailImage().equals("-1")) {
			img_picture.setImageResource(R.drawable.bad_picture);
			pb_photo_upload.setVisibility(View.GONE);
			img_picture.setVisibility(View.VISIBLE);
		} else {
			// The spinner gives way to the picture only in onLoadingComplete; the started, failed
			// and cancelled callbacks change nothing, so after a failed load both views keep the
			// visibility set before the load.
			ImageLoader
					.getInstance()
					.displayImage(chatImageUrl + chatContent.getThumbnailImage(), img_picture, dio,
							new ImageLoadingListener() {
		
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}
		
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									
								}
		
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									pb_photo_upload.setVisibility(View.GONE);
									img_picture.setVisibility(View.VISIBLE);
								}
		
								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									
								}
							});

			img_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as the incoming picture row: with no original name there is no
					// gallery, otherwise a single-URL list is passed.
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
}
