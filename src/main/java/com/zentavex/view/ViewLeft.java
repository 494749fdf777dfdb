/*
 * A list panel for picking a question type. It inflates its layout into itself and shows the
 * display labels in black. When a row is clicked, it passes that row's query key and label to the
 * registered listener.
 */
package com.zentavex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.iaskujuniormath.R;

/**
 * 题型筛选列表
 */
public class ViewLeft extends LinearLayout {
	/**
	 * These labels are read by position in parallel with keys, so both arrays must keep the same
	 * length and order. At position 2, the multiple-choice label is shown but the longer key at
	 * the same index is what gets sent.
	 */
	private final String[] items = { "所有题型", "单选题", "多选题", "填空题", "解答题" };
	// 查询时的题型，所有题型为空
	private final String[] keys = { "", "单选题", "多项选择题", "填空题", "解答题" };
	private OnSelectListener mOnSelectListener;

	public ViewLeft(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_left, this, true);
		ListView listView = (ListView) findViewById(R.id.lv_view_left);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(Color.BLACK);
				return tv;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click made before any listener is set is dropped.
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(keys[position], items[position]);
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public interface OnSelectListener {
		public void getValue(String key, String showText);
	}
}
