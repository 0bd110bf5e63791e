/*
 * Binds one voice message row: the optional time header, the duration label, the playback
 * animation, a bubble width scaled by duration, the avatar and two click handlers. The constructor
 * looks up the views once per inflated row, and assign runs each time the row is shown. Because a
 * view may be recycled from another message, assign sets each of these views on every branch so
 * nothing from an earlier message stays visible.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.util.AudioPlayWorker;
import com.miveto.voicelove.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatRowViewHolderAudioBase {

	protected TextView tv_time;
	protected RelativeLayout layout_chat;// 会话内容
	protected LinearLayout layout_content;// 公共内容
	protected ImageView img_avatar;// 头像
	protected RelativeLayout layout_audio; //语音背景层
	protected TextView tv_duration; //语音时长
	protected ImageView img_audio_play; //语音播放标志
	/**
	 * The content click listener reads this field when it is tapped, so a tap plays the voice of
	 * the message most recently bound to this holder.
	 */
	protected ChatContent chatContent;

	public ChatRowViewHolderAudioBase(View convertView) {
		tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		layout_chat = (RelativeLayout) convertView.findViewById(R.id.layout_chat);
		layout_content = (LinearLayout) convertView.findViewById(R.id.layout_content);
		img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
		layout_audio = (RelativeLayout) convertView.findViewById(R.id.layout_audio);
		tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
		img_audio_play = (ImageView) convertView.findViewById(R.id.img_audio_play);
	}

	protected void assign(final Context mCtx, final ChatRow item,
						  String imageUrl, String avatar, final AudioPlayWorker audioPlayWorker, int widthPixel) {
		// 是否显示时间
		if (item.getIsShowTime()) {
			tv_time.setText(CommonUtil.getChatTime(mCtx, item.getTime()));
			tv_time.setVisibility(View.VISIBLE);
		} else {
			tv_time.setVisibility(View.GONE);
		}

		chatContent = new ChatContent(item.getContent());

		if (chatContent.getVoiceTime() > 0) {
			tv_duration.setText(chatContent.getVoiceTime() + "″");
		} else {
			tv_duration.setText("");
		}

		//根据状态找到图片并执行相应动作
		AnimationDrawable backgroundAnimation = (AnimationDrawable)(img_audio_play.getDrawable());
		// Only the row whose voice the worker is currently playing animates; every other row is
		// stopped and reset to its first frame, so a recycled view does not keep animating.
		if (audioPlayWorker.getCurrentVoice() != null &&
				chatContent.getVoice().equals(audioPlayWorker.getCurrentVoice())){
			backgroundAnimation.start();
		} else {
			backgroundAnimation.stop();
			backgroundAnimation.selectDrawable(0);
		}

		//根据语音时长动态适配宽度
		ViewGroup.LayoutParams lp = layout_audio.getLayoutParams();
		// The bubble grows linearly from 15% of the screen width at 0 seconds to 60% at 60
		// seconds: with 1080 pixels, min is 162 and max 648, so a 30-second voice gets 162 + 486 /
		// 60 × 30 = 405 pixels.
		int minWith = (int) (widthPixel * 0.15F);
		int maxWith = (int) (widthPixel * 0.6F);
		lp.width = (int) (minWith + (maxWith - minWith) / 60F * chatContent.getVoiceTime());

		// 加载头像
		ImageLoader.getInstance().displayImage(imageUrl + avatar, img_avatar,
				CommonUtil.avatarDisplayImageOptions());

		// Opens the sender's profile, which for the local user's own messages is their own
		// profile.
		img_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* 跳转 */
				mCtx.startActivity(ProfileActivity.createIntent(mCtx, item.getSendId()));
			}
		});

		layout_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands this row's voice to the shared worker, which owns playback and the
				// current-voice value the animation check reads.
				audioPlayWorker.playControl(chatContent.getVoice());
			}
		});
	}
}
