/*
 * Shows the user's blacklist in a pull-to-refresh list that pages through the "my_blacklist"
 * endpoint. The shared offset field carries the server's paging cursor between calls. onCreate and
 * a pull-down send an empty offset and replace the list, and a pull-up sends the saved offset and
 * appends. Status 1 carries data, and any status other than 1 or 2 shows the server message.
 */
package com.miveto.voicelove.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.R;
import com.miveto.voicelove.adapter.BlacklistAdapter;
import com.miveto.voicelove.models.SimpleUser;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 黑名单管理
 */
public class BlacklistActivity extends BaseActivity {

	

	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;

	private TextView tv_top_title;
	private ListView wallList;
	private PullToRefreshListView mPullRefreshListView;
	private BlacklistAdapter adapter;

	/** 列表加载的url地址的offset参数 */
	private String offset = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blacklist);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		// Base address that each endpoint name is appended to.
		apiUrl = sharedPreferencesUtil.getApiUrl();

		initComponent();
		bindEvent();

		// The first load is not a refresh, so its callback does not call onRefreshComplete.
		initWallList(false);
	}

	private void initComponent() {

		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		tv_top_title.setText("黑名单管理");

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The labels are set on the end (pull-up) loading layout only, which is the direction that
		// loads more.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("疯狂加载中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing the cursor makes the request fetch from the first page.
				offset = "";
				initWallList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMoreWall();
			}
		});
		wallList = mPullRefreshListView.getRefreshableView();

		// Registers the inner ListView, not the pull-to-refresh wrapper, for long-press context
		// menus.
		registerForContextMenu(wallList);

	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BlacklistActivity.this.finish();
			}
		});
	}

	/**
	 * @param isReflesh
	 *            是否是下拉刷新
	 */
	private void initWallList(final boolean isReflesh) {
		String url = apiUrl + "my_blacklist";

		MyRequestParams params = new MyRequestParams();
		// An empty offset requests the first page; later calls send the cursor the last response
		// returned.
		params.addQueryStringParameter("offset", offset);

		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String arg1) {
				Toast.makeText(context, R.string.http_failure,
				Toast.LENGTH_SHORT).show();
				// Only a pull-down shows the refreshing indicator, so only then does it need
				// stopping.
				if (isReflesh) {
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				LogUtil.d(TAG, "黑名单列表请求返回" + arg0.result);
				try {
					JSONObject returnObj = new JSONObject(arg0.result);
					if (returnObj.getInt("status") == 1) {
						JSONObject data = returnObj.optJSONObject("data");
						// Saves the server's cursor for the next pull-up.
						offset = data.optString("offset");
						JSONArray results = data.getJSONArray("results");
						final int length = results.length();
						ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
						for (int i = 0; i < length; i++) {
							JSONObject jObj = results.getJSONObject(i);
							final SimpleUser item = SimpleUser.parse(jObj);
							itemArray.add(item);
						}
						// A new adapter replaces the old one, so a refresh discards all rows shown
						// before.
						adapter = new BlacklistAdapter(context, itemArray);
						wallList.setAdapter(adapter);

					} else if (returnObj.getInt("status") == 2) {
						//没有数据了
					} else {
						// Shows the server-supplied message for any status other than 1 or 2.
						Toast.makeText(context, returnObj.getString("msg"),
						Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after every success path, including status 2 and a JSON parse error.
				if (isReflesh) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * @描述 上拉取更多墙的数据
	 */
	private void getMoreWall() {
		// Same endpoint as the first load, but the response is added to the current list.
		String url = apiUrl + "my_blacklist";

		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);

		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String arg1) {
				Toast.makeText(context, R.string.http_failure,
				Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				LogUtil.d(TAG, "我收到的晚安请求返回" + arg0.result);
				try {
					JSONObject returnObj = new JSONObject(arg0.result);
					if (returnObj.getInt("status") == 1) {
						JSONObject data = returnObj.optJSONObject("data");
						// The cursor advances after every successful page, so each pull-up
						// continues where the last one stopped.
						offset = data.optString("offset");
						JSONArray results = data.getJSONArray("results");
						final int length = results.length();
						ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
						for (int i = 0; i < length; i++) {
							JSONObject jObj = results.getJSONObject(i);
							final SimpleUser item = SimpleUser.parse(jObj);
							itemArray.add(item);
						}
						// 首次加载失败时还没有 adapter
						if (adapter == null) {
							adapter = new BlacklistAdapter(context, itemArray);
							wallList.setAdapter(adapter);
						} else {
							// Appends to the existing rows and redraws the list.
							adapter.addAll(itemArray);
							adapter.notifyDataSetChanged();
						}
					} else if (returnObj.getInt("status") == 2) {
						//没有数据了
					} else {
						Toast.makeText(context, returnObj.getString("msg"),
						Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A pull-up always shows the indicator, so it is stopped unconditionally whatever
				// the status.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	

}
