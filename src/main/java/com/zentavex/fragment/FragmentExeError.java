/*
 * Shows the user's wrongly answered questions as a tree of knowpoints, with one tab button per
 * question bank. When the view is created it reads the stored error questions and starts one
 * worker per question to fetch that question's knowpoints. Each reply returns through mHandler and
 * is stored in banks as "type:knowpointid:questionno:videoflag". After the last reply, the bank
 * list is fetched or reused and turned into buttons, and the selected bank's knowpoint list is
 * matched against banks to count questions per row. Static fields keep these results across
 * fragment instances, so a new view with an unchanged error count skips the per-question requests.
 */
package com.zentavex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

public class FragmentExeError extends Fragment{
	/**
	 * Bundle keys written by MyThread and read back in getKnowpointByQueno.
	 */
	private static final String KEY_QBANKS = "qbanks";
	private static final String KEY_QUESTIONNO = "questionno";
	private static final String KEY_ISHASVIDEO = "ishasvideo";
	
	private ArrayList<Question> errorQues;
	/**
	 * Entries look like "A:1204:Q9:1". getKnowpointByQueno appends to it, and it is cleared only
	 * when the error count changes.
	 */
	private static ArrayList<String> banks = new ArrayList<String>();
	private static ArrayList<QuestionKnowpoint> mVisibleKnowpoints = new ArrayList<QuestionKnowpoint>();
	public  static ArrayList<QuestionKnowpoint> mKnowpoints = new ArrayList<QuestionKnowpoint>();
	public static ListView lvQueErr;
	public static String TYPE;
	
	private QuestionErrorDao dao;
	private TreeViewAdapter2 adapter;
	
	private static String Knowpoint_String;
	private static String Qbank_String;
	
	/**
	 * Error count the cached banks were built from. -1 means nothing is cached, so initView
	 * fetches again.
	 */
	private static int ErrorQue_Size = -1;
	/**
	 * Index of the bank button selected last, or -1 before any selection. addBtn compares against
	 * it to decide whether the cached knowpoint string still fits.
	 */
	private static int ERROR_STATE = -1;
	
