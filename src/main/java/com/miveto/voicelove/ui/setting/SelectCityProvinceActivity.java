/*
 * Lists every province from CityConst.province and, on a tap, opens SelectCityCityActivity for
 * that province with startActivityForResult. When the city screen returns SELECT_OK, the city and
 * province it sent back are copied into a new result intent. That intent is set with this screen's
 * own SELECT_OK and this screen closes too, so the caller gets both values from one pick. Backing
 * out of the city screen leaves this list open for another choice.
 */
package com.miveto.voicelove.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CityConst;

/**
 * 
 * @ClassName: SelectCityProvinceActivity
 * @Description: 选择城市的省级城市
 * 
 */
public class SelectCityProvinceActivity extends BaseActivity {

	public static final int SELECT_OK = 1;// 返回码

	// request码
	private static final int requestCity = 1;

	// UI 引用
	private ListView list_province;// 省份列表
	private String[] province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city_province);

		province = CityConst.province;

		initComponent();
		bindEvent();
	}

	private void initComponent() {
		list_province = (ListView) findViewById(R.id.listView);

		((TextView) findViewById(R.id.tvTopTitle)).setText("城市");

		list_province.setAdapter(new ArrayAdapter<String>(this,
				R.layout.simple_text_item_with_right_arrow, province));
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		list_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The province name is the only input SelectCityCityActivity needs; without this
				// extra it closes at once with an error toast.
				Intent intent = new Intent(SelectCityProvinceActivity.this,
						SelectCityCityActivity.class);
				intent.putExtra(SelectCityCityActivity.KEY_PROVINCE,
						province[position]);
				// The request code is sent, but onActivityResult tests only the result code.
				startActivityForResult(intent, requestCity);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A city screen closed with its back button sets no result, so resultCode is
		// RESULT_CANCELED (0) and this branch is skipped.
		if (resultCode == SelectCityCityActivity.SELECT_OK) {
			// 返回选中的城市
			String city = data
					.getStringExtra(SelectCityCityActivity.KEY_CITY);
			// This local shadows the province array field; the value here is the one the city
			// screen echoed back.
			String province = data
					.getStringExtra(SelectCityCityActivity.KEY_PROVINCE);

			Intent intent = new Intent();
			intent.putExtra(SelectCityCityActivity.KEY_CITY, city);
			intent.putExtra(SelectCityCityActivity.KEY_PROVINCE, province);
			setResult(SELECT_OK, intent);
			finish();

		}
	}
}
