/*
 * Backs the animated-explanation video list: each row shows a question name in a ScrollTextView
 * beside its thumbnail, and tapping the thumbnail opens VideoPlayActivity on a local video file.
 * Rows are recycled through a ViewHolder stored as the view's tag. Binding only fills the views
 * and attaches a click listener, and openVideo builds the intent when the tap happens. Unlike the
 * featured-course adapter, no login or VIP check comes before playback.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.view.ScrollTextView;

import java.util.ArrayList;

/**
 * 动画详解列表适配器
 */
public class QuestionHomeVideoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<QuestionHomeVideo> data;
	private LayoutInflater inflater;

	public QuestionHomeVideoAdapter(Context context,
			ArrayList<QuestionHomeVideo> data) {
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Question numbers must be decimal longs; anything else makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(data.get(position).getQuestionno());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		QuestionHomeVideo qhv = data.get(position);
		
		if(convertView==null){
			convertView = inflater.inflate(R.layout.home_data_item, null);
			
			holder = new ViewHolder();
			holder.imgView = (ImageView)convertView.findViewById(R.id.home_data_img);
			holder.textView = (ScrollTextView)convertView.findViewById(R.id.home_data_content);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.textView.setText(qhv.getQname());
		if(qhv.getBmp()!=null){
			holder.imgView.setImageBitmap(qhv.getBmp());
		}else{
			// 复用的行不留上一项的图片
			holder.imgView.setImageDrawable(null);
		}
		
		// The listener keeps only the position, so openVideo reads whatever entry sits at that
		// index in the list at the moment of the tap.
		holder.imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideo(position);
			}
		});
		
		return convertView;
	}
	/**
	 * Builds the path from the question number and maker, e.g. "88" and "m2" give QUE_PATH
	 * followed by "videos/88_m2.mp4", and passes the number as "questionid" alongside it.
	 */
	private void openVideo(int position){
		QuestionHomeVideo qhv = data.get(position);
		Intent intent = new Intent();
		intent.setClass(context, VideoPlayActivity.class);
		String video_path = WelcomeActivity.QUE_PATH
				+ "videos/" + qhv.getQuestionno() + "_"
				+ qhv.getMaker() + ".mp4";
		intent.putExtra("questionid", qhv.getQuestionno());
		intent.putExtra("video_path", video_path);
		context.startActivity(intent);
	}
	/**
	 * Holds the row's thumbnail and scrolling caption so recycled rows skip the view lookups.
	 */
	private class ViewHolder{
		private ImageView imgView;
		private ScrollTextView textView;
		
	}
}
