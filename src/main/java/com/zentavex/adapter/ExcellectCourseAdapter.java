/*
 * Backs a list of featured teacher videos, showing each course's bitmap and name and starting
 * playback when the image is tapped. Playback goes through VideoPlayActivity with a local file
 * path built from the course number and product. A tap plays only when the first-login flag or the
 * VIP flag in Constants is set; otherwise ZentavexUtil shows the pay dialog. Rows are recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.constant.Constants;
import com.zentavex.entity.ExcellentCourse;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

/**
 * 
 * ClassName: ExcellectCourseAdapter
 * @Description: 名师视频适配器
 */
public class ExcellectCourseAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Caches the row's image and caption views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text;
	}
	
	private ArrayList<ExcellentCourse> data;
	
	public ExcellectCourseAdapter(Context mContext, ArrayList<ExcellentCourse> data){
		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
		this.data = data;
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
		// The course number must parse as a long; otherwise parseLong throws
		// NumberFormatException.
		return Long.parseLong(data.get(position).getCourseno());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_excellent_course, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.excellent_data_img);
			holder.text = (TextView)convertView.findViewById(R.id.excellent_data_content);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ExcellentCourse ec = data.get(position);
		// Captured as finals so the listener built below uses the entry bound now; rebinding the
		// row to another entry replaces that listener.
		final String courseno = ec.getCourseno();
		final String courseProduct = ec.getCourseProduct();
		holder.image.setImageBitmap(ec.getCourseBitmap());
		holder.text.setText(ec.getCourseName());
		// A new listener is set on every bind, replacing the one left from the row's previous
		// entry.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flags are read at tap time, not at bind time, so a change made after the
				// list is shown applies to the next tap.
				if(Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP){
					Intent intent = new Intent();
					intent.setClass(mContext, VideoPlayActivity.class);
					// For course number "1203" and product "a", the path is QUE_PATH followed by
					// "videos/1203_a.mp4".
					String video_path = WelcomeActivity.QUE_PATH
							+ "videos/" + courseno + "_"
							+ courseProduct + ".mp4";
					intent.putExtra("questionid", courseno);
					intent.putExtra("video_path", video_path);
					mContext.startActivity(intent);
				}else{
					ZentavexUtil.showPayDialog(mContext);
				}
			}
		});
		return convertView;
	}
}
