/*
 * Keeps app settings and the signed-in user's session values in one private SharedPreferences
 * file, reached through a single lazily created instance. Each getter reads one key and returns a
 * fixed default when that key is absent; each setter puts one value on the shared Editor and
 * commits it at once. Because every setter uses the same Editor, a commit also writes any edit
 * left pending on it through getEditor(). The clear methods group several removals into a single
 * commit.
 */
package com.miveto.voicelove.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtil {
	/**
	 * Created by the first getInstance call and then reused for as long as this static field holds
	 * it.
	 */
	private static SharedPreferencesUtil instance;
	private SharedPreferences settings;
	private Editor editor;

	/**
	 * Name of the preferences file; being public, other code can open the same file by this name.
	 */
	public static final String fileName = "SharedPreferences";
	/**
	 * Key strings stored in the file. Renaming one leaves values saved under the old key
	 * unreachable, and each key must keep one value type, because reading it with a getter of
	 * another type throws ClassCastException.
	 */
	private static final String API_URL = "api_url";
	private static final String IMAGE_URL = "image_url";
	private static final String VOICE_URL = "voice_url";
	private static final String CHAT_URL = "chat_url";
	private static final String CHAT_IMAGE_URL = "chat_image_url";
	private static final String CHAT_VOICE_URL = "chat_voice_url";
	private static final String WEIBO_INVITE_STATUS = "weibo_invite_status";
	private static final String UID = "uid";
	private static final String TOKEN = "token";
	private static final String EXPIRED_TIME = "expired_time";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String VERSION_CODE = "version_code";
	private static final String MUTE_STATE = "mute_state";
	private static final String DEVIL_STATE = "devil_state";
	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";
	private static final String SOUND_STATE = "sound_state";
	private static final String VIBRATE_STATE = "vibrate_state";
	private static final String WELCOME_STATE = "welcome_state";
	private static final String GUIDE_HOMEPAGE = "guide_homepage";
	private static final String CARD_GOODNIGHT_TIME = "card_goodnight_time";
	private static final String GUIDE_RECORD = "guide_record";
	private static final String GUIDE_SEND_GOODNIGHT = "guide_send_goodnight";
	private static final String NIGHT_MODE_SWITCH = "night_mode_switch";
	private static final String EARPIECE_MODE_SWITCH = "earpiece_mode_switch";
	private static final String BLACK_UIDS = "black_uids";
	private static final String CHAT_UNREAD_MSG_COUNT = "chat_unread_msg_count";
	private static final String CHAT_UNREAD_MSG_UIDS = "chat_unread_msg_uids";
	private static final String CHAT_OFFLINE_MSG_COUNT = "chat_offline_msg_count";
	private static final String GETUI_CLIENTID = "getui_clientid";
	private static final String RATE_US_STATE = "rate_us_state";
	private static final String RATE_US_REFUSES = "rate_us_refuses";
	private static final String RATE_US_NEXTTIME = "rate_us_next_time";

	private static final String SPLASH_INTERVALED = "splash_intervaled";
	private static final String SPLASH_LATEST_TIME = "splash_latest_time";

	private static final String SHAKE_ACCESS_STATE = "shake_access_state";

	private static final String TASK_NEW_TRY_RULE_STATE = "task_new_try_show_rule_state";
	private static final String TASK_KUGUO_DIY_RULE_STATE = "task_kuguo_diy_show_rule_state";
	private static final String TASK_KUGUO_SCREEN_RULE_STATE = "task_kuguo_screen_show_rule_state";
	private static final String TASK_KUGUO_JIESI_RULE_STATE = "task_kuguo_jiesi_show_rule_state";
	private static final String TASK_DYD_SCREEN_RULE_STATE = "task_dyd_screen_show_rule_state";
	private static final String TASK_SQUARE_BOOK_STATE = "task_square_book_state";
	
	//new tips state
	private static final String NEW_TIPS_ACHIEVEMENT = "new_tips_achievement";

	/**
	 * Builds the instance on the first call only; the Context given then is the one used to open
	 * the file, and later calls ignore their argument.
	 */
	public static SharedPreferencesUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesUtil(context);
		}
		return instance;
	}

	/**
	 * Opens the file in MODE_PRIVATE and takes one Editor that every setter below reuses.
	 */
	private SharedPreferencesUtil(Context context) {
		settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * Reads through this object see values from any setter at once, since commit updates the
	 * in-memory copy before returning.
	 */
	public SharedPreferences getSharedPreferences() {
		return settings;
	}

	/**
	 * Edits made on this Editor stay pending until commit or apply, and any setter in this class
	 * commits them along with its own value.
	 */
	public Editor getEditor() {
		return editor;
	}
	
	/**
	 * Erases every key in the file, settings and session values alike, in one synchronous commit;
	 * afterwards each getter returns its default.
	 */
	public void clearAllData(){
		editor.clear().commit();
	}
	
	public String getApiUrl() {
		return settings.getString(API_URL, "http://app.example/Goodnight/");
	}

	/**
	 * commit writes synchronously on the calling thread and returns whether the write succeeded;
	 * that result is discarded here and in every other setter.
	 */
	public void setApiUrl(String str) {
		editor.putString(API_URL, str).commit();
	}

	public String getImageUrl() {
		return settings
				.getString(IMAGE_URL, "http://app.example/Goodnight/");
	}

	public void setImageUrl(String str) {
		editor.putString(IMAGE_URL, str).commit();
	}

	public String getVoiceUrl() {
		return settings
				.getString(VOICE_URL, "http://app.example/Goodnight/");
	}

	public void setVoiceUrl(String str) {
		editor.putString(VOICE_URL, str).commit();
	}

	/**
	 * Its default is a host and port with no scheme, unlike the other address defaults in this
	 * class.
	 */
	public String getChatUrl() {
		return settings.getString(CHAT_URL, "203.0.113.10:8012");
	}

	public void setChatUrl(String str) {
		editor.putString(CHAT_URL, str).commit();
	}

	public String getChatImageUrl() {
		return settings.getString(CHAT_IMAGE_URL,
				"http://app.example/Goodnight/");
	}

	public void setChatImageUrl(String str) {
		editor.putString(CHAT_IMAGE_URL, str).commit();
	}

	public String getChatVoiceUrl() {
		return settings.getString(CHAT_VOICE_URL,
				"http://app.example/Goodnight/");
	}

	public void setChatVoiceUrl(String str) {
		editor.putString(CHAT_VOICE_URL, str).commit();
	}
	
	/**
	 * The default is a ready-made share text; a stored value replaces it entirely rather than
	 * being combined with it.
	 */
	public String getWeiboInviteStatus(){
		return settings.getString(WEIBO_INVITE_STATUS, 
				"ヽ( ^∀^)ﾉ我刚刚开始玩晚安世界，每天不同的ta跟你说各种晚安，监督你早睡好梦，再对不认识的人说声晚安 感觉暖暖的， 一起来玩嘛～ http://invite.example/?utm_source=wblg");
	}
	
	public void setWeiboInviteStatus(String str){
		editor.putString(WEIBO_INVITE_STATUS, str).commit();
	}

	/**
	 * The user id is kept as a String and comes back as "0" when the key is absent, for example
	 * after clearUserToken or clearAllData.
	 */
	public String getUid() {
		return settings.getString(UID, "0");
	}

	public void setUid(String uid) {
		editor.putString(UID, uid).commit();
	}

	public String getToken() {
		return settings.getString(TOKEN, "");
	}

	public void setToken(String token) {
		editor.putString(TOKEN, token).commit();
	}

	/**
	 * Reads a primitive long and boxes it, so the result is never null; it is 0 when nothing was
	 * stored.
	 */
	public Long getExpiresTime() {
		return settings.getLong(EXPIRED_TIME, 0);
	}

	/**
	 * A null argument throws NullPointerException when it is unboxed for putLong, before anything
	 * is written.
	 */
	public void setExpiresTime(Long expires_time) {
		editor.putLong(EXPIRED_TIME, expires_time).commit();
	}

	public String getRefreshToken() {
		return settings.getString(REFRESH_TOKEN, "");
	}

	public void setRefreshToken(String refresh_token) {
		editor.putString(REFRESH_TOKEN, refresh_token).commit();
	}

	public int getMuteState() {
		return settings.getInt(MUTE_STATE, 0);
	}

	public void setMuteState(int state) {
		editor.putInt(MUTE_STATE, state).commit();
	}

	public int getDevilState() {
		return settings.getInt(DEVIL_STATE, 0);
	}

	public void setDevilState(int state) {
		editor.putInt(DEVIL_STATE, state).commit();
	}

	/**
	 * Removes the session keys together with the mute and devil states in one commit, so readers
	 * never see only some of them gone; every other setting is kept.
	 */
	public void clearUserToken() {
		editor.remove(UID);
		editor.remove(TOKEN);
		editor.remove(EXPIRED_TIME);
		editor.remove(REFRESH_TOKEN);
		editor.remove(MUTE_STATE);
		editor.remove(DEVIL_STATE);
		editor.commit();
	}

	public String getLongitude() {
		return settings.getString(LONGITUDE, "0");
	}

	public void setLongitude(String longitude) {
		editor.putString(LONGITUDE, longitude).commit();
	}

	public String getLatitude() {
		return settings.getString(LATITUDE, "0");
	}

	public void setLatitude(String latitude) {
		editor.putString(LATITUDE, latitude).commit();
	}

	/**
	 * Defaults to 1, unlike the other int states here, which default to 0.
	 */
	public int getSoundState() {
		return settings.getInt(SOUND_STATE, 1);
	}

	public void setSoundState(int sound_state) {
		editor.putInt(SOUND_STATE, sound_state).commit();
	}

	public int getVibrateState() {
		return settings.getInt(VIBRATE_STATE, 0);
	}

	public void setVibrateState(int move_state) {
		editor.putInt(VIBRATE_STATE, move_state).commit();
	}

	public int getWelcomeState() {
		return settings.getInt(WELCOME_STATE, 0);
	}

	public void setWelcomeState(int welcome_state) {
		editor.putInt(WELCOME_STATE, welcome_state).commit();
	}

	public int getGuideHomepage() {
		return settings.getInt(GUIDE_HOMEPAGE, 0);
	}

	public void setGuideHomepage(int guideHomepage) {
		editor.putInt(GUIDE_HOMEPAGE, guideHomepage).commit();
	}

	public int getGuideRecord() {
		return settings.getInt(GUIDE_RECORD, 0);
	}

	public void setGuideRecord(int guideRecord) {
		editor.putInt(GUIDE_RECORD, guideRecord).commit();
	}

	public int getGuideSendGoodnight() {
		return settings.getInt(GUIDE_SEND_GOODNIGHT, 0);
	}

	public void setGuideSendGoodnight(int guideSendGoodnight) {
		editor.putInt(GUIDE_SEND_GOODNIGHT, guideSendGoodnight).commit();
	}

	public int getCardGoodnightTime() {
		return settings.getInt(CARD_GOODNIGHT_TIME, 0);
	}

	public void setCardGoodnightTime(int time) {
		editor.putInt(CARD_GOODNIGHT_TIME, time).commit();
	}

	public int getNightModeState() {
		return settings.getInt(NIGHT_MODE_SWITCH, 0);
	}

	public void setNightModeState(int state) {
		editor.putInt(NIGHT_MODE_SWITCH, state).commit();
	}

	public int getEarpieceModeState() {
		return settings.getInt(EARPIECE_MODE_SWITCH, 0);
	}

	public void setEarpieceModeState(int state) {
		editor.putInt(EARPIECE_MODE_SWITCH, state).commit();
	}

	/**
	 * Holds the whole list as one string in whatever format callers write; an empty string comes
	 * back when the key is absent.
	 */
	public String getBlackUids() {
		return settings.getString(BLACK_UIDS, "");
	}

	public void setBlackUids(String uidStr) {
		editor.putString(BLACK_UIDS, uidStr).commit();
	}

	public int getChatUnreadMsgCount() {
		return settings.getInt(CHAT_UNREAD_MSG_COUNT, 0);
	}

	public void setChatUnreadMsgCount(int count) {
		editor.putInt(CHAT_UNREAD_MSG_COUNT, count).commit();
	}

	public String getChatUnreadMsgUids() {
		return settings.getString(CHAT_UNREAD_MSG_UIDS, "");
	}

	public void setChatUnreadMsgUids(String uidStr) {
		editor.putString(CHAT_UNREAD_MSG_UIDS, uidStr).commit();
	}

	/**
	 * Drops the unread count and the uid list in one commit, so afterwards they read as 0 and ""
	 * respectively.
	 */
	public void clearChatUnreadMsg() {
		editor.remove(CHAT_UNREAD_MSG_COUNT);
		editor.remove(CHAT_UNREAD_MSG_UIDS);
		editor.commit();
	}

	public int getChatOfflineMsgCount() {
		return settings.getInt(CHAT_OFFLINE_MSG_COUNT, 0);
	}

	public void setChatOfflineMsgCount(int count) {
		editor.putInt(CHAT_OFFLINE_MSG_COUNT, count).commit();
	}

	public String getGetuiClientid() {
		return settings.getString(GETUI_CLIENTID, "");
	}

	public void setGetuiClientid(String clientid) {
		editor.putString(GETUI_CLIENTID, clientid).commit();
	}

	public int getVersionCode() {
		return settings.getInt(VERSION_CODE, 0);
	}

	public void setVersionCode(int code) {
		editor.putInt(VERSION_CODE, code).commit();
	}

	public int getRateUsState() {
		return settings.getInt(RATE_US_STATE, 0);
	}

	public void setRateUsState(int state) {
		editor.putInt(RATE_US_STATE, state).commit();
	}

	public int getRateUsRefuses() {
		return settings.getInt(RATE_US_REFUSES, 0);
	}

	/**
	 * Reads the current count and writes it plus one: a stored 2 becomes 3, and an absent key
	 * becomes 1.
	 */
	public void setRateUsRefusesInc() {
		editor.putInt(RATE_US_REFUSES, getRateUsRefuses() + 1).commit();
	}
	
	public int getRateUsTime(){
		return settings.getInt(RATE_US_NEXTTIME, 0);
	}
	
	public void setRateUsTime(int time){
		editor.putInt(RATE_US_NEXTTIME, time).commit();
	}

	/**
	 * A plain int kept next to the splash time below; nothing in this class links the two values.
	 */
	public int getSplashIntervaled() {
		return settings.getInt(SPLASH_INTERVALED, 0);
	}

	public void setSplashIntervaled(int count) {
		editor.putInt(SPLASH_INTERVALED, count).commit();
	}

	/**
	 * Stored as a long, unlike the int values around it; 0 is returned when it was never set.
	 */
	public long getSplashLatestTime() {
		return settings.getLong(SPLASH_LATEST_TIME, 0l);
	}

	public void setSplashLatestTime(long time) {
		editor.putLong(SPLASH_LATEST_TIME, time).commit();
	}

	public int getShakeAccessState() {
		return settings.getInt(SHAKE_ACCESS_STATE, 0);
	}

	public void setShakeAccessState(int state) {
		editor.putInt(SHAKE_ACCESS_STATE, state).commit();
	}

	/**
	 * Each task rule state is an independent int defaulting to 0; this class gives the numbers no
	 * meaning beyond storing them.
	 */
	public int getTaskNewTryRuleState() {
		return settings.getInt(TASK_NEW_TRY_RULE_STATE, 0);
	}

	public void setTaskNewTryRuleState(int state) {
		editor.putInt(TASK_NEW_TRY_RULE_STATE, state).commit();
	}

	public int getTaskKuguoDiyRuleState() {
		return settings.getInt(TASK_KUGUO_DIY_RULE_STATE, 0);
	}

	public void setTaskKuguoDiyRuleState(int state) {
		editor.putInt(TASK_KUGUO_DIY_RULE_STATE, state).commit();
	}

	public int getTaskKuguoScreenRuleState() {
		return settings.getInt(TASK_KUGUO_SCREEN_RULE_STATE, 0);
	}

	public void setTaskKuguoScreenRuleState(int state) {
		editor.putInt(TASK_KUGUO_SCREEN_RULE_STATE, state).commit();
	}

	public int getTaskKuguoJiesiRuleState() {
		return settings.getInt(TASK_KUGUO_JIESI_RULE_STATE, 0);
	}

	public void setTaskKuguoJiesiRuleState(int state) {
		editor.putInt(TASK_KUGUO_JIESI_RULE_STATE, state).commit();
	}

	public int getTaskDydScreenRuleState() {
		return settings.getInt(TASK_DYD_SCREEN_RULE_STATE, 0);
	}

	public void setTaskDydScreenRuleState(int state) {
		editor.putInt(TASK_DYD_SCREEN_RULE_STATE, state).commit();
	}

	public int getTaskSquareBookState() {
		return settings.getInt(TASK_SQUARE_BOOK_STATE, 0);
	}

	public void setTaskSquareBookState(int state) {
		editor.putInt(TASK_SQUARE_BOOK_STATE, state).commit();
	}
	
	/**
	 * Uses a literal key with no constant above, so getter and setter must keep spelling it
	 * identically.
	 */
	public int getTaskSquareTempTestState() {
		return settings.getInt("TempTest", 0);
	}

	public void setTaskSquareTempTestState(int state) {
		editor.putInt("TempTest", state).commit();
	}
	
	/**
	 * Returns 0 until a state has been written, like the other flags in this class.
	 */
	public int getNewAchievementState() {
		return settings.getInt(NEW_TIPS_ACHIEVEMENT, 0);
	}

	public void setNewAchievementState(int state) {
		editor.putInt(NEW_TIPS_ACHIEVEMENT, state).commit();
	}
}
