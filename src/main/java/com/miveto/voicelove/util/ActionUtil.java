/*
 * Gates actions behind a login check and shows a rate-us prompt that backs off after each refusal.
 * checkLogin returns at once and, when not logged in, shows a dialog whose confirm button opens
 * the account-creation screen. showRateDialog reads a refusal count and a next-show time in
 * seconds from SharedPreferencesUtil. It shows the prompt only once that time has passed, and a
 * refusal writes a later time and increments the count.
 */
package com.miveto.voicelove.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.activity.CreateAccountActivity;
import com.umeng.analytics.MobclickAgent;

public class ActionUtil {
	
	/**
	 * 检查程序是否登录，未登录时弹出登录提示
	 */
	public static boolean checkLogin(final Context context){
		// The dialog does not block, so false means the prompt is showing, not that the user
		// declined.
		boolean hasLogin = true;
		if (!MfApplication.getApplication().isLogin()) {
			new AlertDialog.Builder(context).setMessage("您还未登录哦，请先登录")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(context, CreateAccountActivity.class));
				}
			}).setNegativeButton(R.string.cancel, null).show();
			hasLogin = false;
		}
		return hasLogin;
	}
	
	/**
	 * 评论对话框<br/>
	 * 拒绝后再次弹出的间隔：
	 * 1.第一次拒绝：30分钟后弹出
	 * 2.第二次拒绝：1天后弹出
	 * 3.第三次拒绝：2天后弹出
	 * 4.第四次拒绝：2天后弹出
	 * 5.之后的拒绝：5天后弹出
	 */
	public static void showRateDialog(final Context context){
		
		final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		
		// Read when the dialog is built, and the refuse handler uses this captured value.
		final int counts = sharedPreferencesUtil.getRateUsRefuses();
		final int theTime = sharedPreferencesUtil.getRateUsTime();
		// Seconds since the epoch as int, the same unit as the stored rate time.
		final int nowTime = (int) (System.currentTimeMillis() / 1000);
		
		if(theTime <= nowTime){
			new AlertDialog.Builder(context)
					.setMessage(R.string.rate_us_invite)
					.setPositiveButton("当然支持", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					MobclickAgent.onEvent(context, "rate_yes");
					SharedPreferencesUtil.getInstance(context).setRateUsState(1);
					
					try {
						Uri uri = Uri.parse("market://details?id="
								+ context.getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// Starting an activity from a non-Activity context needs NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "error，未能启动应用市场",
								Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton("下次吧", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					MobclickAgent.onEvent(context, "rate_no");

					int nextTime = 0;
					// With nowTime 1000 and counts 1, nextTime is 1000 + 86400 = 87400. Case 4 and
					// default both give the 5-day delay.
					switch (counts) {
					
					case 0:
						nextTime = nowTime + 1800;
						break;
					case 1:
						nextTime = nowTime + 86400;
						break;
					case 2:
						nextTime = nowTime + 86400 * 2;
						break;
					case 3:
						nextTime = nowTime + 86400 * 2;
						break;
					case 4:
						nextTime = nowTime + 86400 * 5;
						break;
					default:
						nextTime = nowTime + 86400 * 5;
						break;
					}
					sharedPreferencesUtil.setRateUsTime(nextTime);
					sharedPreferencesUtil.setRateUsRefusesInc();
				}
			}).show();
		}
	}
}
