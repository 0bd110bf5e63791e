/*
 * Binds an audio chat row on the right side. After the audio base has bound the row, it shows a
 * failure badge when the message state equals the fail constant. It also shows a loading spinner
 * until the parsed content carries a voice value.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.util.AudioPlayWorker;

public class ChatRowViewHolderAudioRight extends ChatRowViewHolderAudioBase {
	
	protected LinearLayout layout_state;
	protected TextView tv_state;
	// view for my
	protected ProgressBar process_loading;

	public ChatRowViewHolderAudioRight(View convertView) {
		super(convertView);
		this.layout_state = (LinearLayout) convertView
				.findViewById(R.id.layout_state);
		this.tv_state = (TextView) convertView
				.findViewById(R.id.tv_state);
		this.process_loading = (ProgressBar) convertView
				.findViewById(R.id.process_loading);
	}
	
	@Override
	protected void assign(final Context mCtx,
			final ChatRow item, String ossUserAvatarUrl,
			String userAvatar, AudioPlayWorker audioPlayWorker,
			final int widthPixel) {
		// Base binding runs first, so chatContent below reflects whatever that call left in it.
		super.assign(mCtx, item, ossUserAvatarUrl, userAvatar, audioPlayWorker,
				widthPixel);
		
		// failed. show layout_state.
		int state = item.getState();
		if (state == MessageConsts.MESSAGE_STATE_FAIL) {
			layout_state.setBackgroundResource(R.drawable.chatstatefail);
			tv_state.setText(R.string.failed);
			layout_state.setVisibility(View.VISIBLE);
		} else {
			layout_state.setVisibility(View.GONE);
		}

		// An empty or null voice value keeps the spinner visible; any non-empty value hides it.
		if (!TextUtils.isEmpty(chatContent.getVoice())) {
			process_loading.setVisibility(View.GONE);
		} else {
			process_loading.setVisibility(View.VISIBLE);
		}
	}
}
