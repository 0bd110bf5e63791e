/*
 * Binds a template message row, which has its own layout and no avatar. The time label is set as
 * in the other rows and the content is parsed into chatContent. Only when its type equals 5 are
 * the title, the text and an optional cover filled from the parsed template.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatRowViewHolderTemplate {
	
	protected TextView tv_time;
	private LinearLayout layout_template;
	private TextView tv_title;
	private ImageView img_cover;
	private TextView tv_text;
	/**
	 * Replaced on each bind with a fresh parse of the row content.
	 */
	protected ChatContent chatContent;

	public ChatRowViewHolderTemplate(View convertView) {
		this.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		this.layout_template = (LinearLayout) convertView
				.findViewById(R.id.layout_template);
		this.tv_title = (TextView) convertView
				.findViewById(R.id.tv_title);
		this.img_cover = (ImageView) convertView
				.findViewById(R.id.img_cover);
		this.tv_text = (TextView) convertView
				.findViewById(R.id.tv_text);
	}

	protected void assign(final Context mCtx,
			final ChatRow item,
			String oss200x200Url, String userAvatar) {

		// show time
		if (item.getIsShowTime()) {
			tv_time.setText(CommonUtil.getChatTime(mCtx, item.getTime()));
			tv_time.setVisibility(View.VISIBLE);
		} else {
			tv_time.setVisibility(View.GONE);
		}
		
		// For any type other than 5 the title, text and cover views are left untouched and keep
		// what a previous bind put there.
		chatContent = new ChatContent(item.getContent());
		
		// template message
		if (chatContent.getType() == 5) {
			MsgTemplate msgTemplate = chatContent.getMsgTemplate();
			tv_title.setText(msgTemplate.getTitle());
			tv_text.setText(msgTemplate.getText());
			
			if (!TextUtils.isEmpty(msgTemplate.getCover())) {
				// The cover address is the base URL and cover name joined directly; with no cover
				// the image view is hidden rather than cleared.
				ImageLoader.getInstance().displayImage(oss200x200Url + msgTemplate.getCover(), img_cover);
				img_cover.setVisibility(View.VISIBLE);
			} else
				img_cover.setVisibility(View.GONE);
			
			layout_template.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		}
	}
}
