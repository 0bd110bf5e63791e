/*
 * Adds the outgoing-message views to the shared row holder: a failure badge bound here, plus a
 * picture frame and an upload spinner that subclasses drive.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miveto.voicelove.R;

public class ChatRowViewHolderRight extends ChatRowViewHolderBase {

	protected LinearLayout layout_state;
	protected TextView tv_state;
	// view for my
	protected FrameLayout flayout_my_picture;
	/**
	 * Shown and hidden by the picture subclass according to the thumbnail state.
	 */
	protected ProgressBar pb_photo_upload;

	public ChatRowViewHolderRight(View convertView) {
		super(convertView);
		this.layout_state = (LinearLayout) convertView
				.findViewById(R.id.layout_state);
		this.tv_state = (TextView) convertView
				.findViewById(R.id.tv_state);
		this.flayout_my_picture = (FrameLayout) convertView
				.findViewById(R.id.flayout_my_picture);
		this.pb_photo_upload = (ProgressBar) convertView
				.findViewById(R.id.pb_photo_upload);
	}
	
	@Override
	protected void assign(final Context mCtx,
			final ChatRow item, String ossUserAvatarUrl,
			String userAvatar) {
		// The base binding goes first; the badge shows only when the state equals the fail
		// constant and is hidden otherwise, so a recycled row never keeps a stale badge.
		super.assign(mCtx, item, ossUserAvatarUrl, userAvatar);
		// failed. show layout_state.
		int state = item.getState();
		if (state == MessageConsts.MESSAGE_STATE_FAIL) {
			layout_state.setBackgroundResource(R.drawable.chatstatefail);
			tv_state.setText(R.string.failed);
			layout_state.setVisibility(View.VISIBLE);
		} else {
			layout_state.setVisibility(View.GONE);
		}
	}
}
