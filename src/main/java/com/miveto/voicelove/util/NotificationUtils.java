/*
 * Builds and posts the app's status bar notifications for chat messages, offline messages, notices
 * and goodnight reminders. Each show method composes ticker, title and text and wraps a target
 * activity in a PendingIntent. It then applies the sound and vibrate settings from shared
 * preferences and cancels and reposts under a fixed id, so each kind keeps one notification. The
 * chat and offline chat methods also keep running unread counts in shared preferences, which these
 * methods only read and increase. All methods go through a NotificationManager fetched lazily from
 * the application and shared statically.
 */
package com.miveto.voicelove.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.ui.activity.NotificationControllerActivity;
import com.miveto.voicelove.ui.chat.ChatActivity;
import com.miveto.voicelove.ui.chat.ChatUserlogRow;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
	
	/**
	 * Filled on first use by the cancel and show methods.
	 */
	public static NotificationManager notificationMgr;
	
    /**
     * Same values as the platform's Notification default flags; of these, only DEFAULT_SOUND is
     * applied here.
     */
    public static final int DEFAULT_ALL = -1;
    public static final int DEFAULT_NOT = 0;
    public static final int DEFAULT_SOUND = 1;
    public static final int DEFAULT_VIBRATE = 2;
    public static final int DEFAULT_LIGHTS = 4;
    
    /**
     * Each value serves as both the PendingIntent request code and the notification id for its
     * kind; notice and offline notice share 9527, so either replaces the other.
     */
    public static final int NOTIFICATION_REQUEST_CODE_CHAT = 9526;
    public static final int NOTIFICATION_REQUEST_CODE_NOTICE = 9527;
    public static final int NOTIFICATION_REQUEST_CODE_GOODNIGHT = 9528;
    public static final int NOTIFICATION_REQUEST_CODE_CHAT_OFFLINE = 9529;
	
	public static void cancelAllNotification() {
		if(notificationMgr == null) {
			notificationMgr = (NotificationManager) MfApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationMgr.cancelAll();
	}
	
	public static void cancelNotification(int notifyId) {
		if(notificationMgr == null) {
			notificationMgr = (NotificationManager) MfApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationMgr.cancel(notifyId);
	}
	
	public static void showNotification(int notifyId, Notification notification) {
		if(notificationMgr == null) {
			notificationMgr = (NotificationManager) MfApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationMgr.notify(notifyId, notification);
	}
	
	/**
	 * Merges a new chat message into a single notification. It uses the stored list of unread
	 * sender uids and the stored unread count, and this call updates both.
	 */
	public static void showChatNotification(Context context, ChatUserlogRow chatUserLogRow, int defaults) {
		int uid = chatUserLogRow.getUid();
		String nickname = chatUserLogRow.getName();
		String avatar_s = chatUserLogRow.getAvatar();
		String ticker = chatUserLogRow.getContentText();
		String contentTitle = context.getString(R.string.app_name);
		String contentText = ticker;

		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(context);
		List<String> uids = new ArrayList<String>();
		String uids_str = sharedUtil.getChatUnreadMsgUids();
		uids = CommonUtil.convertStrToList(uids_str, ",");
		int uid_count = uids.size();
		int msg_count = sharedUtil.getChatUnreadMsgCount();
		// The count includes the message being shown, so a stored 3 becomes 4.
		msg_count ++;

		String uid_s = uid+"";
		// First unread sender: the title becomes the sender's name and the list starts with this
		// uid.
		if(uid_count==0) {
			uid_count++;
			ticker = nickname+"："+contentText;
			contentTitle = nickname;
			uids.add(uid_s);
		} else if(uid_count==1) {
			if(uids.contains(uid_s)) {
				ticker = nickname+"："+contentText;
				contentTitle = nickname+"("+msg_count+"条消息)";
			} else {
				uid_count ++;
				ticker = nickname+"："+contentText;
				contentText = uid_count+"人给你发过来"+msg_count+"条消息";
				uids.add(uid_s);
			}
		} else {
			// With two or more senders a new uid is added once, so repeated messages from the same
			// person raise only the message count.
			if(!uids.contains(uid_s)) {
				uid_count ++;
				uids.add(uid_s);
			}
			ticker = nickname+"："+contentText;
			contentText = uid_count+"人给你发过来"+msg_count+"条消息";
		}
		uids_str = TextUtils.join(",", uids);
		sharedUtil.setChatUnreadMsgUids(uids_str);
		sharedUtil.setChatUnreadMsgCount(msg_count);
		
		Intent mIntent;
		// A single sender opens that chat: the intent is built with ChatActivity's extras, then
		// retargeted to NotificationControllerActivity with target_page 1. Several senders open
		// MainActivity instead.
		if(uid_count==1) {
			mIntent = ChatActivity.createIntent(context, uid, nickname, avatar_s);
			mIntent.putExtra("target_page", 1);
			mIntent.setClass(context, NotificationControllerActivity.class);
		} else {
			mIntent = new Intent(context, MainActivity.class);
		}
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so a tap
		// carries the extras just set.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_CHAT, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setTicker(ticker)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setAutoCancel(true)
	    .setWhen(System.currentTimeMillis())
	    .setOngoing(false)
	    .setContentIntent(mPendingIntent)
	    .getNotification();
		// Assigning defaults replaces all default flags with sound alone.
		if(sharedUtil.getSoundState() == 1) {
			notification.defaults = DEFAULT_SOUND;
		}
		if(sharedUtil.getVibrateState() == 1) {
			// Vibrate pattern: wait 500 ms, then vibrate 500 ms.
			notification.vibrate = new long[]{500, 500};
		}
		// Cancelling first removes the previous chat notification before its replacement is posted
		// under the same id.
		cancelNotification(NOTIFICATION_REQUEST_CODE_CHAT);
	    showNotification(NOTIFICATION_REQUEST_CODE_CHAT, notification);
	    
	}
	
	/**
	 * Posts a general notice whose tap opens NotificationControllerActivity with target_page 2.
	 */
	public static void showNoticeNotification(Context context, String msg) {
		String ticker = msg;
		String contentTitle = "通知";
		String contentText = msg;
		
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(context);
		Intent mIntent = new Intent(context, NotificationControllerActivity.class);
		mIntent.putExtra("target_page", 2);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_NOTICE, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setTicker(ticker)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setAutoCancel(true)
	    .setWhen(System.currentTimeMillis())
	    .setOngoing(false)
	    .setContentIntent(mPendingIntent)
	    .getNotification();
		if(sharedUtil.getSoundState() == 1) {
			notification.defaults = DEFAULT_SOUND;
		}
		if(sharedUtil.getVibrateState() == 1) {
			notification.vibrate = new long[]{500, 500};
		}
		cancelNotification(NOTIFICATION_REQUEST_CODE_NOTICE);
	    showNotification(NOTIFICATION_REQUEST_CODE_NOTICE, notification);
	    
	}
	
	/**
	 * Adds num to the stored offline message count: stored 2 and num 3 give 5 and a title with the
	 * count, while a total of 1 or less leaves the plain title. The body shows the sender's name
	 * and text, and a tap opens MainActivity.
	 */
	public static void showOfflineChatNotification(Context context, ChatUserlogRow chatUserLogRow, int num, int defaults) {
		String contentTitle = "离线消息";
		String nickname = chatUserLogRow.getName();
		String contentText = chatUserLogRow.getContentText();
		String ticker = nickname+"："+contentText;
		
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(context);
		int msg_count = sharedUtil.getChatOfflineMsgCount();
		msg_count = msg_count + num;
		if(msg_count > 1) {
			contentTitle += "("+msg_count+"条)";
		}
		contentText = ticker;
		sharedUtil.setChatOfflineMsgCount(msg_count);
		
		Intent mIntent = new Intent(context, MainActivity.class);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_CHAT_OFFLINE, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setTicker(ticker)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setAutoCancel(true)
	    .setWhen(System.currentTimeMillis())
	    .setOngoing(false)
	    .setContentIntent(mPendingIntent)
	    .getNotification();
		if(sharedUtil.getSoundState() == 1) {
			notification.defaults = DEFAULT_SOUND;
		}
		if(sharedUtil.getVibrateState() == 1) {
			notification.vibrate = new long[]{500, 500};
		}
		cancelNotification(NOTIFICATION_REQUEST_CODE_CHAT_OFFLINE);
	    showNotification(NOTIFICATION_REQUEST_CODE_CHAT_OFFLINE, notification);
	    
	}
	
	/**
	 * Posts a notice that opens MainActivity, reusing the notice id and request code so it
	 * replaces any notice shown by showNoticeNotification.
	 */
	public static void showOfflineNoticeNotification(Context context, String msg, int num) {
		String ticker = msg;
		String contentTitle = "通知";
		String contentText = msg;
		
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(context);
		Intent mIntent = new Intent(context, MainActivity.class);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_NOTICE, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setTicker(ticker)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setAutoCancel(true)
	    .setWhen(System.currentTimeMillis())
	    .setOngoing(false)
	    .setContentIntent(mPendingIntent)
	    .getNotification();
		if(sharedUtil.getSoundState() == 1) {
			notification.defaults = DEFAULT_SOUND;
		}
		if(sharedUtil.getVibrateState() == 1) {
			notification.vibrate = new long[]{500, 500};
		}
		cancelNotification(NOTIFICATION_REQUEST_CODE_NOTICE);
	    showNotification(NOTIFICATION_REQUEST_CODE_NOTICE, notification);
	    
	}
	
	/**
	 * Posts a goodnight reminder whose tap opens NotificationControllerActivity with target_page
	 * 11.
	 */
	public static void showGoodnightNoticeNotification(Context context, String msg, int num) {
		String ticker = msg;
		String contentTitle = "晚安提醒";
		String contentText = msg;
		
		SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getInstance(context);
		Intent mIntent = new Intent(context, NotificationControllerActivity.class);
		mIntent.putExtra("target_page", 11);
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE_GOODNIGHT, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setTicker(ticker)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setAutoCancel(true)
	    .setWhen(System.currentTimeMillis())
	    .setOngoing(false)
	    .setContentIntent(mPendingIntent)
	    .getNotification();
		if(sharedUtil.getSoundState() == 1) {
			notification.defaults = DEFAULT_SOUND;
		}
		if(sharedUtil.getVibrateState() == 1) {
			notification.vibrate = new long[]{500, 500};
		}
		cancelNotification(NOTIFICATION_REQUEST_CODE_GOODNIGHT);
	    showNotification(NOTIFICATION_REQUEST_CODE_GOODNIGHT, notification);
	    
	}
	
	
}
