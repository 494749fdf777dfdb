/*
 * Shows the questions the user got wrong, grouped by bank tab and knowpoint tree. Loading runs in
 * stages on worker threads, and each stage hands its result back through mHandler. First, one
 * GetKnowpointByQno request per stored error question fills banks. Next, the bank list builds the
 * tabs. Last, the selected tab's knowpoint tree is fetched and merged with banks in setAdapter.
 * Static fields keep banks, the bank string, the tree string and the chosen tab across fragment
 * instances, so reopening with unchanged error questions skips the first two stages.
 */
package com.zentavex.fragment.anothor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentavex.adapter.TreeViewAdapter2;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionShowErrorActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeError extends Fragment {

	private LinearLayout layout_addbtn;
	/**
	 * Public and static, so it refers to the list of the most recently built view; every setupView
	 * reassigns it.
	 */
	public static ListView lvQueErr;
	private ImageButton btnBack;
	
	/**
	 * Each entry is "bank:knowpoint:questionno:hasvideo". The list is static, so it outlives this
	 * fragment and is reused while the error questions stay the same (see ErrorQue_Nos).
	 */
	private static ArrayList<String> banks = new ArrayList<String>();
	private ArrayList<Question> errorQues;
	private Context mContext;
	private ProgressDialog pd;
	/**
	 * Counts the what=3 replies of the current load. initView resets it to 0, and
	 * getKnowpointByQueno compares it with errorQues.size() to detect the last reply.
	 */
	private int index;
	/**
	 * Bank type of the selected tab, sent as the type parameter of GetAllKnownpoint1 and used by
	 * setAdapter to pick matching entries from banks.
	 */
	public static String TYPE;
	/**
	 * Parallel to types: btnExes[i] is the tab button and types[i] its bank type, both built by
	 * addBtn.
	 */
	private Button[] btnExes;
	private String[] types;
	/**
	 * Full parsed knowpoint tree; expanding a row looks up its children here.
	 */
	public static ArrayList<QuestionKnowpoint> mKnowpoints = new ArrayList<QuestionKnowpoint>();
	/**
	 * Rows the adapter currently shows, starting with level-0 nodes only.
	 */
	private static ArrayList<QuestionKnowpoint> mVisibleKnowpoints = new ArrayList<QuestionKnowpoint>();
	private TreeViewAdapter2 adapter;
	
	private LinearLayout.LayoutParams params;
	private int text_color;
	private int text_color2;
	
	/**
	 * Number of error questions in the last load that started fetching; -1 before any load.
	 */
	private static int ErrorQue_Size = -1;
	/**
	 * 上次完整载入的错题（题号:是否有视频;...）；载入未完成或有请求失败时为 null。本次错题与它相同
	 * 才沿用缓存。
	 */
	private static String ErrorQue_Nos;
	/** 本次载入的错题，全部应答成功后存入 ErrorQue_Nos；有一题请求失败则为 null */
	private String errorNos;
	/**
	 * Index of the tab whose tree Knowpoint_String holds; -1 before any tab is chosen.
	 */
	private static int ERROR_STATE = -1;
	private QuestionErrorDao dao;
	private final static String KEY_QBANKS = "qbanks";
	private final static String KEY_QUESTIONNO = "questionno";
	private final static String KEY_ISHASVIDEO = "ishasvideo";
	/**
	 * Tab buttons get ids BTN_ID+i so a click maps back to index i; setBtnBackground takes
	 * BTN_COLOR+i in the same way.
	 */
	private final static int BTN_ID = 2101;
	private final static int BTN_COLOR = 2201;
	/**
	 * Cached bank list of type:name entries separated by semicolons, parsed by addBtn.
	 */
	private static String Qbank_String;
	/**
	 * Cached knowpoint tree for TYPE, emptied whenever the tab changes so that setSubKnownpoint
	 * fetches it again.
	 */
	private static String Knowpoint_String;

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examerror, null);
		initView(view);
		return view;
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 1 = bank list arrived, 2 = knowpoint tree arrived, 3 = one question's knowpoints
			// arrived, 4 = bank list or knowpoint tree request failed. Messages are handled on the
			// thread that created this Handler.
			switch(msg.what){
			case 1:
				getAppQbank(msg);
				break;
			case 2:
				getAllKnowpoint(msg);
				break;
			case 3:
				getKnowpointByQueno(msg);
				break;
			case 4:
				pd.dismiss();
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			}
		};
	};
	public Handler getHandler(){
		return this.mHandler;
	}
	
	private static final String WSDL_URL1 = "http://video1.quizhost.example:881/service1.asmx";
	private static final String NAMESPACE = "http://203.0.113.10/";
	private static final String METHOD_NAME1 = "GetKnowpointByQno";
	private static final String SOAP_ACTION1 = NAMESPACE + METHOD_NAME1;
	private static final String RESULT_LOG1 = METHOD_NAME1 + "Result";

	/**
	 * One thread runs per error question. Replies come back as what=3 messages, in any order; a
	 * failed request sends a null KEY_QBANKS so that it is still counted.
	 */
	private class MyThread extends Thread {
		private Question question;

		public MyThread(Question question) {
			this.question = question;
		}

		@Override
		public void run() {
			String questionno = question.getQuestionno();
			SoapObject req = new SoapObject(NAMESPACE, METHOD_NAME1);
			req.addProperty("questionno", questionno);
			SoapObject res = SoapUtil.callWebService(req, WSDL_URL1,
					SOAP_ACTION1);
			Message msg = Message.obtain();
			msg.what = 3;
			Bundle data = new Bundle();
			// The result is turned into the semicolon-separated string that getKnowpointByQueno
			// splits.
			data.putString(KEY_QBANKS, res == null ? null : res.getProperty(RESULT_LOG1).toString());
			data.putString(KEY_QUESTIONNO, questionno);
			data.putString(KEY_ISHASVIDEO, question.getIsHasVideo());
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Handles one what=3 reply. Each semicolon-separated part of the reply is stored once, with
	 * the question number and video flag appended, so a question that lies in two knowpoints
	 * yields two entries.
	 */
	private void getKnowpointByQueno(Message msg) {
		Bundle data = (Bundle) msg.obj;
		String value = data.getString(KEY_QBANKS);
		String questionno = data.getString(KEY_QUESTIONNO);
		String ishasvideo = data.getString(KEY_ISHASVIDEO);
		
		// Counted before the null check so that a failed request still moves the load towards
		// completion; without this the tabs would never be built.
		index++;
		if (value == null) { // 请求失败：照样计数，本次载入不作缓存
			errorNos = null;
			ZentavexUtil.showText(mContext, "网络异常");
		}
		String[] arr = value == null ? new String[0] : value.split(";");
		for (int i = 0; i < arr.length; i++) {
			// 题库类型:知识点:题号:是否有视频
			banks.add(arr[i] + ":" + questionno + ":" + ishasvideo);
		}
		// True only on the last reply: with 3 error questions, the third reply to arrive,
		// whichever it is, makes index 3.
		if (index == errorQues.size()) {
			// Marks the load as complete for the cache check in initView; this stays null when any
			// request failed, so the next open fetches again.
			ErrorQue_Nos = errorNos;
			// 1、判断是否加载过应用包类型,没有则开启子线程请求
			// 2、加载过,则在UI显示
			if(Qbank_String!=null && !"".equals(Qbank_String)){
				addBtn(Qbank_String);
			}else{
				new Thread(getAppQbank).start();
			}
		}	
	}
	
	private static final String NAMESPACE2 = "http://203.0.113.10/";
	private static final String METHOD_NAME2 = "GetAppQbank";
	private static final String SOAP_ACTION2 = NAMESPACE2 + METHOD_NAME2;
	private static final String RESULT_LOG2 = METHOD_NAME2 + "Result";
	
	private Runnable getAppQbank = new Runnable() {

		@Override
		public void run() {
			SoapObject req = new SoapObject(NAMESPACE2, METHOD_NAME2);
			req.addProperty("classname", Constants.CLASSNAME);
			req.addProperty("subjectname", Constants.SUBJECTNAME);
			SoapObject res = SoapUtil.callWebService(req, WSDL_URL1,
					SOAP_ACTION2);
			// A null reply builds no tabs; what=4 shows the failure.
			if (res != null) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = res.getProperty(RESULT_LOG2);
				mHandler.sendMessage(msg);		
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	private void getAppQbank(Message msg) {
		// Cached before building tabs so that later loads can call addBtn directly.
		Qbank_String = msg.obj.toString();
		addBtn(Qbank_String);
	}
	
	private void setSubKnownpoint(){
		if(Knowpoint_String==null || "".equals(Knowpoint_String)){
			// Dismissed in getAllKnowpoint when the what=2 reply arrives, or by what=4 when the
			// request fails.
			pd.show();
			new Thread(getAllKnownpoint1).start();
		}else{
			setAdapter(Knowpoint_String);
		}
	}
	
	private static final String NAMESPACE3 = "http://203.0.113.10/";
	private static final String METHOD_NAME3 = "GetAllKnownpoint1";
	private static final String SOAP_ACTION3 = NAMESPACE3 + METHOD_NAME3;
	private static final String RESULT_LOG3 = METHOD_NAME3 + "Result";
	private Runnable getAllKnownpoint1 = new Runnable(){

		@Override
		public void run() {
			SoapObject req = new SoapObject(NAMESPACE3, METHOD_NAME3);
			req.addProperty("type", TYPE);
			SoapObject res = SoapUtil.callWebService(req, WSDL_URL1,
					SOAP_ACTION3);
			if (res != null) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = res.getProperty(RESULT_LOG3);
				mHandler.sendMessage(msg);		
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		// Cached so that addBtn can reuse it when the same tab is chosen again.
		Knowpoint_String = msg.obj.toString();
		setAdapter(Knowpoint_String);
	}
	
	/**
	 * Gives each non-root node the error questions whose bank type equals TYPE and whose knowpoint
	 * either equals the node id or maps to it as a parent.
	 */
	private void setAdapter(String value) {
		mKnowpoints = ZentavexManager.getQueCategoriesWithoutCount(value);
		
		int c = 0;//统计知识点下的题目
		for (int i = 0; i < mKnowpoints.size(); i++) {
			QuestionKnowpoint qc = mKnowpoints.get(i);
			qc.initQuestions();
			if (qc.getLevel() == 0) {
				
			} else {
				String id = qc.getId();
				for (int j = 0; j < banks.size(); j++) {
					String[] arr = banks.get(j).split(":");
					String bankType = arr[0];
					// Parent id is the knowpoint's first two characters plus 0, so knowpoint 123
					// counts under node 120 as well as under node 123.
					String parentId = arr[1].substring(0, 2) + "0";
					String knowpointId = arr[1];
					if (bankType.equals(TYPE)) {
						if (parentId.equals(id) || knowpointId.equals(id)) {
							Question que = new Question();
							que.setQuestionno(arr[2]);
							que.setIsHasVideo(arr[3]);
							qc.addQuestion(que);
							
							c++;
						}
					}
				}
				qc.setCategoryCount(c);
				// Reset after each node, so every count holds only that node's own matches.
				c = 0;
			}
		}
		
		// Only level-0 nodes are shown at first. Children are inserted from mKnowpoints when a
		// node is expanded.
		for (int i = 0; i < mKnowpoints.size(); i++) {
			if (mKnowpoints.get(i).getLevel() == 0) {
				mVisibleKnowpoints.add(mKnowpoints.get(i));
			}
		}
		
		// The visible list was filled before this sort, so the sort changes the order in which
		// expand finds children, not the order of the root rows.
		Collections.sort(mKnowpoints);
		adapter = new TreeViewAdapter2(mContext, mVisibleKnowpoints);
		lvQueErr.setAdapter(adapter);
	}
	
	/**
	 * All threads start at once; their replies are joined through index in getKnowpointByQueno.
	 */
	private void addErrorQuestion() {
		for (int i = 0; i < errorQues.size(); i++) {
			new MyThread(errorQues.get(i)).start();
		}
	}

	private void showNoErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("没有做错的题目");
		builder.setNegativeButton("确定", null);
		builder.create().show();
	}
	
	/**
	 * Builds one tab per bank entry. When the string contains 专题 the last entry gets no tab, so
	 * three entries give two tabs. The tab named Constants.BANK_TEXT starts selected and loads its
	 * tree.
	 */
	private void addBtn(String Qbank_String){
		String[] arr = Qbank_String.split(";");
		int length  = arr.length;
		if(Qbank_String.contains("专题")){
			length = arr.length-1;
		}
		// With 2 tabs on a 720 px wide screen, each tab starts at 360 px, and weight 1 spreads any
		// spare space evenly.
		params = new LinearLayout.LayoutParams(WelcomeActivity.screenWidth/length,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		btnExes = new Button[length];
		types = new String[length];
		for(int i=0;i<length;i++){
			LinearLayout layout = new LinearLayout(mContext);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.CENTER);
			
			Button btn = new Button(mContext);
			String[] arr2 = arr[i].split(":"); //类型:名称
			types[i] = arr2[0];
			btn.setText(arr2[1]);
			
			btn.setTextSize(Constants.BTN_TEXT_SIZE);
			btn.setTextColor(text_color2);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID+i);
			layout.addView(btn);
			layout_addbtn.addView(layout);
			btnExes[i] = btn;
			if(Constants.BANK_TEXT.equals(arr2[1])){
				btn.setTextColor(text_color);
				btn.setBackgroundResource(R.drawable.tab_bg01);
				TYPE = arr2[0];
				// Same tab as the cached tree, so setSubKnownpoint can show Knowpoint_String
				// without a request. Any other tab clears it first to force a fetch for the new
				// TYPE.
				if(ERROR_STATE == i){
					setSubKnownpoint();
				}else{
					Knowpoint_String = "";
					setSubKnownpoint();
				}
				ERROR_STATE = i;
			}
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					for(int i=0;i<btnExes.length;i++){
						if(btn.getId() == BTN_ID+i){
							setBtnBackground(BTN_COLOR+i);
							TYPE = types[i];
							// The lists are emptied and the adapter notified before the new tree
							// loads, so the old rows vanish at once.
							mVisibleKnowpoints.clear(); //清空显示列表
							mKnowpoints.clear();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							Knowpoint_String = "";
							ERROR_STATE = i; //状态记录
							setSubKnownpoint(); 
							break; //跳出循环
						}
					}	
				}
			});
		}
	}
	
	/**
	 * 设置按钮背景样式
	 * @param color
	 */
	private void setBtnBackground(int color){
		// Null until addBtn has run.
		if(btnExes!=null){
			for(int i=0;i<btnExes.length;i++){
				if(color==BTN_COLOR+i){
					btnExes[i].setBackgroundResource(R.drawable.tab_bg01);
					btnExes[i].setTextColor(text_color);
				}else{
					btnExes[i].setBackgroundResource(R.drawable.white);
					btnExes[i].setTextColor(text_color2);
				}
			}
		}
	}
	
	private void setupView(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btn_examerror_back);
		layout_addbtn = (LinearLayout) view
				.findViewById(R.id.llayout_examerror_addbtn);
		lvQueErr = (ListView) view.findViewById(R.id.lv_exemerror_category);
	}

	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.remove(FragmentExeError.this);
				ft.commit();
			}
		});
		lvQueErr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row with children toggles open or closed; a leaf opens its questions.
				if (mVisibleKnowpoints.get(position).isMhasChild()) {// 有子条目时，展开或折叠
					if (mVisibleKnowpoints.get(position).isExpanded()) { // 如果该parent展开时，点击把子项目删除
						mVisibleKnowpoints.get(position).setExpanded(false);
						QuestionKnowpoint knowpoint = mVisibleKnowpoints
								.get(position);
						ArrayList<QuestionKnowpoint> temp = new ArrayList<QuestionKnowpoint>();
						// Removes the rows after the clicked one that are deeper than it, stopping
						// at the first row of the same or a shallower level. The whole open
						// subtree goes and sibling rows stay.
						for (int i = position + 1; i < mVisibleKnowpoints
								.size(); i++) {
							if (knowpoint.getLevel() < mVisibleKnowpoints
									.get(i).getLevel()) {
								temp.add(mVisibleKnowpoints.get(i));
							} else {
								break;
							}
						}
						mVisibleKnowpoints.removeAll(temp);
						adapter.notifyDataSetChanged();
					} else {// parent没有处于展开状态
						mVisibleKnowpoints.get(position).setExpanded(true);
						int level = mVisibleKnowpoints.get(position).getLevel();
						int j = 1;
						
						// Expand inserts matching children directly below the clicked row, in
						// mKnowpoints order. Each child is marked collapsed, one level deeper.
						for (QuestionKnowpoint knowpoint : mKnowpoints) {
							if (knowpoint.getParent() ==
									mVisibleKnowpoints.get(position).getId()) { 
								// 如果遍历的条目的父ID等于点击条目的ID
								knowpoint.setLevel(level + 1);
								knowpoint.setExpanded(false);
								mVisibleKnowpoints.add(position + j, knowpoint);
								j++;
							}
						}
						adapter.notifyDataSetChanged();
					}
				}else{
					// Leaves with no matching error questions do nothing.
					if(mVisibleKnowpoints.get(position).getCategoryCount()!=0){
						Intent intent = new Intent();
						intent.setClass(mContext, QuestionShowErrorActivity.class);
						Bundle extras = new Bundle();
						extras.putString("questionid",
								mVisibleKnowpoints.get(position).getId());
						extras.putString("question_title",
								mVisibleKnowpoints.get(position).getOutlineTitle());
						extras.putInt("question_count", mVisibleKnowpoints.get(
								position).getCategoryCount());
						// Passes the node's own question list, filled in setAdapter.
						extras.putSerializable("question_list",
								mVisibleKnowpoints.get(position).getQuestions());
						intent.putExtras(extras);
		
						mContext.startActivity(intent); // 查看下一页
					}
				}
			}
		});
	}

	private void initView(View view) {
		// An instance field counted per load, so it must start at 0 here.
		index = 0;
		mContext = ContextManager.getContextManager().getContext();
		dao = new QuestionErrorDao(mContext);
		setupView(view);
		addListener();
		initDialog();
	    // The colours and pd are set before the cached path below, which can reach addBtn and
	    // setSubKnownpoint straight away.
	    text_color = mContext.getResources().getColor(R.color.welcome_load);
	    text_color2 = mContext.getResources().getColor(R.color.gray0);
	    // Static lists are cleared so that a new instance does not show rows left by an earlier
	    // one.
	    mKnowpoints.clear();
		mVisibleKnowpoints.clear();
		
		errorQues = dao.getAllQues(); //搜索整个库中所有题目
		if (errorQues == null || errorQues.isEmpty()) {
			showNoErrorDialog();
		} else {
			// Key for the current set of error questions: for questions A and B with flags a and b
			// it reads A:a;B:b;.
			errorNos = "";
			for (Question q : errorQues) {
				errorNos += q.getQuestionno() + ":" + q.getIsHasVideo() + ";";
			}
			// Same error questions as the last complete load, so the cached banks and bank string
			// are reused without asking the server again.
			if (ErrorQue_Size == errorQues.size() && errorNos.equals(ErrorQue_Nos) && Qbank_String != null) {
				addBtn(Qbank_String);
			} else {
				// The cache is dropped before the requests start, so a load that never completes
				// cannot be taken for a finished one.
				ErrorQue_Size = errorQues.size();
				ErrorQue_Nos = null;
				banks.clear();
				addErrorQuestion();
			}
		}	
	}
}
