/*
 * Plain mutable holder for one entry in the recent-conversation list, plus a one-line summary
 * built from the entry's last message.
 */
package com.miveto.voicelove.ui.chat;

/**
 * 最近会话（chat_user 表的一行）；content 为最后一条消息的 ChatContent JSON，时间为秒
 */
public class ChatUserlogRow {

	private int uid;
	/**
	 * Number of unread messages in this conversation.
	 */
	private int unread;
	private String name;
	private String avatar;
	private String content;
	private long stickTime;
	private long time;

	public int getUid() { return uid; }
	public void setUid(int uid) { this.uid = uid; }
	public int getUnread() { return unread; }
	public void setUnread(int unread) { this.unread = unread; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getStickTime() { return stickTime; }
	public void setStickTime(long stickTime) { this.stickTime = stickTime; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }

	/** 最后一条消息的摘要：文本，或 [图片]、[语音]、模板标题 */
	public String getContentText() {
		// The content is parsed again on every call. Null or bad JSON gives type 0, which falls to
		// the default branch and returns "".
		ChatContent c = new ChatContent(content);
		// The summary depends only on the type. For example, type 3 gives "[语音]" even when a text
		// key is present.
		switch (c.getType()) {
		case 2:
			return "[图片]";
		case 3:
			return "[语音]";
		case 5:
			return c.getMsgTemplate().getTitle();
		default:
			return c.getText();
		}
	}
}
