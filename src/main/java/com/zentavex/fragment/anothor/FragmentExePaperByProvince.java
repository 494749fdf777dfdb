/*
 * Lists the exam papers of the province chosen in FragmentExePaper. initView shows a progress
 * dialog and starts a worker thread that calls GetAllExam with grade, subject and province. The
 * thread parses the reply into the static exams_bypro and posts what=1; the handler then dismisses
 * the dialog and binds the list. Tapping a paper opens ExamPaperActivity with that ExamPaper, the
 * search button opens QuestionSearchActivity, and back removes this fragment.
 */
package com.zentavex.fragment.anothor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.adapter.ExamPaperAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.ExamPaper;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class FragmentExePaperByProvince extends Fragment {
	
	private ImageButton btnBack;
	private ImageButton btnSearch;
	private TextView tvProvince;
	private ListView lvByProvince;
	private ProgressDialog pd;
	
	private Context mContext;
	/**
	 * Written on the worker thread and read on the handler's thread only after what=1, so binding
	 * and item clicks see the parsed list.
	 */
	private static ArrayList<ExamPaper> exams_bypro;
	private ExamPaperAdapter epAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exampaper_byprovince, null);
		initView(view);
		return view;
	}
	
	/**
	 * what=1 means exams_bypro has been filled and can be shown; what=2 means the request failed.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				getExamByProvince();
				break;
			case 2:
				pd.dismiss();
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			}
		};
	};
	
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
		// Shown as soon as the view is built. Dismissed when the list arrives or the request fails.
		pd.show();
	}
	
	private static final String WSDL_URL2 = "http://video1.quizhost.example:88/service.asmx";
	private static final String NAMESPACE = "http://www.quizhost.example:8088/";
	private static final String METHOD_NAME = "GetAllExam";
	private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
	private static final String RESULT_LOG = METHOD_NAME + "Result";
	
	private Runnable getExamByProvince = new Runnable(){
		@Override
		public void run() {
			SoapObject req = new SoapObject(NAMESPACE, METHOD_NAME);
			req.addProperty("grade", Constants.CLASSNAME);
			req.addProperty("subjectname", Constants.SUBJECTNAME);
			req.addProperty("prv", FragmentExePaper.EXAM_PROVINCE);
			SoapObject res = SoapUtil.callWebService(req, WSDL_URL2, SOAP_ACTION);
			// A null reply is reported as what=2 and leaves exams_bypro as it was.
			if (res == null) {
				mHandler.sendEmptyMessage(2);
				return;
			}
			exams_bypro = ZentavexManager.getAllExam(res.getProperty(RESULT_LOG).toString());
			Message msg = Message.obtain();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};
	
	private void getExamByProvince(){
		pd.dismiss();
		// The adapter gets the same list that item clicks index into, so a row's position is its
		// paper's position.
		epAdapter = new ExamPaperAdapter(mContext, exams_bypro);
		lvByProvince.setAdapter(epAdapter);
	}

	private void initView(View view){
		mContext = ContextManager.getContextManager().getContext();
		// Must run first, because the province label and the listeners use the views it finds.
		setupView(view);
		tvProvince.setText(FragmentExePaper.EXAM_PROVINCE);
		addListener();
		// The dialog exists before the thread starts, so either handler case can dismiss it.
		initDialog();
		new Thread(getExamByProvince).start();
	}

	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_exampaper_byprovince_back);
		btnSearch = (ImageButton) view.findViewById(R.id.btn_exampaper_byprovince_search);
		lvByProvince = (ListView) view.findViewById(R.id.lv_exampaper_byprovince);
		tvProvince = (TextView) view.findViewById(R.id.tv_exampaper_province);
	}

	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExePaperByProvince.this);
				ft.commit();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});
		lvByProvince.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, ExamPaperActivity.class);
				ExamPaper exam = exams_bypro.get(position);
				intent.putExtra("question_nos", exam);
				mContext.startActivity(intent);
			}
		});
	}
}
