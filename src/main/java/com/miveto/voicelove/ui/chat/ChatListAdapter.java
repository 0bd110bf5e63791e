/*
 * Feeds a chat conversation list, turning each ChatRow into a row view chosen by two things: the
 * message's content kind, parsed from its content string by ChatContent, and whether the logged-in
 * user sent it. getView pairs each kind and side with a layout and a view holder, and stores the
 * holder as a view tag under its own key so a recycled view is reused only when it already carries
 * that holder. Own messages show the locally saved avatar and received ones show the peer's; voice
 * rows share one AudioPlayWorker, which gets a reference to this adapter at construction. addItem,
 * deleteItem and updateItem change the backing list and then refresh the list.
 */
package com.miveto.voicelove.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.util.ArrayAdapter;
import com.miveto.voicelove.util.AudioPlayWorker;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ChatListAdapter extends ArrayAdapter<ChatRow> {

    /**
     * Compared with each row's sender id to pick the side in getItemViewType.
     */
    private int myUid; // 当前登录用户
    private int recvId;
    private String myAvatar;// 当前登录用户头像
    private String recvAvatar;// 对方头像
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Base address that holders put in front of an avatar file name, as in imageUrl + avatar.
     */
    private String imageUrl;
    /**
     * Base address passed only to the image-message holders.
     */
    private String chatImageUrl;
    /**
     * Image-loader settings for image messages: a placeholder for empty or failed addresses,
     * memory and disk caching, and RGB_565 bitmaps.
     */
    private DisplayImageOptions options;
    private AudioPlayWorker playWorker;
    /**
     * Full display width in pixels, which voice holders use to size the voice bubble.
     */
    private int widthPixels;


    public ChatListAdapter(Context context, ArrayList<ChatRow> chatList , int myUid, int recvId, String recvAvatar, AudioPlayWorker playWorker) {
        super(context, chatList);
        this.myUid = myUid;
        this.recvId = recvId;
        this.recvAvatar = recvAvatar;

        // 读取本地保存的头像信息
        myAvatar = UserInfoKeeper.readAvatar(mCtx);

        // 图片路径设置,获取存储在SharedPreferences中的
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
        // Both addresses are read once here, so later changes to the stored values reach only
        // adapters created afterwards.
        imageUrl = sharedPreferencesUtil.getImageUrl();
        chatImageUrl = sharedPreferencesUtil.getChatImageUrl();

        // DisplayImageOptions定义
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.bad_picture)
                .showImageOnFail(R.drawable.bad_picture).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        this.playWorker = playWorker;
        // Hands the worker this adapter before any row is drawn.
        this.playWorker.setAdapter(this);
        WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Measures the whole display, not the list view's own width.
        widthPixels = outMetrics.widthPixels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRow chatRow = getItem(position);
        int type = getItemViewType(position);
        // The content string is parsed again on each call, so what is shown always follows the
        // row's current content.
        ChatContent chatContent = new ChatContent(chatRow.getContent());
        // The outer switch picks the content kind and each inner switch picks the side, 0 for
        // received and 1 for sent.
        switch (chatContent.getType()) {
            case 1: // 文本
                switch (type) {
                    case 0:
                        // The list recycles views by side only, since there are two view types, so
                        // a convertView for the same side may come from another content kind; only
                        // a view already holding this kind's tag is reused, and any other view is
                        // replaced by a fresh inflate.
                        if (convertView != null
                                && convertView.getTag(R.id.key_chat_text_left) != null) {
                            ChatRowViewHolderLeft viewHolder = (ChatRowViewHolderLeft) convertView
                                    .getTag(R.id.key_chat_text_left);
                            viewHolder.assign(mCtx, chatRow, imageUrl, recvAvatar);
                        } else {
                            // Inflated against parent for its layout parameters but not attached,
                            // as the list attaches the returned view itself.
                            convertView = mInflater.inflate(
                                    R.layout.chat_row_item_left, parent,
                                    false);
                            ChatRowViewHolderLeft vh = new ChatRowViewHolderLeft(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, recvAvatar);
                            // Tagging under this key lets the check above find the holder when
                            // this view is recycled.
                            convertView.setTag(R.id.key_chat_text_left, vh);
                        }
                        break;
                    case 1:
                        if (convertView != null
                                && convertView.getTag(R.id.key_chat_text_right) != null) {
                            ChatRowViewHolderRight viewHolder = (ChatRowViewHolderRight) convertView
                                    .getTag(R.id.key_chat_text_right);
                            // Sent rows show the local user's avatar, received rows the peer's.
                            viewHolder.assign(mCtx, chatRow, imageUrl, myAvatar);
                        } else {
                            convertView = mInflater.inflate(
                                    R.layout.chat_row_item_right, parent,
                                    false);
                            ChatRowViewHolderRight vh = new ChatRowViewHolderRight(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, myAvatar);
                            convertView.setTag(R.id.key_chat_text_right, vh);
                        }
                        break;
                }
                break;
            case 2: // 图片
                switch (type) {
                    case 0:
                        if (convertView != null && convertView.getTag(R.id.key_chat_image_left) != null) {
                            ChatRowViewHolderImageLeft viewHolder = (ChatRowViewHolderImageLeft) convertView
                                    .getTag(R.id.key_chat_image_left);
                            viewHolder.assign(mCtx, chatRow, imageUrl,
                                    recvAvatar, chatImageUrl, options);
                        } else {
                            // Image rows reuse the text layout but bind their own holder, tagged
                            // under the image key.
                            convertView = mInflater.inflate(R.layout.chat_row_item_left, parent,
                                    false);
                            ChatRowViewHolderImageLeft vh = new ChatRowViewHolderImageLeft(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, recvAvatar,
                                    chatImageUrl, options);
                            convertView.setTag(R.id.key_chat_image_left, vh);
                        }
                        break;
                    case 1:
                        if (convertView != null && convertView.getTag(R.id.key_chat_image_right) != null) {
                            ChatRowViewHolderImageRight viewHolder = (ChatRowViewHolderImageRight) convertView
                                    .getTag(R.id.key_chat_image_right);
                            viewHolder.assign(mCtx, chatRow, imageUrl, myAvatar, chatImageUrl,
                                    options);
                        } else {
                            convertView = mInflater.inflate(R.layout.chat_row_item_right, parent,
                                    false);
                            ChatRowViewHolderImageRight vh = new ChatRowViewHolderImageRight(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, myAvatar, chatImageUrl,
                                    options);
                            convertView.setTag(R.id.key_chat_image_right, vh);
                        }
                        break;
                }
                break;
            case 3: // 语音
                switch (type) {
                    case 0:
                        if (convertView != null && convertView.getTag(R.id.key_chat_voice_left) != null) {
                            ChatRowViewHolderAudioLeft viewHolder = (ChatRowViewHolderAudioLeft) convertView
                                    .getTag(R.id.key_chat_voice_left);
                            viewHolder.assign(mCtx, chatRow, imageUrl,
                                    recvAvatar, playWorker, widthPixels);
                        } else {
                            // Voice rows get the screen width and the shared worker for bubble
                            // sizing and playback.
                            convertView = mInflater.inflate(R.layout.chat_row_item_audio_left, parent, false);
                            ChatRowViewHolderAudioLeft vh = new ChatRowViewHolderAudioLeft(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, recvAvatar,
                                    playWorker, widthPixels);
                            convertView.setTag(R.id.key_chat_voice_left, vh);
                        }
                        break;
                    case 1:
                        if (convertView != null && convertView.getTag(R.id.key_chat_voice_right) != null) {
                            ChatRowViewHolderAudioRight viewHolder = (ChatRowViewHolderAudioRight) convertView
                                    .getTag(R.id.key_chat_voice_right);
                            viewHolder.assign(mCtx, chatRow, imageUrl, myAvatar,
                                    playWorker, widthPixels);
                        } else {
                            convertView = mInflater.inflate(R.layout.chat_row_item_audio_right, parent, false);
                            ChatRowViewHolderAudioRight vh = new ChatRowViewHolderAudioRight(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, myAvatar, playWorker,
                                    widthPixels);
                            convertView.setTag(R.id.key_chat_voice_right, vh);
                        }
                        break;
                }
                break;
            // Template rows ignore the side: one layout and always the peer's avatar.
            case 5: // 模板
                if (convertView != null
                        && convertView.getTag(R.id.key_chat_template) != null) {
                    ChatRowViewHolderTemplate viewHolder = (ChatRowViewHolderTemplate) convertView
                            .getTag(R.id.key_chat_template);
                    viewHolder.assign(mCtx, chatRow, imageUrl, recvAvatar);
                } else {
                    convertView = mInflater.inflate(
                            R.layout.chat_row_item_template, parent, false);
                    ChatRowViewHolderTemplate vh = new ChatRowViewHolderTemplate(
                            convertView);
                    vh.assign(mCtx, chatRow, imageUrl, recvAvatar);
                    convertView.setTag(R.id.key_chat_template, vh);
                }
                break;
            // Any other content kind is shown as a text message with an upgrade notice added.
            default:
                String content = chatContent.getText();
                // The notice is written into the row's content, which stays in the list, so the
                // contains check keeps it from being appended again each time the row is redrawn;
                // empty text gets the notice as well.
                if (TextUtils.isEmpty(content) || !content.contains("[版本太低")) {
                    chatContent.setText(content + " [版本太低，升级后可查看完整消息]");
                    // Only the in-memory row changes; nothing here writes it back to the database.
                    chatRow.setContent(chatContent.createContentString());
                }
                switch (type) {
                    case 0:
                        if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                            ChatRowViewHolderLeft viewHolder = (ChatRowViewHolderLeft) convertView
                                    .getTag(R.id.key_chat_text_left);
                            viewHolder.assign(mCtx, chatRow, imageUrl, recvAvatar);
                        } else {
                            convertView = mInflater.inflate(R.layout.chat_row_item_left, parent,
                                    false);
                            ChatRowViewHolderLeft vh = new ChatRowViewHolderLeft(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, recvAvatar);
                            convertView.setTag(R.id.key_chat_text_left, vh);
                        }
                        break;
                    case 1:
                        if (convertView != null && convertView.getTag(R.id.key_chat_text_right) != null) {
                            ChatRowViewHolderRight viewHolder = (ChatRowViewHolderRight) convertView
                                    .getTag(R.id.key_chat_text_right);
                            viewHolder.assign(mCtx, chatRow, imageUrl, myAvatar);
                        } else {
                            convertView = mInflater.inflate(R.layout.chat_row_item_right, parent,
                                    false);
                            ChatRowViewHolderRight vh = new ChatRowViewHolderRight(
                                    convertView);
                            vh.assign(mCtx, chatRow, imageUrl, myAvatar);
                            convertView.setTag(R.id.key_chat_text_right, vh);
                        }
                        break;
                }
                break;
        }
        // Every path assigns convertView, because getItemViewType only returns 0 or 1 and the
        // default branch catches any unknown kind.
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means the local user sent the message and it is drawn on the right; 0 means it was
        // received and drawn on the left.
        return getItem(position).getSendId() == myUid ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, as the list keeps a separate pool of
        // recycled views for each type.
        return 2;
    }

    public void addItem(ChatRow chatRow) {
        super.add(chatRow);
        notifyDataSetChanged();
    }

    public void deleteItem(ChatRow chatRow) {
        // Only the first row with a matching log id is removed; the break is needed because
        // continuing the for-each loop after remove would throw ConcurrentModificationException.
        for (ChatRow row : mObjects) {
            if (row.getLogId() == chatRow.getLogId()) {
                mObjects.remove(row);
                break;
            }
        }
        // The list is refreshed even when no row matched.
        notifyDataSetChanged();
    }

    /**
     * Changes the state of the first row whose log id matches, so its holder draws the new state
     * on the next refresh; nothing happens for an unknown id except the refresh.
     */
    public void updateItem(int logId, int state) {
        for (int i = 0; i < mObjects.size(); i++) {
            ChatRow chatRow = mObjects.get(i);
            if (logId == chatRow.getLogId()) {
                chatRow.setState(state);
                mObjects.set(i, chatRow);
                break;
            }
        }
        notifyDataSetChanged();
    }
}
