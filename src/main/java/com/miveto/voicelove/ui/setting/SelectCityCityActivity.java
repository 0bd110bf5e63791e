/*
 * Shows the cities of one province as a list and hands the tapped city back to the caller.
 * onCreate reads the province name from the launching intent and looks up its city array in
 * CityConst.cities. initComponent then fills the list, and bindEvent wires the back button and the
 * row clicks. A tap returns both the city and the province in a result intent with code SELECT_OK
 * and closes the screen. The back button closes it without setting a result.
 */
package com.miveto.voicelove.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CityConst;

/**
 * 
 * @ClassName: SelectCityCityActivity
 * @Description: 选择城市
 * 
 */
public class SelectCityCityActivity extends BaseActivity {

	public static final String KEY_PROVINCE = "province";
	public static final String KEY_CITY = "city";

	public static final int SELECT_OK = 1;

	// UI 引用
	private ListView list_city;// 城市列表

	private String[] cityData;
	private String province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city_province);
		// With no extras at all, the screen shows a toast and closes before any view is bound, so
		// initComponent never runs without a province.
		if (getIntent().getExtras() == null) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		province = getIntent().getStringExtra(KEY_PROVINCE);
		// This one array backs both the adapter and the click handler, which indexes it by list
		// position.
		cityData = CityConst.cities.get(province);

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		list_city = (ListView) findViewById(R.id.listView);

		((TextView) findViewById(R.id.tvTopTitle)).setText("城市");

		list_city.setAdapter(new ArrayAdapter<String>(this,
				R.layout.simple_text_item, cityData));
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		list_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The adapter was built from cityData, so a row's position indexes the same array;
				// for example, row 0 returns cityData[0].
				intent.putExtra(KEY_CITY, cityData[position]);
				intent.putExtra(KEY_PROVINCE, province);
				setResult(SELECT_OK, intent);
				finish();
			}
		});
	}
}