	private Context mContext;
	private int text_color;
	private int text_color2;
	/**
	 * Button i gets id BTN_ID + i, and setBtnBackground selects it by BTN_COLOR + i, so the two
	 * bases only need to stay distinct from each other.
	 */
	private static final int BTN_ID = 2101;
	private static final int BTN_COLOR = 2201;
	private String[] types;
	private Button[] btnExes;
	private LinearLayout.LayoutParams params;
	private LinearLayout layout_addbtn;
	private ProgressDialog pd;
	/**
	 * Counts the what 3 replies received. Every message runs on the handler's thread, so the
	 * increments never race.
	 */
	private int index;
	
	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Worker threads hand their results here, so list and button changes run on the thread that
	 * created the fragment. what 1 carries the bank list, 2 the knowpoints for TYPE, 3 one
	 * question's knowpoints (null when its call failed), and 4 says a call failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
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
				// 换题库时列表已清空，让列表跟着清空
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			}
		};
	};
	
	/**
	 * Handles one question's knowpoint reply. Only the reply that brings index up to the error
	 * count moves on to building the bank buttons.
	 */
	private void getKnowpointByQueno(Message msg) {
		Bundle data = (Bundle) msg.obj;
		String value = data.getString(KEY_QBANKS);
        String questionno = data.getString(KEY_QUESTIONNO);
        String ishasvideo = data.getString(KEY_ISHASVIDEO);
        index ++;
		// Each ';' piece carries its own "type:knowpointid" pair, and the question number and
		// video flag are appended to it. For example, "A:1204" plus question "Q9" and flag "1"
		// gives "A:1204:Q9:1". A failed call still counts; the error count is forgotten so the
		// next view fetches again.
		if (value == null && ErrorQue_Size != -1) {
			ErrorQue_Size = -1;
			ZentavexUtil.showText(mContext, "网络异常");
		}
		String[] arr = value == null ? new String[0] : value.split(";");
		for (int i = 0; i < arr.length; i++) {
			banks.add(arr[i]+":"+questionno+":"+ishasvideo);
		}
		// Replies arrive in any order, so the count decides completion rather than which question
		// finished.
		if (index == errorQues.size()) {
			if (Qbank_String != null && !"".equals(Qbank_String)) {
				addBtn(Qbank_String);
			}
			else {
				new Thread(getAppQbank).start();
			}
		}
	}
	
	/**
	 * Stores the knowpoint list for TYPE so addBtn can reuse it when the same tab is selected
	 * again.
	 */
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		Knowpoint_String = msg.obj.toString();
		setAdapter(Knowpoint_String);
	}
	
	/**
	 * Rebuilds both lists from a knowpoint string and counts, for each row, the banks entries of
	 * the current TYPE that belong to it. Rows are appended to mVisibleKnowpoints, so callers
	 * clear it first.
	 */
	private void setAdapter(String value) {
		int c = 0;
        mKnowpoints = ZentavexManager.getQueCategoriesWithoutCount(value);
        for (int i = 0; i < mKnowpoints.size(); i++) {
			QuestionKnowpoint qc = mKnowpoints.get(i);
			qc.initQuestions();
			
			// Top-level rows get no questions or count here.
			if (qc.getLevel() == 0) {
				continue;
			}
			String id = qc.getId();
			for (int j = 0; j < banks.size(); j++) {
				String[] arr = banks.get(j).split(":");
				
				String bankType = arr[0];
				// A row matches either the exact knowpoint id or a parent id made from the first
				// two characters plus "0". For example, "1204" yields parent "120", so the
				// question counts under row "120" and under row "1204".
				String parentId = arr[1].substring(0, 2)+"0";
				String knowpointId = arr[1];
				
				if (bankType.equals(TYPE)) {
					if (parentId.equals(id) || knowpointId.equals(id)) {
						Question que = new Question();
						que.setQuestionno(arr[2]);
						que.setIsHasVideo(arr[3]);
						qc.addQuestion(que);
						c ++;
					}
				}
			}
			// c holds only this row's matches and is reset before the next row.
			qc.setCategoryCount(c);
			c = 0;
		}
        
        // 处理成树形结构
        for (int i = 0; i < mKnowpoints.size(); i++) {
            // Only top-level rows start out visible. mVisibleKnowpoints is the displayed list, and
            // mKnowpoints is the full set that children are drawn from when expanding.
            if (mKnowpoints.get(i).getLevel() == 0) {
                mVisibleKnowpoints.add(mKnowpoints.get(i));
            }
        }
        // Sorting happens after the visible list is built, so it affects only the order in which
        // children are found when a row expands.
        Collections.sort(mKnowpoints);
        adapter = new TreeViewAdapter2(mContext, mVisibleKnowpoints);
    	lvQueErr.setAdapter(adapter);
	}
	
	/**
	 * Starts one request thread per error question, all at once. Their replies come back as what
	 * 3.
	 */
	private void addErrorQuestion() {
		for (int i = 0; i < errorQues.size(); i++) {
			new MyThread(errorQues.get(i)).start();
		}
	}
	
	/**
	 * Runs on a worker thread. The bank list string is posted as what 1 so buttons are built on
	 * the handler's thread.
	 */
	private Runnable getAppQbank = new Runnable() {
		
		@Override
		public void run() {
			String METHOD_NAME = "GetAppQbank";
			String SOAP_ACTION = "http://203.0.113.138/" + METHOD_NAME;
			String RESULT_LOG = METHOD_NAME + "Result";
			SoapObject object = new SoapObject("http://203.0.113.138/", METHOD_NAME);
			object.addProperty("classname",Constants.CLASSNAME);
			object.addProperty("subjectname", Constants.SUBJECTNAME);
			
			SoapObject result = SoapUtil.callWebService(object, "http://video.example:881/service1.asmx", SOAP_ACTION);
			// When the call returns null, what 4 reports it and no buttons are built.
			if(result != null) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = result.getProperty(RESULT_LOG);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	/**
	 * Caches the bank list in the static field so a later view with the same error count builds
	 * buttons without a request.
	 */
	private void getAppQbank(Message msg) {
		Qbank_String = msg.obj.toString();
		addBtn(Qbank_String);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examerror, null);
		initView(view);
		return view;
	}

	private void showNoErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle("提示");
	    builder.setMessage("没有做错的题目");
	    builder.setNegativeButton("确定", null);
	    builder.create().show();
	}
	
	/**
	 * Splits "type:label" pairs on ';'. For example, "A:X;B:Y" gives two buttons, each
	 * screenWidth/2 wide, with types {"A","B"}. The button whose label equals Constants.BANK_TEXT
	 * is preselected and loads its knowpoints.
	 */
	private void addBtn(String Qbank_String) {
		String[] arr = Qbank_String.split(";");
		btnExes = new Button[arr.length];
		types = new String[arr.length];
		params = new LinearLayout.LayoutParams(WelcomeActivity.screenWidth / arr.length, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		for (int i = 0; i < arr.length; i++) {
			final Button btn = new Button(mContext);
			String[] arr2 = arr[i].split(":");
			types[i] = arr2[0];
			btn.setText(arr2[1]);
			btn.setTextSize(Constants.BTN_TEXT_SIZE);
			btn.setTextColor(Color.BLACK);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID + i);
			layout_addbtn.addView(btn);
			btnExes[i] = btn;
			if(Constants.BANK_TEXT.equals(arr2[1])) {
				btn.setTextColor(text_color);
				btn.setBackgroundResource(R.drawable.tab_bg01);
				TYPE = arr2[0];
				// Same tab as last time, so the cached Knowpoint_String is still valid. Otherwise
				// it is emptied to force a fetch for this TYPE.
				if (ERROR_STATE == i) {
					setSubKnownpoint();
				}
				else {
					Knowpoint_String = "";
					setSubKnownpoint();
				}
				ERROR_STATE = i;
			}
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recovers the tapped button's index from its view id, because the listener
					// does not capture i.
					for (int i = 0; i < btnExes.length; i++) {
						if (btn.getId() == BTN_ID + i) {
							setBtnBackground(BTN_COLOR + i);
							TYPE = types[i];
							// Both lists and the cached string are cleared, so setAdapter starts
							// empty and setSubKnownpoint fetches the new bank's knowpoints.
							mVisibleKnowpoints.clear();
							mKnowpoints.clear();
							Knowpoint_String = "";
							ERROR_STATE = i;
							setSubKnownpoint();
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * color is BTN_COLOR plus the index to highlight. All other buttons are reset to the plain
	 * style.
	 */
	private void setBtnBackground(int color) {
		if (btnExes != null) {
			for (int i = 0; i < btnExes.length; i++) {
				if (color == BTN_COLOR + i) {
					btnExes[i].setBackgroundResource(R.drawable.tab_bg01);
					btnExes[i].setTextColor(text_color);
				}
				else {
					btnExes[i].setBackgroundResource(R.drawable.white);
					btnExes[i].setTextColor(text_color2);
				}
			}
		}
	}
	
	private void setupView(View view) {
		layout_addbtn = (LinearLayout) view.findViewById(R.id.llayout_examerror_addbtn);
		lvQueErr = (ListView) view.findViewById(R.id.lv_exemerror_category);
	}
	
	private void addListener() {
		lvQueErr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows with children toggle open or closed. A leaf row opens its questions
				// instead.
				if(mVisibleKnowpoints.get(position).isMhasChild()) {     //如果有子栏目
                    if (mVisibleKnowpoints.get(position).isExpanded()) {	//如果是展开的
                        mVisibleKnowpoints.get(position).setExpanded(false);
                        QuestionKnowpoint knowpoint = mVisibleKnowpoints
                                .get(position);
                        ArrayList<QuestionKnowpoint> temp = new ArrayList<QuestionKnowpoint>();
                        // Collapsing removes every following row with a deeper level, which is the
                        // whole subtree, including grandchildren opened earlier.
                        int i = position + 1;
                        while (i < mVisibleKnowpoints.size() && knowpoint.getLevel() < mVisibleKnowpoints.get(i).getLevel()) {
                            temp.add(mVisibleKnowpoints.get(i));
                            i++;
                        }
                        mVisibleKnowpoints.removeAll(temp);
                        adapter.notifyDataSetChanged();
                    } else {
                        mVisibleKnowpoints.get(position).setExpanded(true);
                        // Children are taken from the full mKnowpoints list, given the parent's
                        // level plus one, and shown collapsed.
                        int level = mVisibleKnowpoints.get(position).getLevel() + 1;
                        for (QuestionKnowpoint knowpoint : mKnowpoints) {
                            if (knowpoint.getParent() == mVisibleKnowpoints
                                    .get(position).getId()) {
                                knowpoint.setLevel(level);
                                knowpoint.setExpanded(false);
                                // 每个子栏目都插在父栏目正下方
                                mVisibleKnowpoints.add(position + 1, knowpoint);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                else {		//没有子栏目, 跳转到错题页面
                	// A leaf with no error questions does nothing when tapped.
                	if (mVisibleKnowpoints.get(position).getCategoryCount() == 0) {
						return;
					}
                	Intent intent = new Intent();
	            	intent.setClass(mContext, QuestionShowErrorActivity.class);
	            	Bundle extras = new Bundle();
	            	extras.putString("questionid", mVisibleKnowpoints.get(position).getId());
	            	extras.putString("question_title", mVisibleKnowpoints.get(position).getOutlineTitle());
	            	extras.putInt("question_count", mVisibleKnowpoints.get(position).getCategoryCount());
	            	// Passes the matched Question objects built in setAdapter, not the DAO
	            	// records.
	            	extras.putSerializable("question_list", mVisibleKnowpoints.get(position).getQuestions());
	            	intent.putExtras(extras);
	            	mContext.startActivity(intent);
                }
			}
		});
	}
	
	/**
	 * Runs on every view creation. index restarts at 0 so the reply count matches this round of
	 * requests, and the dialog exists before any network result can reach the handler.
	 */
	private void initView(View view) {
		index = 0;
		mContext = ContextManager.getContextManager().getContext();
		dao = new QuestionErrorDao(mContext);
		setupView(view);
		addListener();
		initDialog();
		text_color = mContext.getResources().getColor(R.color.welcome_load);
		text_color2 = mContext.getResources().getColor(R.color.gray0);
		// The static lists may still hold rows from an earlier instance, and setAdapter appends to
		// them.
		mKnowpoints.clear();
		mVisibleKnowpoints.clear();
		errorQues = dao.getAllQues();
		if (errorQues == null || errorQues.isEmpty()) {
			showNoErrorDialog();
		}
		else {
			// These fields are static, so they outlive this fragment. If the error count is
			// unchanged and the bank list has arrived, it is reused without new requests.
			if (ErrorQue_Size == errorQues.size() && Qbank_String != null) {
				addBtn(Qbank_String);
			}
			else {
				ErrorQue_Size = errorQues.size();
				banks.clear();
				addErrorQuestion();
			}
		}
	}
	
	/**
	 * Uses the cached knowpoint string when present. Otherwise it shows the progress dialog and
	 * fetches, and what 2 or 4 dismisses the dialog.
	 */
	private void setSubKnownpoint() {
		if (Knowpoint_String != null && !"".equals(Knowpoint_String)) {
			setAdapter(Knowpoint_String);
		}
		else {
			pd.show();
			new Thread(getAllKnownpoint1).start();
		}
	}
	
	/**
	 * Fetches the knowpoint list for the current TYPE on a worker thread. The result is posted as
	 * what 2, or what 4 on failure.
	 */
	private Runnable getAllKnownpoint1 = new Runnable() {
		
		@Override
		public void run() {
			String methodname = "GetAllKnownpoint1";
			String soapAction = "http://203.0.113.138/" + methodname;
			String resultLog = methodname + "Result";
			SoapObject object = new SoapObject("http://203.0.113.138/", methodname);
			object.addProperty("type", TYPE);
			SoapObject result = SoapUtil.callWebService(object, "http://video.example:881/service1.asmx", soapAction);
			if (result != null) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = result.getProperty(resultLog);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	/**
	 * Looks up one question's knowpoints and always posts a what 3 reply, even on failure, so the
	 * reply count can still reach the total.
	 */
	private class MyThread extends Thread {
		private Question question;
		
		public MyThread(Question question) {
			this.question = question;
		}

		@Override
		public void run() {
			String questionno = question.getQuestionno();
			String methodname = "GetKnowpointByQno";
			String soapAction = "http://203.0.113.138/" + methodname;
			String resultLog = methodname + "Result";
			SoapObject object = new SoapObject("http://203.0.113.138/", methodname);
			object.addProperty("questionno", questionno);
			SoapObject result = SoapUtil.callWebService(object, "http://video.example:881/service1.asmx", soapAction);
			Message msg = Message.obtain();
			msg.what = 3;
			Bundle data = new Bundle();
			// A null value tells getKnowpointByQueno the call failed, so it adds nothing but still
			// counts the reply.
			data.putString(KEY_QBANKS, result == null ? null : result.getProperty(resultLog).toString());
			data.putString(KEY_QUESTIONNO, questionno);
			data.putString(KEY_ISHASVIDEO, question.getIsHasVideo());
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}
}
