/*
 * Shows one question bank's knowledge points as an expandable tree in a list, loading the data
 * from a SOAP service on worker threads. On view creation it clears the node lists and then takes
 * one of three paths. If no bank id is stored in Constants, it requests the bank list, picks a
 * bank from the reply, and chains into the knowledge-point request. If a bank id is stored but no
 * reply is cached in the static string, it fetches only the knowledge points. If both are present,
 * it parses the cached reply again. Worker results reach the UI thread through mHandler, which
 * builds the adapter. Tapping a parent row expands or collapses it in place; tapping a leaf opens
 * the question screen.
 */
package com.zentavex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentavex.adapter.TreeViewAdapter0;
import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionExcellentActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeExcellent extends Fragment {
	private ImageButton btnSearch;
	private ListView lvExcellent;

	private Context mContext;
	private TreeViewAdapter0 adapter;
	
	/**
	 * Raw knowledge-point reply. It is static so it outlives the fragment; when it is non-empty,
	 * later creations parse it again instead of calling the service.
	 */
	private static String Knowpoint_String;
	/**
	 * Rows currently shown, in display order. The adapter reads this list, so the click handler
	 * edits it and then notifies the adapter.
	 */
	private static ArrayList<QuestionKnowpoint> mVisibleKnowpoints = new ArrayList<QuestionKnowpoint>();
	/**
	 * Every parsed node, whether shown or not. Expanding searches this list for children.
	 */
	private static ArrayList<QuestionKnowpoint> mKnowpoints = new ArrayList<QuestionKnowpoint>();
	
	private ProgressDialog pd;

	/**
	 * Created with the fragment on the UI thread, so results posted by the worker threads are
	 * applied here, where views may be touched. Message 1 carries the bank list, message 2 the
	 * knowledge points, and message 3 says a call failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				getAppQbank(msg);
				break;
			case 2:
				getKnowpointOk(msg);
				break;
			case 3:
				// pd is created in initView before any worker thread starts, so it exists by the
				// time a message arrives.
				pd.dismiss();
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			default:
				break;
			}
		}
	};

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	
	/**
	 * Runs on a worker thread. A null response is posted as message 3.
	 */
	private Runnable getAppQbank = new Runnable() {
		@Override
		public void run() {
			String METHOD_NAME = "GetAppQbank";
			String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
			String RESULT_LOG = METHOD_NAME + "Result";

			// 填充查询参数
			SoapObject request = new SoapObject("http://203.0.113.10/",
					METHOD_NAME);

			request.addProperty("classname", Constants.CLASSNAME);
			request.addProperty("subjectname", Constants.SUBJECTNAME);

			SoapObject result = SoapUtil.callWebService(request,
					"http://video1.quizservice.example:881/service1.asmx", SOAP_ACTION);

			if (result != null) {
				Message message = Message.obtain();
				message.what = 1;
				// The payload is the property named GetAppQbankResult. The handler turns it into
				// text with toString.
				message.obj = result.getProperty(RESULT_LOG);

				mHandler.sendMessage(message);
			} else {
				mHandler.sendEmptyMessage(3);
			}

		}
	};
	
	/**
	 * Proceeds only if the reply contains "专题"; otherwise the dialog is closed. It takes the last
	 * ';'-separated entry and keeps the text before its first ':'. For example, "a:1;b:2" gives "b".
	 */
	private void getAppQbank(Message msg) {
		String str = msg.obj.toString();
		System.out.println("value=》" + str);
		if (str.contains("专题")) {
			String strs[] = str.split(";");
			// The bank id stored here is sent by the second request. It also lets initView skip
			// the first request on later creations.
			Constants.Excellent_Qbank = strs[strs.length-1].split(":")[0];
			System.out.println(Constants.Excellent_Qbank);
			// The progress dialog stays open until getKnowpointOk dismisses it.
			new Thread(getAllKnowpointByQbank).start();
		} else {
			pd.dismiss();
		}
		
	}
	
	private Runnable getAllKnowpointByQbank = new Runnable() {
		@Override
		public void run() {
			String methodname = "GetAllKnownpoint1";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultLog = methodname + "Result";

			// 填充查询参数
			SoapObject request = new SoapObject("http://203.0.113.10/",
					methodname);
			
			// Sends the bank id set by getAppQbank, or the one kept in Constants from an earlier
			// run.
			request.addProperty("type", Constants.Excellent_Qbank);

			SoapObject result = SoapUtil.callWebService(request,
					"http://video1.quizservice.example:881/service1.asmx", soapAction);
			
			if (result != null) {
				Message message = Message.obtain();
				message.what = 2;
				message.obj = result.getProperty(resultLog);

				mHandler.sendMessage(message);
			} else {
				mHandler.sendEmptyMessage(3);
			}

		}
	};
	
	/**
	 * Only level-0 rows are shown at first. mKnowpoints keeps every node and is the source for
	 * expanding.
	 */
	private void setAdapter(String knowpoint) {
		// This replaces the list object, but the visible list is only appended to, so callers must
		// clear it first, as initView does.
		mKnowpoints = ZentavexManager.getQueCategories(knowpoint);
		for (int i = 0; i < mKnowpoints.size(); i++) {		
			if (mKnowpoints.get(i).getLevel() == 0) {
				mVisibleKnowpoints.add(mKnowpoints.get(i));
			}
		}
		// Sorting runs after the level-0 rows are picked, so those rows keep reply order. Only the
		// order used when inserting children changes.
		Collections.sort(mKnowpoints);
		adapter = new TreeViewAdapter0(mContext,mVisibleKnowpoints);
		lvExcellent.setAdapter(adapter);
	}
	
	/**
	 * The dialog is closed before parsing, so it also closes when the reply yields no rows.
	 */
	private void getKnowpointOk(Message msg) {
		pd.dismiss();
		Knowpoint_String = msg.obj.toString();
		System.out.println(Knowpoint_String);
		setAdapter(Knowpoint_String);
	}
	
	private void initView(View view) {
		// The context comes from ContextManager rather than from the fragment's own activity; the
		// dialog and intents use it.
		mContext = ContextManager.getContextManager().getContext();
		
		setupView(view);
		addListener();
		initDialog();
		
		// Both lists are static, so without clearing, rows from an earlier view would be added a
		// second time.
		mKnowpoints.clear();
		mVisibleKnowpoints.clear();
		
		if (Constants.Excellent_Qbank == null || "".equals(Constants.Excellent_Qbank)) {
			pd.show();
			new Thread(getAppQbank).start();
		}else{
			setAllKnowpoint();
		}
		
	}
	
	private void setAllKnowpoint(){
		if (Knowpoint_String == null || "".equals(Knowpoint_String)) {
			pd.show();
			new Thread(getAllKnowpointByQbank).start();
		}else{
			setAdapter(Knowpoint_String);
		}
	}
	
	private void setupView(View view){
		btnSearch = (ImageButton) view.findViewById(R.id.btn_examexcellect_search);
		lvExcellent = (ListView) view.findViewById(R.id.lv_exam_excellect);
	}
	
	private void addListener() {
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				startActivity(intent);
			}
		});
		
		this.lvExcellent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Rows with children toggle open or closed; rows without children may open the
				// question screen.
				if (mVisibleKnowpoints.get(position).isMhasChild()) {

					if (mVisibleKnowpoints.get(position).isExpanded()) {
						mVisibleKnowpoints.get(position).setExpanded(false);
						QuestionKnowpoint knowpoint = mVisibleKnowpoints
								.get(position);
						ArrayList<QuestionKnowpoint> temp = new ArrayList<QuestionKnowpoint>();
						// Collapsing gathers the run of following rows whose level is greater than
						// the tapped row's, which covers shown descendants at any depth. For
						// example, with levels 0,1,2,1,0, tapping index 0 gathers indices 1 to 3
						// and stops at the next 0.
						int i = position + 1;
						while (i < mVisibleKnowpoints.size()
								&& knowpoint.getLevel() < mVisibleKnowpoints
										.get(i).getLevel()) {
							temp.add(mVisibleKnowpoints.get(i));
							i++;
						}

						// Descendants keep their own expanded flags here, but expanding again
						// resets each inserted child to collapsed.
						mVisibleKnowpoints.removeAll(temp);

						adapter.notifyDataSetChanged();
					} else {
						mVisibleKnowpoints.get(position).setExpanded(true);

						QuestionKnowpoint knowpoint = mVisibleKnowpoints
								.get(position);
						int level = knowpoint.getLevel();
						int i = position + 1;
						// Direct children are inserted right after the parent, in mKnowpoints
						// order. Each one is collapsed, so none of its own children appear.
						for (QuestionKnowpoint childKnowpoint : mKnowpoints) {
							if (childKnowpoint.getParent() == mVisibleKnowpoints
									.get(position).getId()) {
								// Each child's level is set one deeper than the tapped row's, so
								// the depth shown follows the path taken through the tree.
								childKnowpoint.setLevel(level + 1);
								childKnowpoint.setExpanded(false);
								mVisibleKnowpoints.add(i, childKnowpoint);
								i++;
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					// A leaf whose category count is zero does nothing when tapped.
					if (mVisibleKnowpoints.get(position).getCategoryCount() != 0) {
						//跳转到试题显示页面
						Intent intent = new Intent();
						intent.setClass(mContext, QuestionExcellentActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("question_bank", Constants.Excellent_Qbank);//专题id
						bundle.putString("question_kpoint", mVisibleKnowpoints.get(position).getId());//知识点id
						bundle.putString("question_title", mVisibleKnowpoints.get(position).getOutlineTitle());//试题标题
						intent.putExtras(bundle);
						// The new screen receives the bank id, the node id and the node title.
						mContext.startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with no parent; initView finds its widgets and starts loading
		// before the view is returned.
		View view = inflater.inflate(
				R.layout.fragment_excellect_courses, null);
		initView(view);
		return view;
	}
}
