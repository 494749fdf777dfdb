/*
 * Shows the saved play records in a grid with a thumbnail for each, and lets the user clear all
 * records or close the fragment. onCreateView calls initView, which gets the context from
 * ContextManager, builds the DAO, binds the views, attaches the listeners and then loads the
 * records. If there are no records, it shows a dialog and returns before any adapter is set.
 * Otherwise it starts one thumbnail load per record and then wraps the list in an adapter. The
 * static records and adapter fields are shared by every instance, and both the clear handler and
 * the image callbacks reach them through null checks.
 */
package com.zentavex.fragment.anothor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.zentavex.adapter.QuestionPlayRecordAdapter;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.service.AsyncImageLoader;

import java.util.ArrayList;

public class FragmentExeUserPlayrecord extends Fragment{
	private Context mContext;
	private ImageButton btnBack;
	private GridView gvPlayRecord;
	private ImageButton btnClear;
	private QuestionPlayRecordDao recordDao;
	/**
	 * The adapter is given this same list object, so clearing it in place and calling
	 * notifyDataSetChanged updates the grid without building a new adapter.
	 */
	public static ArrayList<QuestionPlayRecord> records;
	/**
	 * Stays null until a non-empty load reaches the end of initView, which is why the callbacks
	 * below check it before refreshing.
	 */
	public static QuestionPlayRecordAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_playrecord, null);
		initView(view);
		return view;
	}

	/**
	 * Must run before addListener, which attaches listeners to the buttons found here.
	 */
	private void setupView(View view){
		btnBack = (ImageButton) view.findViewById(R.id.btn_examuser_playrecord_back);
		gvPlayRecord = (GridView) view.findViewById(R.id.gv_examuser_playrecord);
		btnClear = (ImageButton) view.findViewById(R.id.btn_examuser_playrecord_clear);
	}
	
	private void addListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Closing removes this fragment directly rather than popping the back stack.
				ft.remove(FragmentExeUserPlayrecord.this);
				ft.commit();
			}
		});
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("清除所有的播放记录?");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Empties the stored records first, then the in-memory list, so
								// the grid and storage agree.
								recordDao.clearRecords();
								if (records != null) {
									records.clear();
								}
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}
	
	private void initView(View view){
		mContext = ContextManager.getContextManager().getContext();
		recordDao = new QuestionPlayRecordDao(mContext);
		final Activity activity = ContextManager.getContextManager().getActivity();
		setupView(view);
		addListener();
		records = recordDao.getPlayRecords();
		// Both a null and an empty result end here, and the grid gets no adapter from this call.
		if(null == records || records.isEmpty()){
			showNoRecordDialog();
			return;
		}
		for (int i = 0; i < records.size(); i++) {
			// Each record gets its own loader, which saves into the playrecord directory and
			// scales to half the screen width, e.g. 1080 pixels wide gives 540.
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(activity);
			asyncImageLoader.setSaveDir("/playrecord/");
			asyncImageLoader.setNewBmpWidth(WelcomeActivity.screenWidth/2);
			final QuestionPlayRecord qpr = records.get(i);
			
			String webimgpath = "http://www.studyapp.example/videoimg/"+qpr.getQuestionno()+".jpg";
			// A bitmap returned at once is set on the record below. A later non-null bitmap
			// arrives through the callback, which stores it and refreshes the grid.
			Bitmap thumbnail = asyncImageLoader.loadImage(webimgpath, new AsyncImageLoader.Callback() {
				@Override
				public void imageLoaded(String imagePath, Bitmap bitmap) {
					if (null != bitmap) {
						qpr.setBitmap(bitmap);
						// The callback can run before the adapter is assigned below. The bitmap is
						// still kept on the record, so the adapter shows it once created.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
			if(thumbnail != null){
				qpr.setBitmap(thumbnail);
			}
		}
		// Created after the loop, so any bitmaps returned at once are already on the records.
		adapter = new QuestionPlayRecordAdapter(mContext, records);
		gvPlayRecord.setAdapter(adapter);
	}
	
	private void showNoRecordDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("没有播放记录");
		builder.setNegativeButton("确定", null);
		builder.create().show();
	}

}
