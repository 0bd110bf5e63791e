/*
 * Left-side text row holder; binding comes unchanged from the shared base.
 */
package com.miveto.voicelove.ui.chat;

import android.view.View;

public class ChatRowViewHolderLeft extends ChatRowViewHolderBase {
	
	public ChatRowViewHolderLeft(View convertView) {
		super(convertView);
	}
}
