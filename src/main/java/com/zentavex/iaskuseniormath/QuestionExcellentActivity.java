package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zentavex.adapter.ExcellectCourseAdapter;
import com.zentavex.entity.ExcellentCourse;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class QuestionExcellentActivity extends Activity {
	
	private TextView tvTitle;
	private GridView gvVideos;
	private ImageButton btnBack;
	private ProgressDialog pd;
	
	
	private ArrayList<ExcellentCourse> courses;
	private String que_bank,que_knowpoint,que_title;
	
	private void initDialog(){
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载...");
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch pd
	 * and gvVideos. Code 1 means courses is filled in; code 2 means the request failed. Messages
	 * that arrive after the screen was closed are dropped.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case 1:
					getVideoByKnowpointOK();
					break;
				case 2:
					// 请求失败
					pd.dismiss();
					ZentavexUtil.showText(QuestionExcellentActivity.this, "网络异常");
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Runs on a worker thread. courses is assigned before message 1 is sent, so the handler sees
	 * the new list. A null result sends message 2.
	 */
	private Runnable getVideoByKnwpoint = new Runnable() {
		@Override
		public void run() {
			try {
				String methodname = "GetVideoByKnwpoint";
				String soapAction = "http://203.0.113.10/" + methodname;
				String resultLog = methodname + "Result";
				
				SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
				request.addProperty("type", que_bank);
				request.addProperty("knwpoint", que_knowpoint);
				
				String sUrl = "http://video.service.example:881/service1.asmx";
				SoapObject result = SoapUtil.callWebService(request, sUrl, soapAction);
				if(result != null){
					Message msg = Message.obtain();
					msg.what = 1;
					
					// The result property is the method name plus "Result", e.g.
					// "GetVideoByKnwpointResult".
					String coursesXml = result.getPropertyAsString(resultLog);
					courses = ZentavexManager.getExcellentCourses(QuestionExcellentActivity.this, coursesXml, QuestionExcellentActivity.this);
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	private void getVideoByKnowpointOK() {
		pd.dismiss();
		
		// A null or empty list shows the no-data dialog and leaves the grid without an adapter.
		if(courses != null && !courses.isEmpty()){
			ExcellectCourseAdapter adapter = new ExcellectCourseAdapter(this, courses);
			gvVideos.setAdapter(adapter);
		}else{
			ZentavexUtil.showNoDataDialog(this);
		}
		
	}
	
	private void setupView(){
		tvTitle = (TextView)findViewById(R.id.tv_question_title);
		gvVideos = (GridView)findViewById(R.id.gv_excellent_videos);
		btnBack = (ImageButton)findViewById(R.id.btn_question_back);
	}
	
	private void addListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void init(){
		initDialog();
		Bundle bundle = getIntent().getExtras();
		que_bank = bundle.getString("question_bank");
		que_knowpoint = bundle.getString("question_kpoint");
		que_title = bundle.getString("question_title");
		
		setupView();
		
		tvTitle.setText(que_title);

		addListener();
		
		// The dialog is shown before the thread starts, so the dismiss in the handler always
		// follows a show.
		pd.show();
		new Thread(getVideoByKnwpoint).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_excellent);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pd.dismiss();

		// A course whose picture could not be loaded has no bitmap. After recycling, nothing may
		// draw these bitmaps again.
		if(courses != null && !courses.isEmpty()){
			for(int i=0; i<courses.size(); i++){
				if(courses.get(i).getCourseBitmap() != null){
					courses.get(i).getCourseBitmap().recycle();
				}
			}
		}
	}
}
