/*
 * A horizontal bar of toggle buttons, each tied to a popup shown below the bar. setValue inflates
 * a button and creates its popup, storing them in two parallel lists under the same index.
 * Checking a button closes any open popup and shows its own, and unchecking it closes that popup.
 * However a popup is dismissed, its button is unchecked. onPressBack closes the first popup that
 * is showing and reports whether it found one.
 */
package com.zentavex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.zentavex.iaskujuniormath.R;

import java.util.ArrayList;

/**
 * 筛选按钮栏：每个按钮点开后在下方弹出对应的选择布局
 */
public class ExpandTabView extends LinearLayout {
	private ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();
	private ArrayList<PopupWindow> popups = new ArrayList<PopupWindow>();

	public ExpandTabView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * 添加一个按钮及其弹出布局
	 */
	public void setValue(String title, View popupView) {
		final ToggleButton button = (ToggleButton) LayoutInflater.from(getContext())
				.inflate(R.layout.view_expand_tab, this, false);
		addView(button);
		buttons.add(button);
		// The index of the new button in buttons equals the index of its popup in popups, because
		// both are appended once per call.
		final int index = buttons.size() - 1;
		setTitle(title, index);

		final PopupWindow popup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that touches outside the popup can dismiss it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Unchecking on dismiss keeps the button state in line when the popup closes by an
				// outside touch, the back key or onPressBack.
				button.setChecked(false);
			}
		});
		popups.add(popup);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (button.isChecked()) {
					// Closing the open popup first means at most one popup shows at a time, so
					// stopping after the first match in onPressBack is enough.
					onPressBack();
					popup.showAsDropDown(ExpandTabView.this);
				} else {
					popup.dismiss();
				}
			}
		});
	}

	public String getTitle(int position) {
		return buttons.get(position).getText().toString();
	}

	public void setTitle(String title, int position) {
		ToggleButton button = buttons.get(position);
		// The same title is used for the on, off and current text, so checking a button does not
		// change its label.
		button.setTextOn(title);
		button.setTextOff(title);
		button.setText(title);
	}

	/**
	 * 关闭打开的弹出布局，有关闭的返回 true
	 */
	public boolean onPressBack() {
		for (PopupWindow popup : popups) {
			if (popup.isShowing()) {
				popup.dismiss();
				return true;
			}
		}
		return false;
	}
}
