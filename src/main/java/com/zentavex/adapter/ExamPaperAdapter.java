/*
 * Backs a list of exam papers, binding each ExamPaper's name into one TextView per row and reusing
 * rows through a ViewHolder kept as the view's tag. The list passed in is held by reference, so
 * its current size and order drive every count, item and id lookup.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentavex.entity.ExamPaper;
import com.zentavex.iaskujuniormath.R;

import java.util.ArrayList;

/**
 * 
 * ClassName: ExamPaperAdapter
 * @Description: 试卷列表适配器
 */
public class ExamPaperAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;

	private ArrayList<ExamPaper> exams;
	
	public ExamPaperAdapter(Context context, ArrayList<ExamPaper> exams){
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
		// The id is the exam id parsed as a long, e.g. "305" gives 305; an id that is not a
		// decimal number makes parseLong throw NumberFormatException.
		return Long.parseLong(exams.get(position).getExamid());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ExamPaper exam = exams.get(position);
		// Only a freshly inflated row needs its TextView found and its holder tagged; a recycled
		// row recovers the same holder from its tag and skips findViewById.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_exampaper, null);
			holder = new ViewHolder();
			holder.tvExamName = (TextView) convertView.findViewById(R.id.tv_exampaper_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.tvExamName.setText(exam.getExamname());
		
		return convertView;
	}
	
	private class ViewHolder{
		private TextView tvExamName;
	}
}
