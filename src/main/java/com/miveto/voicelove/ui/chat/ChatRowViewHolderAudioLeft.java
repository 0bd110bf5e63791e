/*
 * Left-side audio chat row holder that adds nothing to its audio base.
 */
package com.miveto.voicelove.ui.chat;

import android.view.View;

public class ChatRowViewHolderAudioLeft extends ChatRowViewHolderAudioBase {
    public ChatRowViewHolderAudioLeft(View convertView) {
        super(convertView);
    }
}
