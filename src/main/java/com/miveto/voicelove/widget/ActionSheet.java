/*
 * Bottom-sheet menu built in showMenu from items added earlier, with a cancel button last. Call
 * setCancelButtonTitle, addItems and setItemClickListener before showMenu. Each showMenu call
 * rebuilds every button from the current item list.
 */
package com.miveto.voicelove.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miveto.voicelove.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 底部弹出菜单：每项一个按钮，最后是取消按钮。文字颜色取自主题的 actionSheetTextColor
 * （调用方先 setTheme(R.style.ActionSheetStyleIOS7)）。
 */
public class ActionSheet extends Dialog {

	public interface MenuItemClickListener {
		void onItemClick(int itemPosition);
	}

	private final List<String> items = new ArrayList<String>();
	private final int textColor;
	private String cancelTitle;
	private MenuItemClickListener listener;

	public ActionSheet(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { R.attr.actionSheetTextColor });
		// Color.BLUE is used when the theme has no actionSheetTextColor.
		textColor = a.getColor(0, Color.BLUE);
		a.recycle();
	}

	public void setCancelButtonTitle(String title) {
		cancelTitle = title;
	}

	public void addItems(String... titles) {
		items.addAll(Arrays.asList(titles));
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		this.listener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
	}

	public void showMenu() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 最后一个（position == items.size()）是取消按钮
		for (int i = 0; i <= items.size(); i++) {
			final int position = i;
			Button button = new Button(getContext());
			button.setTextColor(textColor);
			// If no cancel title was set, the last button shows no text.
			button.setText(i < items.size() ? items.get(i) : cancelTitle);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed first. Only item buttons reach the listener, with
					// 0-based positions in the order items were added.
					dismiss();
					if (position < items.size() && listener != null)
						listener.onItemClick(position);
				}
			});
			layout.addView(button, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		setContentView(layout);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		show();
	}
}
