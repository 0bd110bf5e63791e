/*
 * Shows a list of users as rows of avatar, nickname and a remove button, using the same row layout
 * as the blocked list; tapping an avatar opens that user's profile. The remove button is visible
 * only when the adapter's type is 1. Remove sends a GET to the API base plus "del_voicelove" with
 * goodnight_uid. On status 1 only the row leaves the backing list; no app-wide state or
 * preferences change. Any other status shows the server's msg, and a network failure shows a
 * generic failure toast.
 */
package com.miveto.voicelove.adapter;

import android.content.Context;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelistAdapter extends ArrayAdapter<SimpleUser> {

	private SharedPreferencesUtil sharedPreferencesUtil;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private String imageUrl;

	/**
	 * Fixed at construction and shared by every row, so all rows either show or hide the remove
	 * button together.
	 */
	private int type;

	public LovelistAdapter(Context ctx, List<SimpleUser> l, int type) {
		super(ctx, l);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
		imageLoader = ImageLoader.getInstance();
		options = CommonUtil.avatarDisplayImageOptions();
		imageUrl = sharedPreferencesUtil.getImageUrl();
		this.type = type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SimpleUser item = getItem(position);
		ViewHolder viewHolder;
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

		imageLoader.displayImage(imageUrl + item.avatar,
				viewHolder.img_avatar, options);
		viewHolder.tv_name.setText(item.nickname);
		// Visibility is set in both branches, so a row never depends on the layout's default state
		// or on what a recycled view showed before.
		if (type == 1) {
			// 只有 type 为 1 时才显示删除按钮
			viewHolder.btn_del.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btn_del.setVisibility(View.GONE);
		}
		// The listener is attached even when the button is GONE; a GONE view cannot be clicked, so
		// it only fires for type 1.
		viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delLove(item, position);
			}
		});
		viewHolder.img_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
	 * 解除一个好感
	 * 
	 * @param item 用户
	 * @param position
	 *            用户在列表中的位置
	 */
	private void delLove(final SimpleUser item, final int position) {
		String url = sharedPreferencesUtil.getApiUrl()
				+ "del_voicelove";
		MyRequestParams params = new MyRequestParams();
		// The row's uid is sent under the key goodnight_uid.
		params.addQueryStringParameter("goodnight_uid", item.uid);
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
						LogUtil.d("delLove", "解除一个好感请求返回"
								+ result.result);
						try {
							JSONObject jsonObject = new JSONObject(result.result);
							int status = jsonObject.getInt("status");
							if (status == 1) {
								// SimpleUser does not override equals, so this removes this exact
								// instance. It does not use the position captured at bind time,
								// which can be stale after an earlier removal.
								mObjects.remove(item);
								notifyDataSetChanged();
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							// A malformed reply leaves the list unchanged and shows nothing to the
							// user.
							e.printStackTrace();
						}

					}
				});
	}
}
