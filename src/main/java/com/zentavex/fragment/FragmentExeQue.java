/*
 * Shows one tab button per question bank and, under the tabs, an expandable tree list of knowledge
 * points for the chosen bank. initView gets the bank list on a worker thread, or reuses the static
 * Qbank_String, and the Handler passes it to addBtn to build the tabs. Choosing a tab sets TYPE
 * and calls setSubKnownpoint, which fetches the knowledge points or reuses the static cache, and
 * setAdapter fills the list. The static fields keep the data and the chosen tab after the view is
 * destroyed, so a recreated view can skip the web calls. The adapter's download progress is saved
 * through QuestionShowDao when the view is destroyed or the connection drops.
 */
package com.zentavex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentavex.adapter.TreeViewAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionShowDao;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeQue extends Fragment {
	/**
	 * Base for each tab button's view id, offset by the tab index. BTN_COLOR is a separate base
	 * passed to setBtnBackground, so the third tab has id 1103 and colour key 1203.
	 */
	private static final int BTN_ID = 1101;
	private static final int BTN_COLOR = 1201;
	private ImageButton btnSearch;
	/**
	 * Type key of the selected bank, the part before ':' in its entry. It is sent as the "type"
	 * parameter and passed on as the question_bank extra.
	 */
	public static String TYPE;
	private Button[] btnExes;
	private LinearLayout layoutAddBtn;
	private ListView lvQueCategory;
	/**
	 * Raw bank list from the service. Because it is static, initView can rebuild the tabs from it
	 * without a new request.
	 */
	private static String Qbank_String;
	/**
	 * Knowledge-point data for the current TYPE; null or empty means setSubKnownpoint must fetch
	 * it.
	 */
	private static String KnowPoint_String;
	private ProgressDialog pd;
	private LinearLayout.LayoutParams params;
	/**
	 * Rows currently shown, in display order. Expanding a row inserts its children after it, and
	 * collapsing removes them. queCategories holds the full flat list that children are taken
	 * from.
	 */
	private static ArrayList<QuestionKnowpoint> visibleQueCategories = new ArrayList<QuestionKnowpoint>();
	private static ArrayList<QuestionKnowpoint> queCategories = new ArrayList<QuestionKnowpoint>();
	private TreeViewAdapter adapter;
	private Context mContext;
	private int text_color;// 目前选中tab的字体颜色
	private int text_color2;// 没选中的tab的字体颜色
	/**
	 * Index of the selected tab; -1 means none has been chosen yet, so addBtn picks the tab whose
	 * label equals Constants.BANK_TEXT.
	 */
	private static int QUE_STATE = -1;
	private String[] types;
	/**
	 * Category id to download progress, rebuilt each time a row is expanded.
	 */
	private Map<String, Integer> mOfflineCatIdMap;
	NetworkConnectChangedReceiver mReceiver;
	/**
	 * Results from the worker threads arrive here so that views are only changed on the main
	 * thread. what 1 carries the bank list, what 2 carries the knowledge points, and what 3 says a
	 * call failed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getAppQbank(msg);
				break;
			case 2:
				getAllKnowpoint(msg);
				break;
			case 3:
				pd.dismiss();
				// 换题库时列表已清空，让列表跟着清空
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Started on a new thread by setSubKnownpoint. TYPE is read when run executes, so it must be
	 * set before the thread starts. A result goes back to the main thread as what 2.
	 */
	private Runnable getAllKnownpoint1 = new Runnable() {
		public void run() {
			String methodname = "GetAllKnownpoint1";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultLog = methodname + "Result";
			SoapObject Request = new SoapObject(
					"http://203.0.113.10/", methodname);
			Request.addProperty("type", TYPE);
			SoapObject soapObject = SoapUtil.callWebService(Request,
					"http://media.example:881/service1.asmx", soapAction);
			mOfflineCatIdMap = new HashMap<String, Integer>();
			// When the call returns null, what 3 closes the dialog.
			if (soapObject != null) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = soapObject
						.getProperty(resultLog);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};

	/**
	 * Started on a new thread by initView; it sends the class and subject names from Constants and
	 * posts the result as what 1, or what 3 when the call returns null.
	 */
	private Runnable getAppQbank = new Runnable() {

		public void run() {
			String METHOD_NAME = "GetAppQbank";
			String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
			String RESULT_LOG = "GetAppQbankResult";
			SoapObject Request = new SoapObject(
					"http://203.0.113.10/", METHOD_NAME);
			Request.addProperty("classname", Constants.CLASSNAME);
			Request.addProperty("subjectname", Constants.SUBJECTNAME);
			SoapObject soapObject = SoapUtil.callWebService(Request,
					"http://media.example:881/service1.asmx", SOAP_ACTION);
			if (soapObject != null) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = soapObject.getProperty(RESULT_LOG);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
	};

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}

	/**
	 * Parses the string through ZentavexManager into the flat list, shows only the level-0 rows,
	 * and builds a new adapter on each call.
	 */
	private void setAdapter(String knowPoint_String) {
		queCategories = ZentavexManager.getQueCategories(knowPoint_String);
		// This appends to the static list without clearing it, so callers must clear
		// visibleQueCategories first or rows are duplicated.
		for (int i = 0; i < queCategories.size(); i++) {//筛选出一级目录
			if (queCategories.get(i).getLevel() == 0) {
				visibleQueCategories.add(queCategories.get(i));
			}
		}
		// Only the full list is sorted, and the expand loop walks it in order, so this order
		// decides the order in which children appear.
		Collections.sort(queCategories);
		adapter = new TreeViewAdapter(mContext, visibleQueCategories);
		lvQueCategory.setAdapter(adapter);
	}

	/**
	 * 获取(所有)min-知识点
	 * 
	 * @param msg
	 */
	private void getAllKnowpoint(Message msg) {
		// The dialog is closed before the list is built, so it also closes when the cached data is
		// empty.
		pd.dismiss();
		KnowPoint_String = msg.obj.toString();
		setAdapter(KnowPoint_String);
	}

	private void getAppQbank(Message msg) {
		Qbank_String = msg.obj.toString();
		addBtn(Qbank_String);
	}

	/**
	 * Entries are separated by ';' and each is "type:label". For "a:X;b:Y" two tabs are built,
	 * labelled X and Y, with types a and b.
	 */
	private void addBtn(String qbank_String) {
		String[] arr = qbank_String.split(";");
		int length = arr.length;
		// When the text appears anywhere in the string, the count is cut by one, so the loop
		// leaves out the final entry.
		if (qbank_String.contains("专题")) {// 去掉专题
			length = arr.length - 1;
		}
		// Each tab gets an equal share of the screen width; for four entries, a quarter each. The
		// same params object is shared by every tab wrapper.
		params = new LinearLayout.LayoutParams(WelcomeActivity.screenWidth / length,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		btnExes = new Button[length];
		types = new String[length];
		for (int i = 0; i < length; i++) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.CENTER);
			Button btn = new Button(mContext);
			String[] arr2 = arr[i].split(":");
			types[i] = arr2[0];
			btn.setText(arr2[1]);
			btn.setTextSize(Constants.BTN_TEXT_SIZE);
			btn.setTextColor(text_color2);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID + i);
			layout.addView(btn);
			layoutAddBtn.addView(layout);
			btnExes[i] = btn;
			// Highlighting a tab while it is built also loads its knowledge points, from the cache
			// or by a fetch.
			if (QUE_STATE == -1) {//首次登陆app
				if (Constants.BANK_TEXT.equals(arr2[1])) {
					btn.setTextColor(text_color);
					btn.setBackgroundResource(R.drawable.tab_bg01);
					TYPE = arr2[0];
					setSubKnownpoint();
					QUE_STATE = i;
				}
			} else {
				// On a recreated view, the tab chosen earlier is restored by its index.
				if (i == QUE_STATE) {
					btn.setTextColor(text_color);
					btn.setBackgroundResource(R.drawable.tab_bg01);
					TYPE = arr2[0];
					setSubKnownpoint();
					QUE_STATE = i;
				}
			}
			// The listener finds its tab's index by matching the button id against BTN_ID + i,
			// then uses that index for the colour key and the type.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < btnExes.length; i++) {
						if (btn.getId() == BTN_ID + i) {
							QUE_STATE = i;
							setBtnBackground(BTN_COLOR + i);
							TYPE = types[i];
							pd.show();
							// Clearing the cached string makes setSubKnownpoint fetch for the new
							// TYPE instead of reusing the previous tab's data. The lists are
							// cleared because setAdapter appends to them.
							KnowPoint_String = "";
							visibleQueCategories.clear();
							queCategories.clear();
							setSubKnownpoint();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * 获取二级知识点
	 */
	private void setSubKnownpoint() {
		// A cached string is reused only when it is non-empty; otherwise the dialog is shown until
		// what 2 or what 3 closes it.
		if (KnowPoint_String == null || "".equals(KnowPoint_String)) {
			pd.show();
			new Thread(getAllKnownpoint1).start();
		} else {
			setAdapter(KnowPoint_String);
		}
	}

	/**
	 * Highlights the button whose index matches BTN_COLOR + i and resets every other button to the
	 * unselected look.
	 */
	private void setBtnBackground(int btnId) {
		if (btnExes != null) {
			for (int i = 0; i < btnExes.length; i++) {
				if (btnId == BTN_COLOR + i) {
					btnExes[i].setBackgroundResource(R.drawable.tab_bg01);
					btnExes[i].setTextColor(text_color);
				} else {
					btnExes[i].setBackgroundResource(R.drawable.white);
					btnExes[i].setTextColor(text_color2);
				}
			}
		}
	}

	private void setupView(View v) {
		layoutAddBtn = (LinearLayout) v.findViewById(R.id.layout_examque_addbtn);
		lvQueCategory = (ListView) v.findViewById(R.id.lv_exeque_category);
		btnSearch = (ImageButton) v.findViewById(R.id.btn_examque_search);
	}

	private void addListener() {
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				mContext.startActivity(intent);
			}
		});

		// A row with children toggles between expanded and collapsed. A row without children opens
		// QuestionShowActivity, but only when its category count is not zero.
		lvQueCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 判断是否有子目录
						if (visibleQueCategories.get(position).isMhasChild()) {
							if (visibleQueCategories.get(position).isExpanded()) {// 如果点击的是展开的，则进入if逻辑
								// 把点击的展开图标变为未展开图标
								visibleQueCategories.get(position).setExpanded(false);
								// 被点击的节点
								QuestionKnowpoint knowpoint = visibleQueCategories.get(position);
								// 创建一个数组列表
								ArrayList<QuestionKnowpoint> temp = new ArrayList<QuestionKnowpoint>();
								// 循环遍历
								for (int i = position + 1; i < visibleQueCategories.size(); i++) {
									if (knowpoint.getLevel() < visibleQueCategories.get(i).getLevel()) {
										temp.add(visibleQueCategories.get(i));
									} else {
										break;
									}
								}
								// 从列表中删除该节点下的所有子节点
								visibleQueCategories.removeAll(temp);
								adapter.notifyDataSetChanged();
								return;// 直接返回,避免下面的代码重复执行

							} else {// 没有展开的话，进入else
								// 将position对应的展开图标变为展开图标
								visibleQueCategories.get(position).setExpanded(true);
								// i初始值为1，也就是从第一个模块开始开
								int level = visibleQueCategories.get(position).getLevel();
								// i counts the inserted rows, so each child goes right after the
								// previous one, and the children stay in queCategories order
								// beneath the parent.
								int i = 1;
								for (QuestionKnowpoint knowpoint : queCategories) {
									if (knowpoint.getParent() == visibleQueCategories.get(position).getId()) {
										// 子目录的level在父目录基础上递增1
										knowpoint.setLevel(level + 1);
										knowpoint.setExpanded(false);
										visibleQueCategories.add(position + i,knowpoint);
										i++;
									}
								}
								// 得到离线信息
								QuestionShowDao qsd = new QuestionShowDao(mContext);
								mOfflineCatIdMap = qsd.queryAll();
								Map<String, Integer> tempMap = adapter.getDownloadMap();
								mOfflineCatIdMap.putAll(tempMap);

								for (QuestionKnowpoint qk : visibleQueCategories) {
									String catId = qk.getId();
									if (mOfflineCatIdMap.get(catId) != null) {
										int sch = mOfflineCatIdMap.get(catId);
										if (sch != 0) {
											qk.setDownload100(sch);
										}
									}
								}
								adapter.notifyDataSetChanged();
								return;
							}
						} else {// 没有子分类的节点，跳转到试卷页面
							// 跳转到该模块下的所有试卷
							if (visibleQueCategories.get(position).getCategoryCount() != 0) {
								Intent intent = new Intent();
								intent.setClass(mContext, QuestionShowActivity.class);
								Bundle extras = new Bundle();
								// A level-1 leaf sends its own title as question_bank2; a deeper
								// leaf sends its parent's name.
								if (visibleQueCategories.get(position).getLevel() == 1) {// 只有两层时，不会传递层级关系
									extras.putString("question_bank2", visibleQueCategories.get(position).getOutlineTitle());
								} else {
									extras.putString("question_bank2", visibleQueCategories.get(position).getParentName());
								}
								extras.putString("question_bank", TYPE);
								extras.putString("question_kpoint", visibleQueCategories.get(position).getId());
								extras.putString("question_title", visibleQueCategories.get(position).getOutlineTitle());
								extras.putInt("question_count", visibleQueCategories.get(position).getCategoryCount());
								intent.putExtras(extras);
								mContext.startActivity(intent);
							}
						}
					}
				});
	}

	// 初始化的代码提出来
	private void initView(View v) {
		// The context comes from ContextManager rather than from the hosting activity, and it is
		// also used to register the receiver and open the DAO.
		mContext = ContextManager.getContextManager().getContext();
		text_color = mContext.getResources().getColor(R.color.welcome_load);
		text_color2 = mContext.getResources().getColor(R.color.gray0);
		setupView(v);
		addListener();
		initDialog();
		// Both static lists are cleared first because setAdapter appends to them, and addBtn may
		// rebuild the list from cached data.
		queCategories.clear();
		visibleQueCategories.clear();// 防止重复叠加
		if (Qbank_String == null || "".equals(Qbank_String)) {// 加载过后静态变量会保存，可以从静态变量中获取数据，避免重复请求
			pd.show();
			new Thread(getAppQbank).start();
		} else {
			addBtn(Qbank_String);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_examque, null);
		initView(v);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mReceiver = new NetworkConnectChangedReceiver();
		// The receiver is registered on each created view and unregistered in onDestroyView, so
		// the two calls stay paired.
		mContext.registerReceiver(mReceiver, filter);
		return v;
	}

	@Override
	public void onDestroyView() {
		mContext.unregisterReceiver(mReceiver);
		// Download progress is saved before the view goes away, while the adapter still holds it.
		saveDownloadInfo();
		Log.d("fragtrace", "onDestroyView");
		super.onDestroyView();
	}

	/**
	 * When no list has been built yet there is no adapter and nothing is saved.
	 */
	private void saveDownloadInfo() {
		if (adapter != null) {
			Map<String, Integer> map = adapter.getDownloadMap();
			QuestionShowDao qsDao = new QuestionShowDao(mContext);
			qsDao.saveProgressBarSchedule(map);
		}
	}
	
	@Override
	public void onPause() {
		Log.d("fragtrace", "onPause");
		// The adapter is told when the fragment pauses and resumes, so it can follow the
		// fragment's lifecycle.
		if (adapter != null) {
			adapter.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (adapter != null) {
			adapter.onResume();
		}
		super.onResume();
	}

	/**
	 * These lifecycle callbacks only log under the tag "fragtrace" and pass through to Fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d("fragtrace", "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Log.d("fragtrace", "onDetach");
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		Log.d("fragtrace", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		Log.d("fragtrace", "onStop");
		super.onStop();
	}
	
	@Override
	public void onStart() {
		Log.d("fragtrace", "onStart");
		super.onStart();
	}

	/**
	 * Only CONNECTIVITY_ACTION is acted on; the two Wi-Fi actions in the filter reach this method
	 * but change nothing. When the reported network state is DISCONNECTED, the download progress
	 * is saved.
	 */
	class NetworkConnectChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					State state = networkInfo.getState();
					boolean isDisconnected = state == State.DISCONNECTED;
					if (isDisconnected) {
						saveDownloadInfo();
					}
				}
			}
		}
	}
}
