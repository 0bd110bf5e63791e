/*
 * Plain mutable holder for one chat message as it moves between the database, IMClient and the
 * chat screens.
 */
package com.miveto.voicelove.ui.chat;

/**
 * 一条聊天消息（message 表的一行）；content 为 ChatContent 的 JSON，time 为秒
 */
public class ChatRow {

	/**
	 * Local row id. IMClient sends it as msg_id, and the msg_id in the SEND reply finds this row
	 * again.
	 */
	private int logId;
	private int sendId;
	private int recvId;
	/**
	 * One of the MessageConsts states, such as sent, failed or received.
	 */
	private int state;
	/**
	 * Message kind, compared against MessageConsts types such as chat, notice and goodnight.
	 */
	private int type;
	private String content;
	private long time;
	private boolean isShowTime;

	public int getLogId() { return logId; }
	public void setLogId(int logId) { this.logId = logId; }
	public int getSendId() { return sendId; }
	public void setSendId(int sendId) { this.sendId = sendId; }
	public int getRecvId() { return recvId; }
	public void setRecvId(int recvId) { this.recvId = recvId; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public boolean getIsShowTime() { return isShowTime; }
	public void setIsShowTime(boolean isShowTime) { this.isShowTime = isShowTime; }
}
