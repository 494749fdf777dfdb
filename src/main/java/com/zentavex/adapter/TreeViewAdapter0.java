/*
 * Maps the same kind of knowledge-point list onto the same row layout as TreeViewAdapter, but
 * without caching: rows show indentation, level icons and, for rows whose level is neither 0 nor
 * 1, a question-count icon. Tapping that icon opens QuestionExcellentActivity for the point using
 * the Excellent_Qbank bank. Every call to getView inflates a new row and ignores convertView, so
 * no recycled state carries over between points.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionExcellentActivity;

import java.util.List;

public class TreeViewAdapter0 extends BaseAdapter {
	private LayoutInflater mInflater;

	private List<QuestionKnowpoint> mKnowpoints;

	private Bitmap mIconCollapse;

	private Bitmap mIconExpand;

	private Context mContext;
	
	public TreeViewAdapter0(Context context, List<QuestionKnowpoint> objects) {
		mContext = context;
		mInflater = LayoutInflater.from(context); // 渲染器
		mKnowpoints = objects;
		mIconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.jia);
		mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.jian);
	}

	@Override
	public int getCount() {
		return mKnowpoints.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the QuestionKnowpoint, so callers look items up in
		// mKnowpoints.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh inflate on each call means no field has to be reset, at the cost of building new
		// views for every bind.
		convertView = mInflater.inflate(R.layout.item_exeque_category, null);
		ViewHolder holder = new ViewHolder();
		holder.text1 = (TextView) convertView.findViewById(R.id.text_name);
		holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		holder.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
		holder.text2 = (TextView) convertView.findViewById(R.id.text_total);
		convertView.setTag(holder);
		
		int level = mKnowpoints.get(position).getLevel();
		
		// Indents 15 pixels per level plus one, e.g. 30 for level 1.
		holder.icon.setPadding((level + 1) * 15, holder.icon.getPaddingTop(),
				0, holder.icon.getPaddingBottom());
		String name = mKnowpoints.get(position)
				.getOutlineTitle();
		int count = mKnowpoints.get(position).getCategoryCount();
		holder.text1.setTextSize(mKnowpoints.get(position).getTextSize());
		holder.text1.setText(name);
		// Level 0 and 1 rows never offer the question list; deeper rows with no questions hide
		// icon2 but keep its space.
		if (mKnowpoints.get(position).getLevel() == 0) {
			holder.icon2.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).getLevel() == 1) {
			holder.icon2.setVisibility(View.GONE);
		} else if (count == 0) {
			holder.icon2.setVisibility(View.INVISIBLE);
		} else {
			holder.icon2.setVisibility(View.VISIBLE);
		}
		
		// Level 0 uses the plus and minus bitmaps and level 1 the arrow drawables; childless rows
		// keep the icon invisible so the titles stay aligned.
		if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == false
				&& level == 0) {
			holder.icon.setImageBitmap(mIconCollapse);
		} else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == true
				&& level == 0) {
			holder.icon.setImageBitmap(mIconExpand);
		} else if (mKnowpoints.get(position).isMhasChild() == false
				&& level == 0) {
			holder.icon.setImageBitmap(mIconCollapse);
			holder.icon.setVisibility(View.INVISIBLE);
		}
		
		else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == false
				&& level == 1) {
			holder.icon.setImageResource(R.drawable.j_left);
		} else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == true
				&& level == 1) {
			holder.icon.setImageResource(R.drawable.j_xia);
		} else if (mKnowpoints.get(position).isMhasChild() == false
				&& level == 1) {
			holder.icon.setImageResource(R.drawable.j_left);
			holder.icon.setVisibility(View.INVISIBLE);
		}
		else if (mKnowpoints.get(position).isMhasChild() == false
				&& level == 2) {
			holder.icon.setVisibility(View.INVISIBLE);
		}
		
		// position is captured as final, and since the row is never reused, the listener always
		// opens this position's point.
		holder.icon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionExcellentActivity.class);
				Bundle bd = new Bundle();
				bd.putString("question_bank", Constants.Excellent_Qbank);
				bd.putString("question_kpoint", mKnowpoints.get(position).getId());
				bd.putString("question_title", mKnowpoints.get(position).getOutlineTitle());
				
				intent.putExtras(bd);
				mContext.startActivity(intent);
			}
		});
		

		return convertView;
	}

	static class ViewHolder {
		TextView text1;
		TextView text2;
		ImageView icon;
		ImageView icon2;
	}
}
