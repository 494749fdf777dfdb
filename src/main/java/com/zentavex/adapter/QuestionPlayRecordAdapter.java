/*
 * Shows each saved video play record as a row with its thumbnail and question number, and opens
 * the video player for that record when the row is tapped. The list passed in is held by
 * reference, so rows reflect that list's current contents whenever the list view rebinds. Rows are
 * recycled through a ViewHolder kept in each view's tag.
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

import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;

import java.util.ArrayList;

/**
 * 播放记录适配器：缩略图和题号，点击继续播放
 */
public class QuestionPlayRecordAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<QuestionPlayRecord> records;

	public QuestionPlayRecordAdapter(Context mContext, ArrayList<QuestionPlayRecord> records) {
		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// two child views are looked up once; later binds take them from the tag instead of
		// calling findViewById again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_play_record, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_play_record_img);
			holder.text = (TextView) convertView.findViewById(R.id.tv_play_record_qno);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The record is final so the click listener below can capture it; since a recycled row is
		// rebound to other positions, the listener is replaced on every bind and always opens the
		// record currently shown.
		final QuestionPlayRecord record = records.get(position);
		holder.image.setImageBitmap(record.getBitmap());
		holder.text.setText("题号：" + record.getQuestionno());
		// 从上次的位置继续播放
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, VideoPlayActivity.class);
				// The question number goes under the key questionid and the stored path under
				// video_path; the saved playback position itself is not put in the intent.
				intent.putExtra("questionid", record.getQuestionno());
				intent.putExtra("video_path", record.getVideopath());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		TextView text;
	}
}
