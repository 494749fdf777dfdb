/*
 * Feeds banner images to an adapter view as an endless strip: a non-empty list reports
 * Integer.MAX_VALUE items and each position maps back onto the list by remainder. Binding a
 * position also updates a shared static title view and attaches a click that opens the questions
 * for that banner's knowledge point.
 */
package com.zentavex.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.iaskuseniormath.QuestionShowActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 首页 banner 图片适配器，位置对图片数取余，可无限循环
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Map<String, Object>> banners;

	public ImageAdapter(Context context, ArrayList<Map<String, Object>> banners) {
		this.mContext = context;
		this.banners = banners;
	}

	@Override
	public int getCount() {
		// An empty list reports zero items, which keeps the remainder below from dividing by zero.
		return banners.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return banners.get(position % banners.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ImageView(mContext);
			((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// Positions map by remainder: with 3 banners, position 7 shows banner 1.
		final Map<String, Object> banner = banners.get(position % banners.size());
		((ImageView) convertView).setImageBitmap((Bitmap) banner.get("bitmap"));
		// 图片上的标题
		FragmentExeHome.tvBannerTitle.setText((String) banner.get("describe"));
		// 点击进入该知识点的习题
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionShowActivity.class);
				intent.putExtra("question_bank", (String) banner.get("type"));
				intent.putExtra("question_kpoint", (String) banner.get("knowpoint"));
				intent.putExtra("question_title", (String) banner.get("describe"));
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
