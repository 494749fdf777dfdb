/*
 * Backs a list of provinces with paper counts, showing each province name and its total in two
 * TextViews per row. Rows are inflated once and recycled, with the two views cached in a
 * ViewHolder stored as the row's tag. The list given to the constructor is held by reference and
 * read on every call.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.iaskujuniormath.R;

import java.util.ArrayList;

/**
 * 
 * 按省份试卷适配器
 */
public class ExamPaperByProvinceAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	private ArrayList<ExamPaperProvince> exams;

	public ExamPaperByProvinceAdapter(Context context,
			ArrayList<ExamPaperProvince> exams) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.exams = exams;
	}

	@Override
	public int getCount() {
		return exams.size();
	}

	@Override
	public Object getItem(int position) {
		return exams.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the other adapters, the id is just the row position, so an entry's id changes if
		// entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ExamPaperProvince ep = exams.get(position);
		// Only a freshly inflated row needs both views found and its holder tagged; a recycled row
		// reuses the tagged holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_exampaper_byprovince,
					null);
			holder = new ViewHolder();
			holder.tvExamName = (TextView) convertView
					.findViewById(R.id.tv_paper_byprovince_name);
			holder.tvExamTotal = (TextView) convertView
					.findViewById(R.id.tv_paper_byprovince_total);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvExamName.setText(ep.getProvince());
		// The total is wrapped in a count phrase, e.g. a total of 12 shows as "(共12份试卷)".
		holder.tvExamTotal.setText("(共" + ep.getTotal() + "份试卷)");

		return convertView;
	}

	private class ViewHolder {
		private TextView tvExamName;
		private TextView tvExamTotal;
	}
}
