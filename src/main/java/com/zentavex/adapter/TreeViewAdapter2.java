/*
 * Renders a flattened knowledge-point tree as list rows, one row per node in list order, without
 * download controls. Each row's indent, text size, count label and expand icon come from the
 * node's level, child flag and expanded state. The caller changes the tree by editing the list and
 * node flags and then refreshing the adapter.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;

import java.util.List;

/**
 * 错题本、收藏夹的知识点树，不带下载。点击由列表的 OnItemClickListener 处理。
 */
public class TreeViewAdapter2 extends BaseAdapter {
	private LayoutInflater mInflater;

	private List<QuestionKnowpoint> mKnowpoints;

	private Bitmap mIconCollapse;

	private Bitmap mIconExpand;

	public TreeViewAdapter2(Context context, List<QuestionKnowpoint> objects) {
		mInflater = LayoutInflater.from(context); // 渲染器
		mKnowpoints = objects;
		// Both level-0 icons are decoded once here and shared by every row, not decoded again on
		// each bind.
		mIconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.jia);
		mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.jian);
	}

	@Override
	public int getCount() {
		return mKnowpoints.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the node; a caller needing the node reads it
		// from its own list at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_tree_knowpoint, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_tree_knowpoint_icon);
			holder.text1 = (TextView) convertView.findViewById(R.id.tv_tree_knowpoint_name);
			holder.text2 = (TextView) convertView.findViewById(R.id.tv_tree_knowpoint_total);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		QuestionKnowpoint qk = mKnowpoints.get(position);
		// Left padding is (level + 1) × 15 px, so level 0 starts at 15 px, level 1 at 30 px and
		// level 2 at 45 px.
		int level = qk.getLevel();

		// 每深一层缩进15px
		holder.icon.setPadding((level + 1) * 15, holder.icon.getPaddingTop(),
				0, holder.icon.getPaddingBottom());
		// The stored size goes to TextView.setTextSize(float), which reads it in scaled pixels.
		holder.text1.setTextSize(qk.getTextSize());
		holder.text1.setText(qk.getOutlineTitle());
		holder.text2.setTextSize(qk.getTextSize());
		// 第0层不显示题数
		if (level == 0) {
			holder.text2.setText("");
		} else {
			holder.text2.setText(qk.getCategoryCount() + "道题");
		}

		// 第0层用加减号，第1层用箭头，没有子栏目的占位不显示
		holder.icon.setVisibility(qk.isMhasChild() ? View.VISIBLE : View.INVISIBLE);
		// INVISIBLE keeps the icon's space so childless rows stay aligned with their siblings; the
		// expanded icon is chosen only when a node both has children and is expanded.
		if (level == 0) {
			holder.icon.setImageBitmap(qk.isMhasChild() && qk.isExpanded() ? mIconExpand : mIconCollapse);
		} else if (level == 1) {
			holder.icon.setImageResource(qk.isMhasChild() && qk.isExpanded() ? R.drawable.j_xia : R.drawable.j_left);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView text1;
		TextView text2;
		ImageView icon;
	}
}
