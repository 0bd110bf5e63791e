/*
 * Holds the views shared by text and picture chat rows and binds a ChatRow to them. The
 * constructor looks the views up once per row layout. Then assign sets the time label, parses the
 * row content into chatContent, shows or hides the text, loads the avatar and wires an avatar tap
 * to the sender's profile. Subclasses call assign first and only then read chatContent, so that
 * order matters.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.widget.MyTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatRowViewHolderBase {
	protected TextView tv_time;
	protected RelativeLayout layout_chat;
	protected ImageView img_avatar;
	protected MyTextView tv_content;
	protected ImageView img_picture;
	/**
	 * Set anew on every assign call and null until the first one.
	 */
	protected ChatContent chatContent;

	public ChatRowViewHolderBase(View convertView) {
		// 初始化组件

		this.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		this.layout_chat = (RelativeLayout) convertView
				.findViewById(R.id.layout_chat);
		this.img_avatar = (ImageView) convertView
				.findViewById(R.id.img_avatar);
		this.tv_content = (MyTextView) convertView
				.findViewById(R.id.tv_content);
		this.img_picture = (ImageView) convertView
				.findViewById(R.id.img_picture);
	}

	/**
	 * Binds one row; the avatar address is the base URL and the avatar name joined with no
	 * separator.
	 */
	protected void assign(final Context mCtx,
			final ChatRow item, String ossUserAvatarUrl,
			String userAvatar) {

		// show time
		if (item.getIsShowTime()) {
			tv_time.setText(CommonUtil.getChatTime(mCtx, item.getTime()));
			tv_time.setVisibility(View.VISIBLE);
		} else {
			tv_time.setVisibility(View.GONE);
		}
		
		chatContent = new ChatContent(item.getContent());

		// text message
		if (!TextUtils.isEmpty(chatContent.getText())) {
			tv_content.setText(chatContent.getText());
			tv_content.setVisibility(View.VISIBLE);
		} else
			tv_content.setVisibility(View.GONE);
		
		// show avatar
		ImageLoader.getInstance().displayImage(ossUserAvatarUrl + userAvatar,
				img_avatar, CommonUtil.avatarDisplayImageOptions());
		
		// Each bind installs a new listener in place of the old one, so a recycled row opens the
		// current sender's profile.
		img_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCtx.startActivity(ProfileActivity.createIntent(mCtx, 
						item.getSendId()));
			}
		});
	}
}
