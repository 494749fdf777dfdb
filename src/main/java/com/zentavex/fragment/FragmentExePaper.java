/*
 * Lists the provinces that have exam papers and opens a per-province paper list on tap. On first
 * display it shows a progress dialog and fetches the provinces over SOAP on a worker thread. The
 * worker parses the reply into the static provinces list and messages mHandler, which binds the
 * adapter on the main thread. Because the list is static it outlives the fragment, so later views
 * reuse it without another request.
 */
package com.zentavex.fragment;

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

import com.zentavex.adapter.ExamPaperByProvinceAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.fragment.anothor.FragmentExePaperByProvince;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * 试卷页面 按省份列出试卷
 */
public class FragmentExePaper extends Fragment {
	/** 选中的省份，FragmentExePaperByProvince 按它查询试卷 */
	public static String EXAM_PROVINCE;

	private ImageButton btnSearch;
	private ListView lvProvince;
	private ProgressDialog pd;
	private Context mContext;
	/** 省份列表 */
	private static ArrayList<ExamPaperProvince> provinces;

	private static final String WSDL_URL2 = "http://video1.quizhost.example:88/service.asmx";
	private static final String NAMESPACE = "http://www.quizhost.example:8088/";
	private static final String METHOD_NAME = "GetExamProvince";
	private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
	private static final String RESULT_LOG = METHOD_NAME + "Result";

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the fragment and
	 * handleMessage runs there: what 1 means the list is ready, what 2 means the fetch failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getExamProvince();
				break;
			case 2:
				pd.dismiss();
				ZentavexUtil.showNoDataDialog(mContext);
				break;
			default:
				break;
			}
		}
	};

	// 获取有试卷的省份
	private Runnable getExamProvince = new Runnable() {
		@Override
		public void run() {
			try {
				SoapObject req = new SoapObject(NAMESPACE, METHOD_NAME);
				req.addProperty("grade", Constants.CLASSNAME);
				req.addProperty("subjectname", Constants.SUBJECTNAME);
				SoapObject res = SoapUtil.callWebService(req, WSDL_URL2, SOAP_ACTION);
				// Any exception here, including a null response or a parse failure, skips the
				// success message and sends 2 instead, so the dialog is dismissed either way.
				provinces = ZentavexManager.getAllExamByProvince(res.getProperty(RESULT_LOG).toString());
				mHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	private void getExamProvince() {
		pd.dismiss();
		lvProvince.setAdapter(new ExamPaperByProvinceAdapter(mContext, provinces));
	}

	private void setupView(View view) {
		btnSearch = (ImageButton) view.findViewById(R.id.btn_exepaper_search);
		lvProvince = (ListView) view.findViewById(R.id.lv_exepaper_province);
	}

	private void addListener() {
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});
		lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The static is set before the transaction commits; add places the new fragment
				// over this one in realtabcontent without removing this one.
				EXAM_PROVINCE = provinces.get(position).getProvince();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(R.id.realtabcontent, new FragmentExePaperByProvince());
				ft.commit();
			}
		});
	}

	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		setupView(view);
		addListener();
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
		// A null or empty list triggers the fetch; a cached list is bound straight away on the
		// main thread.
		if (provinces == null || provinces.isEmpty()) {
			pd.show();
			new Thread(getExamProvince).start();
		} else {
			getExamProvince();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exepaper, null);
		initView(view);
		return view;
	}
}
