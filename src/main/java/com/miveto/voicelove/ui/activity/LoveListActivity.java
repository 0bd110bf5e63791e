/*
 * Shows a paged list of users fetched from one of two endpoints, chosen by the type extra that
 * createIntent puts in the launching intent. onCreate reads the API base URL, builds the
 * pull-to-refresh list and runs a first load. Pulling down resets the paging cursor and reloads,
 * and pulling up fetches the next page with that cursor. Both requests share the offset field,
 * which each successful response overwrites with the server's next value. They also share the
 * adapter field, which a reload replaces and a page load appends to.
 */
package com.miveto.voicelove.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import com.miveto.voicelove.adapter.LovelistAdapter;
import com.miveto.voicelove.models.SimpleUser;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveListActivity extends BaseActivity {

	/**
	 * Intent extra key used both by createIntent when writing the type and by onCreate when
	 * reading it, so the two sides must keep using this constant.
	 */
	private static final String KEY_TYPE = "key_type";
	private PullToRefreshListView mPullRefreshListView;
	private ListView wallList;
	private String apiUrl;
	/**
	 * Paging cursor sent as the offset query parameter; empty asks for the first page, and each
	 * successful response replaces it with the offset the server returns.
	 */
	private String offset = "";
	private SharedPreferencesUtil sharedPreferencesUtil;
	private LovelistAdapter adapter;
	private int type; //1 我有好感的 其他 对我好感的
	private TextView tv_top_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lovelist);

		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();

		// Falls back to 1 when the extra is absent, so an intent not built by createIntent shows
		// the first list and title.
		type = getIntent().getIntExtra(KEY_TYPE, 1);

		initComponent();
		bindEvent();

		// Passes false because no pull gesture started a refresh indicator here, so the callbacks
		// have nothing to complete.
		initWallList(false);

	}

	/**
	 * Any type other than 1 selects the second endpoint and the second title, for example 2 or 0
	 * both do.
	 */
	public static Intent createIntent(Context context, int type) {
		Intent intent = new Intent(context, LoveListActivity.class);
		intent.putExtra(KEY_TYPE, type);
		return intent;
	}

	private void initComponent() {
		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		if(type==1)
			tv_top_title.setText("我有好感的");
		else
			tv_top_title.setText("对我好感的");

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only the end (pull-up) loading layout gets these labels, because pulling up is what
		// loads more rows in this screen.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"查看更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("疯狂加载中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载");
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Cleared before reloading so the request asks for the first page instead
						// of continuing after the last page loaded.
						offset = "";
						initWallList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getMoreWall();
					}
				});
		wallList = mPullRefreshListView.getRefreshableView();
		this.registerForContextMenu(wallList);

	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Loads the page at the current offset (empty on every call, from onCreate or after a
	 * pull-down reset) and replaces the list contents with it. isReflesh says whether a pull-down
	 * indicator is running and must be stopped once the request ends, on failure as well as
	 * success.
	 */
	private void initWallList(final boolean isReflesh) {
		String url;
		if(type==1)
			url = apiUrl + "my_lovelist";
		else
			url = apiUrl + "my_lovemelist";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);

		params.addBaseQueryStringParameter(context);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String arg1) {
						Toast.makeText(context, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
						if (isReflesh)
							mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						LogUtil.d(TAG, "黑名单列表请求返回" + responseInfo.result);
						JSONObject result = null;
						try {
							result = new JSONObject(responseInfo.result);
							// Status 1 carries a data object with offset and results; status 2
							// leaves the list unchanged without a message; any other status shows
							// the server's msg text.
							if (result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");

								// optString returns an empty string when the key is missing, so
								// the next pull-up would then request the first page again.
								offset = data.optString("offset");
								JSONArray results = data.getJSONArray("results");
								int length = results.length();

								ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									SimpleUser item = SimpleUser.parse(jObj);
									itemArray.add(item);
								}

								// A new adapter each time, so a reload drops every row earlier
								// appended by getMoreWall.
								adapter = new LovelistAdapter(context,itemArray, type);
								wallList.setAdapter(adapter);

							} else if (result.getInt("status") == 2) {
								
							} else {
								Toast.makeText(context,
										result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A malformed body or a missing status, results or msg key ends up
							// here; the list keeps its previous rows and the indicator is still
							// stopped below.
							e.printStackTrace();

						}

						if (isReflesh)
							mPullRefreshListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Requests the page after the current offset and appends it to the shown rows. It only runs
	 * from a pull-up, so the indicator is stopped on every outcome without checking a flag.
	 */
	private void getMoreWall() {
		String url;
		if(type==1)
			url = apiUrl + "my_lovelist";
		else
			url = apiUrl + "my_lovemelist";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String arg1) {
						Toast.makeText(context, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
						mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						LogUtil.d(TAG, "我收到的晚安请求返回" + responseInfo.result);
						JSONObject result = null;
						try {
							result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");

								offset = data.optString("offset");
								JSONArray results = data.getJSONArray("results");
								int length = results.length();

								ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									SimpleUser item = SimpleUser.parse(jObj);
									itemArray.add(item);
								}

								// 首次加载失败时还没有 adapter
								if (adapter == null) {
									adapter = new LovelistAdapter(context, itemArray, type);
									wallList.setAdapter(adapter);
								} else {
									// Appends to the rows already held, and notifyDataSetChanged
									// makes the ListView redraw with them.
									adapter.addAll(itemArray);
									adapter.notifyDataSetChanged();
								}

							} else if (result.getInt("status") == 2) {
								
							} else {
								Toast.makeText(context,
										result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();

						}

						mPullRefreshListView.onRefreshComplete();
					}
				});
	}

}
