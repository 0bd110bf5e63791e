/*
 * Shows the user's blocked list as rows of avatar, nickname and a remove button, and opens a
 * user's profile when their avatar is tapped. Remove sends a GET to the API base plus
 * "del_from_blacklist" with black_uid and the base query parameters. On status 1 the returned
 * black_uids array, cut down to uids still held in MfApplication.blackUids, replaces that app-wide
 * list and its comma-joined copy in preferences, and the row leaves the backing list. Any other
 * status shows the server's msg in a toast, and a network failure shows a generic failure toast.
 */
package com.miveto.voicelove.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.models.SimpleUser;
import com.miveto.voicelove.ui.activity.ProfileActivity;
import com.miveto.voicelove.util.ArrayAdapter;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistAdapter extends ArrayAdapter<SimpleUser> {

	private SharedPreferencesUtil sharedPreferencesUtil;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Read once in the constructor, so later changes to the stored image prefix are not seen by an
	 * adapter that already exists.
	 */
	private String imageUrl;

	public BlacklistAdapter(Context ctx, List<SimpleUser> l) {
		super(ctx, l);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
		imageLoader = ImageLoader.getInstance();
		options = CommonUtil.avatarDisplayImageOptions();
		imageUrl = sharedPreferencesUtil.getImageUrl();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SimpleUser item = getItem(position);
		ViewHolder viewHolder;
		// A fresh row is inflated and its three child views are cached in a ViewHolder through
		// setTag. A recycled row reads them back from its tag and skips findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_blacklist, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.img_avatar = (ImageView) convertView
					.findViewById(R.id.img_avatar);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.btn_del = (Button) convertView
					.findViewById(R.id.btn_del);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The avatar URL is the image prefix followed by the user's avatar path. For example,
		// prefix "P" and avatar "a.jpg" give "Pa.jpg", and an empty avatar leaves only the prefix.
		imageLoader.displayImage(imageUrl + item.avatar,
				viewHolder.img_avatar, options);
		viewHolder.tv_name.setText(item.nickname);
		// Both listeners are set again on every bind because a recycled row still holds listeners
		// for the user it showed before. Rebinding points them at the current item.
		viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delBlack(item, position);
			}
		});
		viewHolder.img_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The uid string is parsed to an int because the profile screen is opened with a
				// numeric id.
				mCtx.startActivity(ProfileActivity.createIntent(mCtx, Integer.parseInt(item.uid)));
			}
		});

		return convertView;
	}

	private class ViewHolder {
		private ImageView img_avatar;
		private TextView tv_name;
		private Button btn_del;
	}

	/**
	 * 解除一个黑名单
	 * 
	 * @param user
	 *            用户
	 * @param position
	 *            用户在列表中的位置
	 */
	private void delBlack(final SimpleUser user, final int position) {
		// The endpoint name is appended directly to the stored API base.
		String url = sharedPreferencesUtil.getApiUrl()
				+ "del_from_blacklist";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("black_uid", user.uid);
		// The base parameters are added after the request-specific black_uid.
		params.addBaseQueryStringParameter(mCtx);

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String str) {
						Toast.makeText(mCtx, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						LogUtil.d("delBlack", "解除一个黑名单请求返回"
								+ result.result);
						try {
							JSONObject jsonObject = new JSONObject(result.result);
							// If "status" is missing or not a number, getInt throws, and the catch
							// below only prints the trace. The list then stays as it was.
							int status = jsonObject.getInt("status");
							if (status == 1) {
								JSONObject dataObj = jsonObject.optJSONObject("data");
								// The reply carries the whole blocked-uid list after removal. It
								// replaces the local copy, less any uid already removed from it.
								JSONArray arrayBlackUids = dataObj.getJSONArray("black_uids");
								int length = arrayBlackUids.length();
								ArrayList<String> blackUidArray = new ArrayList<String>();
								for (int i = 0; i < length; i++) {
									// Each int is turned into a String so it can be compared with
									// the string uids held in MfApplication.blackUids.
									blackUidArray.add(arrayBlackUids.getInt(i) + "");
								}
								// 连点两行时应答可能先后颠倒：较早的应答不把已解除的 uid 加回来
								blackUidArray.retainAll(MfApplication.getApplication().blackUids);

								// For example, the local list is [5,7,9] and the user removes 5,
								// then 7. The server answers [7,9], then [9]. If [9] arrives
								// first, the local list becomes [9]. When [7,9] arrives later,
								// retainAll keeps only 9, so 7 is not restored.
								MfApplication.getApplication().blackUids = blackUidArray;
								String blackUids = TextUtils.join(",", blackUidArray);
								// The list is stored comma-joined, so [9,12] becomes "9,12" and an
								// empty list becomes an empty string.
								sharedPreferencesUtil.setBlackUids(blackUids);
								// The row is removed only after the server confirms.
								mObjects.remove(user);
								notifyDataSetChanged();
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							// A malformed reply changes nothing, and no toast is shown.
							e.printStackTrace();
						}

					}
				});
	}
}
