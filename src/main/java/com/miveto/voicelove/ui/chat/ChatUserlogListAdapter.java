/*
 * Shows the chat conversation list, binding each row to a recycled item view with avatar, name,
 * content text, formatted time, an unread badge and a divider. The image base URL is read once in
 * the constructor and prefixed to each row's avatar path. Each view keeps a ViewHolder on its tag,
 * so lookups and badge setup run only when a view is first inflated. A divider is drawn below the
 * last stuck conversation, and tapping an avatar opens that user's profile.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.util.ArrayAdapter;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.BadgeView;
import com.miveto.voicelove.widget.MyTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChatUserlogListAdapter extends ArrayAdapter<ChatUserlogRow>{

	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private DisplayImageOptions options = CommonUtil.avatarDisplayImageOptions();
	
	/**
	 * Base URL read once at construction, so rows keep using that value even if the stored setting
	 * changes later.
	 */
	private String imageUrl = "";
	

	@SuppressWarnings("deprecation")
	public ChatUserlogListAdapter(Context ctx, List<ChatUserlogRow> list) {
		super(ctx, list);
		imageUrl = SharedPreferencesUtil.getInstance(ctx).getImageUrl();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//当前用户信息
		final ChatUserlogRow item = this.getItem(position);
		
		ViewHolder holder;
		// A fresh view is inflated and set up only when the list has none to recycle; otherwise
		// the holder cached on the tag is reused.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.chat_userlog_item, parent, false);
			holder = new ViewHolder();
			holder.img_avator = (ImageView)convertView.findViewById(R.id.img_avator);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_content = (MyTextView)convertView.findViewById(R.id.tv_content);
			holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.layout_main = (LinearLayout) convertView.findViewById(R.id.layout_main);
			holder.view_black = convertView.findViewById(R.id.view_black);
			//未读
			holder.badger = new BadgeView(mCtx, holder.layout_main);
			holder.badger.setBadgePosition(4);
			holder.badger.setBadgeBackgroundColor(Color.parseColor("#ffff3600"));
			holder.badger.setTextSize(12);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		imageLoader.displayImage(imageUrl + item.getAvatar(), holder.img_avator, options);
		holder.tv_name.setText(item.getName());
		holder.tv_content.setText(item.getContentText());
		holder.tv_time.setText(CommonUtil.getChatLogTime(mCtx, item.getTime()));
		// Any count of one or more shows the number; zero or a negative count hides the badge,
		// which matters because recycled views may still show an earlier row's badge.
		if(item.getUnread() >= 1){
			holder.badger.setText(item.getUnread()+"");
			holder.badger.show();
		}else{
			holder.badger.hide();
		}
		//黑色分割线
		holder.view_black.setVisibility(View.GONE);
		// The divider marks the boundary between stuck and ordinary rows: with stick times 200,
		// 150, 0 it appears only under the row at index 1. The last row never gets one, which also
		// keeps getItem(position + 1) in range.
		if(item.getStickTime() > 100 && position < getCount() - 1 &&
				getItem(position + 1).getStickTime() < 100){
			holder.view_black.setVisibility(View.VISIBLE);
		}
		
		// The listener is set on every bind so it captures this row's item and not the one a
		// recycled view last held.
		holder.img_avator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCtx.startActivity(ProfileActivity.createIntent(mCtx, item.getUid()));
			}
		});
		
		
		
		return convertView;
	}
	
	/**
	 * @描述 ViewHolder
	 */
	private class ViewHolder{
		private ImageView img_avator;
		private TextView tv_name;
		private MyTextView tv_content;
		private TextView tv_time;
		private LinearLayout layout_main;
		private BadgeView badger;
		private View view_black;
	}

}
