/*
 * Lets the user search questions, page through the results and work on each one. search() saves
 * the query to a comma-separated history in shared preferences and runs a SOAP query on a worker
 * thread. The handler then passes the reply to searchQueOk(), which builds allSearchQues, marks
 * favourites and correctly answered questions from the local DAOs, and shows the first result.
 * Paging changes que_num and showquestion() reloads the WebView for allSearchQues[que_num], which
 * becomes `question`. The WebViewClient records right or wrong answers, and the bottom buttons act
 * on `question`.
 */
package com.zentavex.iaskuseniormath;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;
import com.zentavex.view.ExpandTabView;
import com.zentavex.view.ViewLeft;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class QuestionSearchActivity extends Activity {
	/**
	 * Backs the history ListView. When it has entries, the last row is the "清空搜索记录" clear row;
	 * when it is empty, it holds only the "无搜索记录" placeholder. Every element except the last is
	 * persisted.
	 */
	private ArrayList<String> editHistories;// 历史纪录

	private ImageButton btnBack;
	private EditText etQueSearch;
	private Button imgBtnCancel;  //搜索框中的x
	private TextView tvNumber; //页号
	private WebView webview1;
	private LinearLayout layoutResult;   //整个显示结果
	private Button btnPrevious;
	private Button btnNext;
	private ExpandTabView spinner; //筛选按钮
	private ViewLeft viewLeft;//筛选布局
	private TextView tvTotal;

	private Button btnAnswer; //作答 隐藏几个按钮
	private LinearLayout layout_bottom1;
	private Button btn1;
	private Button btn2;
	private LinearLayout btn3;
	private ImageView img3;
	private TextView text3;
	private TextView text4; //标记是否会做
	private LinearLayout btn4;
	private ImageView img4;

	private ListView listview; //存放历史记录的
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;
	private InputMethodManager imm;
	private RelativeLayout rlayout; //历史记录及上面的一块布局
	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;
	/**
	 * Mirrors question.isFavorite() for the question on screen; set by showquestion() and flipped
	 * by favorite_que().
	 */
	private boolean isFavorite;
	/**
	 * True while the page shows the full analysis (ifall=1); text_analyse() toggles it and
	 * showquestion() resets it.
	 */
	private boolean isIfall;
	private MyAdapter myAdapter;
	private ProgressDialog pd;
	private View mViewArray;
	/**
	 * URL of the current question page, kept so answer() can pass it to AnswerQuestionActivity.
	 */
	private String loadUrl;
	private String questionurl;
	
	/**
	 * Holds the UTF-8 URL-encoded search text; set in search() each time a query starts.
	 */
	public static String encodedSearch; //将要搜索的数据进行转码
	/**
	 * Value sent as "questiontype"; an empty string means every type. onRefresh() maps display
	 * labels onto it.
	 */
	private String questionType = "";//题型 选了题型后的题型
	private String searchContent = ""; //填进去“搜索”的内容
	/**
	 * Neither paging value is reassigned here, so every query asks for page 0 with a page size of
	 * 1000.
	 */
	private int iPage = 0;
	private int pageSize = 1000;
	private String sortname = "";//排序
	private String difficulty = "";
	private String currentType = ""; //当前的题型
	private Question question;

	private ArrayList<Question> allSearchQues; //所有的搜索出来的结果
	/**
	 * Zero-based index into allSearchQues of the question on screen; tvNumber shows que_num + 1.
	 */
	private int que_num = 0;
	private int que_size;

	/**
	 * True while the history holds only the placeholder; search() then clears the list before
	 * adding the first real entry.
	 */
	private boolean isFirstSearch = true;// 是否第一次搜索
	/**
	 * True once the clear row is present at the end of editHistories, so search() does not add it
	 * twice.
	 */
	private boolean hasClearEntry = false;//该开始或者是从文本框抬起
	private boolean isSearching = false;//是否点击了历史记录中的查询
	
	/**
	 * Created on the main thread, so worker threads reach the UI through it. what 1 is a search
	 * reply, 2 is a failure and 291 is a video name.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: //searchQueOk
				searchQueOk(msg);
				break;
			case 291:
				getVideoUrlByQno(msg);
				break;
			case 2: // 查询失败
				if (null != pd) {
					pd.dismiss();
				}
				ZentavexUtil.showText(QuestionSearchActivity.this, "网络异常");
				break;
			}
		}
	};


	/**
	 * Runs on a worker thread and reads the filter fields at the moment it runs, so search() sets
	 * searchContent before starting it.
	 */
	private Runnable appQuestionQuery = new Runnable() {
		@Override
		public void run() {
			try {
				String methodName = "AppQuestionQuery";
				String soapAction = "http://203.0.113.10/" + methodName;
				String result = methodName + "Result";
				SoapObject request = new SoapObject("http://203.0.113.10/", methodName);
				request.addProperty("iPage", iPage);
				request.addProperty("pageSize", pageSize);
				request.addProperty("searchContent", searchContent);
				request.addProperty("classname", Constants.CLASSNAME);
				request.addProperty("questiontype", questionType);
				request.addProperty("sortname", sortname);
				request.addProperty("difficulty", difficulty);
				request.addProperty("subject", Constants.SUBJECTNAME);
				// A null reply and any exception both post what 2, which dismisses the dialog and
				// shows a network error.
				SoapObject so = SoapUtil.callWebService(request,
						"http://video.service.example:881/service1.asmx", soapAction);
				if (so != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					// The payload is the property named after the method plus "Result", i.e.
					// "AppQuestionQueryResult".
					msg.obj = so.getProperty(result);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	/**
	 * 初始化搜索历史
	 */
	@SuppressLint("NewApi")
	private void initPopup() {
		// For a saved value "a,b" the list becomes [a, b, 清空搜索记录]. A missing or empty value gives
		// [无搜索记录].
		editHistories = new ArrayList<String>();
		String history = preference.getString("edit_history", "");
		if (null != history && !"".equals(history)) {
			isFirstSearch = false;
			hasClearEntry = true;
			// A saved query that itself contains a comma comes back as several entries.
			for (String s : history.split(",")) {
				editHistories.add(s);
			}
			editHistories.add("清空搜索记录");
		} else {
			isFirstSearch = true;
			hasClearEntry = false;
			editHistories.add("无搜索记录");
		}
		listview = (ListView) findViewById(R.id.edit_listview);
		myAdapter = new MyAdapter(this);
		listview.setAdapter(myAdapter);
	}

	/**
	 * 初始化界面
	 */
	private void setupView() {
		rlayout = (RelativeLayout) findViewById(R.id.rlayout_webview);
		spinner = (ExpandTabView) findViewById(R.id.expandtab_view);
		viewLeft = new ViewLeft(this);// 筛选布局

		tvTotal = (TextView) findViewById(R.id.tv_search_total);
		btnBack = (ImageButton) findViewById(R.id.btn_searchque_back);
		tvNumber = (TextView) findViewById(R.id.tv_search_number);

		webview1 = (WebView) findViewById(R.id.wv_search_question);
		imgBtnCancel = (Button)findViewById(R.id.img_btn_cancel);
		etQueSearch = (EditText) findViewById(R.id.et_search_content);
		layoutResult = (LinearLayout)findViewById(R.id.llayout_searchque_result);
		// The results area stays hidden until a question page finishes loading.
		layoutResult.setVisibility(View.GONE);  
		
		btnAnswer = (Button)findViewById(R.id.btn_question_search_answer);
		btnPrevious = (Button)findViewById(R.id.btn_quesearch_previous);
		// Paging starts at the first question, so there is nothing before it.
		btnPrevious.setEnabled(false);
		btnNext = (Button)findViewById(R.id.btn_quesearch_next);
		
		layout_bottom1 = (LinearLayout)findViewById(R.id.llayout_quesearch_bottom1);
		layout_bottom1.setVisibility(View.GONE);
		btnAnswer.setVisibility(View.GONE);
		
		btn1 = (Button) findViewById(R.id.search_button1);
		btn2 = (Button) findViewById(R.id.search_button2);
		btn3 = (LinearLayout) findViewById(R.id.search_button3);
		img3 = (ImageView) findViewById(R.id.search_button3_img3);
		text3 = (TextView) findViewById(R.id.search_button3_text3);
		btn4 = (LinearLayout) findViewById(R.id.search_button4);
		img4 = (ImageView) findViewById(R.id.search_button4_img4);
		text4 = (TextView)findViewById(R.id.search_button4_text4);

		// The cancel button appears only while the history list is shown.
		imgBtnCancel.setVisibility(View.INVISIBLE);
	}

	/**
	 * 选择题型后刷新并重新搜索
	 * 
	 * @param view
	 * @param showText
	 */
	private void onRefresh(View view, String showText) {

		// Closes the filter drop-down first. Choosing the type that is already current does
		// nothing.
		spinner.onPressBack();
		int position = getPosition(view);

		if (currentType.equals(showText)) {
		} else {
			// The title and type change only when the tab title differs; getPosition() always
			// yields 0, the first tab.
			if (position >= 0 && !spinner.getTitle(position).equals(showText)) {
				questionType = showText;
				currentType = showText;
				spinner.setTitle(showText, position);
			}
			// Maps labels to the service's values: "所有题型" becomes "", "多选题" becomes "多项选择题", and
			// any other label is sent as shown.
			if ("所有题型".equals(showText)) {
				questionType = "";
			} else if ("多选题".equals(showText)) {
				questionType = "多项选择题";
			} 
			// Re-runs the search with the new type only when the box has text.
			if (!ZentavexUtil.isEmptyEt(etQueSearch)) {
				isSearching = false;
				search(view);
			}
		}

	}

	private int getPosition(View tView) {
		return 0;
	}

	@Override
	public void onBackPressed() {
		// Finishes only when spinner.onPressBack() returns false.
		if (!spinner.onPressBack()) {
			finish();
		}

	}

	private void addListener() {
		// Tapping the box clears it, hides the filter and switches to the history list.
		etQueSearch.setOnClickListener(new View.OnClickListener() {  //搜索框中点击之后
			@Override
			public void onClick(View v) {
				etQueSearch.setText("");  //内容清空
				spinner.setVisibility(View.GONE);  //筛选直接消失
				spinner.onPressBack();
				imgBtnCancel.setVisibility(View.VISIBLE);
				hideWidget();
			}
		});
		
		// Reacting only to ACTION_DOWN runs one search per Enter press rather than two. Returning
		// true consumes the key.
		etQueSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					showWidget();
					search(v);
					flag = true;
				}
				return flag;
			}
		});
		
		viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {
			@Override
			public void getValue(String key, String showText) {
				onRefresh(viewLeft, showText);
			}
		});

		MyClickListener listener = new MyClickListener();
		btnBack.setOnClickListener(listener);
		imgBtnCancel.setOnClickListener(listener);
	
		btnPrevious.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);

		// Each page load, including analysis and grasp reloads, ends in onPageFinished, so the
		// buttons reappear after every load.
		webview1.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				if(pd!=null){
					pd.dismiss();
				}
				webview1.setVisibility(View.VISIBLE);
				btn2.setVisibility(View.VISIBLE); 		
				btn3.setVisibility(View.VISIBLE);  			
				btn4.setVisibility(View.VISIBLE);
				layout_bottom1.setVisibility(View.VISIBLE);
				btnAnswer.setVisibility(View.VISIBLE);
				layoutResult.setVisibility(View.VISIBLE);
				 				
				 // The video button shows only for questions that have a video.
				 if(question.isHasVideo()){
					 btn1.setVisibility(View.VISIBLE);
				 }else{
					 btn1.setVisibility(View.GONE);
				 }
				super.onPageFinished(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String qno =question.getQuestionno();
				String hasVideo = question.getIsHasVideo();
				if (url.endsWith("error")) {
					if (dao.getQuestionById(qno)) {
						dao.update(qno, 0);
					} else {
						dao.insertData(qno,hasVideo,0);
					}
					view.loadUrl(url + "&button=0");

				} else if (url.endsWith("right")) {
					if (dao.getQuestionById(qno)) {
						dao.update(qno, 1);
					} else {
						dao.insertData(qno,hasVideo,1);
					}
					view.loadUrl(url + "&button=0");
				} 
				return true;
			}
		});
	}

	/**
	 * The order matters: preferences must exist before initPopup() reads them, viewLeft must be
	 * created by setupView() before spinner.setValue(), and the views must exist before
	 * addListener() binds them.
	 */
	private void init() {

		dao = new QuestionErrorDao(this);
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preference.edit();

		setupView();
		initPopup();
		
		mViewArray = viewLeft;
		spinner.setValue("所有题型", mViewArray);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		favoriteDao = new QuestionFavoriteDao(this);
		
		webview1.getSettings().setSupportZoom(true);// 支持缩放
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);// 可用JS
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);


	
		addListener();
		
		initDialog();
	}

	private void initDialog() {
		pd = new ProgressDialog(this);
		pd.setMessage("正在处理...");
	}

	/**
	 * Adapts editHistories to the history ListView. Each row is a single button.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			// 根据context上下文加载布局
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return editHistories.size();
		}

		public Object getItem(int position) {
			return editHistories.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled rows through the ViewHolder kept in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.edittext_select_item,
						null);
				holder.button = (Button) convertView
						.findViewById(R.id.btn_spinner_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.button.setText(editHistories.get(position));
			// The clear row and the placeholder are centred; real queries are left-aligned.
			if ("无搜索记录".equals(editHistories.get(position))
					|| "清空搜索记录".equals(editHistories.get(position))) {
				holder.button.setGravity(Gravity.CENTER);
			} else {
				holder.button.setGravity(Gravity.LEFT);
			}

			// A fresh listener is bound on each getView call. Clearing empties the list down to
			// the placeholder, removes the saved key and resets the flags. Any other row copies
			// its text into the box and searches.
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Button btn = (Button) v;
					if (!("无搜索记录").equals(btn.getText().toString())) {
						if ("清空搜索记录".equals(btn.getText().toString())) {
							editHistories.clear();
							editHistories.add("无搜索记录");
							editor.remove("edit_history");
							editor.commit();
							isFirstSearch = true;
							hasClearEntry = false;
							isSearching = false;
							myAdapter.notifyDataSetChanged();
						} else {
							etQueSearch.setText(btn.getText().toString());
							isSearching = false;
							hasClearEntry = true;
							showWidget(); 
							search(v);
						}
					}

				}
			});

			return convertView;
		}

		private class ViewHolder {
			Button button;
		}
	}
	
	
	/**
	 * Reached through handler message 291. A name "abc" yields QUE_PATH + "videos/abc.mp4", which
	 * is passed to the player together with the current question number.
	 */
	private void getVideoUrlByQno(Message msg) {
		pd.dismiss();
		questionurl = msg.obj.toString();
		Intent intent = new Intent();
		intent.setClass(this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH).append("videos/")
				.append(questionurl).append(".mp4");
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}
	
	/**
	 * Runs on the main thread with the reply text from appQuestionQuery.
	 */
	private void searchQueOk(Message msg) {
		if (null != pd) {
			pd.dismiss();
		}
		String str = msg.obj.toString();
		// A reply starting with "anyType" or "没有输入搜索内容" counts as no results: the result views are
		// hidden and a dialog is shown.
		if (str.startsWith("anyType") || str.startsWith("没有输入搜索内容")) {
			layout_bottom1.setVisibility(View.GONE);
			webview1.setVisibility(View.GONE);
			layoutResult.setVisibility(View.GONE);
			btnAnswer.setVisibility(View.GONE);
			
			ZentavexUtil.showNoSearchDialog(this);
			return;
		}

		allSearchQues = ZentavexManager.getSearchQuestions(str);

		ArrayList<Question> favQues = favoriteDao.getQuestions();// 得到历史收藏中的试题
		// Marks each result whose number matches a saved favourite; this compares every result
		// against every favourite.
		for (int i = 0; i < allSearchQues.size(); i++) {
			for (int j = 0; j < favQues.size(); j++) {
				if (allSearchQues.get(i).getQuestionno()
						.equals(favQues.get(j).getQuestionno())) {
					allSearchQues.get(i).setFavorite(true);
				}
			}
		}

		// Marks as grasped the results that the error DAO lists as answered right.
		ArrayList<String> graspQues = dao.getAllRightQuestionnos();// 得到历史中正确的试题
		for (int i = 0; i < allSearchQues.size(); i++) {
			for (int j = 0; j < graspQues.size(); j++) {
				if (allSearchQues.get(i).getQuestionno()
						.equals(graspQues.get(j))) {
					allSearchQues.get(i).setGrasp(true);
				}
			}
		}
		// 新的结果从第一题开始，重置翻页按钮
		btnPrevious.setEnabled(false);
		// With one result there is no next question.
		if (allSearchQues.size() == 1) {
			btnNext.setEnabled(false);
		} else {
			btnNext.setEnabled(true);
		}

		que_size = allSearchQues.size();
		tvTotal.setText(String.valueOf(que_size));
		// An empty result still shows a total of 0 but loads no page.
		if (null == allSearchQues || allSearchQues.isEmpty()) {
			return;
		}
		showquestion();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored for answer(), which uses it as the width of the shared bitmap.
		QuestionShow.screenWidth = dm.widthPixels;
		
		setContentView(R.layout.question_search);
		init();
	}
	
	/**
	 * Routes every bottom and header button by view id to its action.
	 */
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_searchque_back:
				finish();
				break;
			case R.id.btn_question_search_answer:
				answer();
				break;

			case R.id.img_btn_cancel:
				cancel(v);  //点击“取消”，点完之后直接消失
				break;
			case R.id.btn_quesearch_previous:
				previous();
				break;
			case R.id.btn_quesearch_next:
				next();
				break;
			case R.id.search_button3:
				favorite_que();
				break;
			case R.id.search_button1:
				video_analyse();
				break;
			case R.id.search_button2:
				text_analyse();
				break;
			case R.id.search_button4:
				markGrasped();
				break;
			}
		}
	}
	
	/**
	 * Switches to history mode: the list is shown and the results area is hidden.
	 */
	private void hideWidget(){
		imgBtnCancel.setVisibility(View.VISIBLE);
		listview.setVisibility(View.VISIBLE);
		layoutResult.setVisibility(View.GONE);  //显示历史记录时，result 全部隐藏
		rlayout.setVisibility(View.GONE);
	}
	/**
	 * Switches back to results mode; the reverse of hideWidget().
	 */
	private void showWidget(){
		imgBtnCancel.setVisibility(View.INVISIBLE);
		listview.setVisibility(View.GONE);
		rlayout.setVisibility(View.VISIBLE);
		layoutResult.setVisibility(View.VISIBLE);
	}

	private void cancel(View v){  // 点击“取消”，直接隐藏
		spinner.setVisibility(View.VISIBLE);  //筛选按钮 可以在搜索框取消之后显示出来
		etQueSearch.setText("");
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏软键盘
		showWidget();
	}
	
	/**
	 * Moving back always makes next available again; reaching index 0 disables previous, e.g. 1
	 * goes to 0.
	 */
	private void previous(){
		btnPrevious.setEnabled(true);
		btnNext.setEnabled(true);
		que_num--;
		if (que_num == 0) {
			btnPrevious.setEnabled(false);
		}
        showquestion();		
	}

	/**
	 * With que_size 5, moving from index 3 to 4 reaches 5 - 1 and disables next.
	 */
	private void next(){	
		btnPrevious.setEnabled(true);
		btnNext.setEnabled(true);
		que_num++;
		if (que_num == que_size - 1) {
			btnNext.setEnabled(false);
		}
        showquestion();		
	}
	
	/**
	 * Sets `question` from allSearchQues[que_num] and syncs the favourite and grasp buttons. It
	 * then shows the dialog, which onPageFinished dismisses.
	 */
	private void showquestion(){	
		isIfall = false;  //本题没有点击选项而是直接点的下一题，状态到选项时恢复
		layout_bottom1.setVisibility(View.GONE); //点下一题，隐藏底下按钮，有时在ut访问地址时会有字条显示
		webview1.setVisibility(View.GONE);
		question = allSearchQues.get(que_num); //question
		tvNumber.setText("" + (que_num + 1)); // 题数
		isFavorite = question.isFavorite();
		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}

		if (question.isGrasp()) {
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");
		} else {
			img4.setImageResource(R.drawable.star_line);
			text4.setText("标记为已掌握");
		}

		pd.show(); 
		
		// Kept in loadUrl so answer() can pass the same page on.
		loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
				+ question.getQuestionno() + "&button=0";

		 webview1.loadUrl(loadUrl);
	}
	
	private void video_analyse(){
		// When neither USER_LOGIN_FIRST nor USER_IS_VIP is set, the pay dialog is shown instead.
		// Otherwise the thread gets the handler, and the video opens when message 291 arrives.
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else {
			pd.show();
			new GetQuevideourlThread(handler,question.getQuestionno()).start();
		}
	}
	
	
	/**
	 * Requires the same login or VIP check, then toggles the page between ifall=1 (analysis shown)
	 * and ifall=0.
	 */
	private void text_analyse(){  /// 文字解析，直接改动网页
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else if (isIfall) {
			String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
					+ question.getQuestionno()
					+ "&ifall=0";
			isIfall = false;
			webview1.loadUrl(url);
		} else {
			String url = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
					+ question.getQuestionno()
					+ "&ifall=1";
			isIfall = true;
			webview1.loadUrl(url);
		}
	}
	
	/**
	 * Toggles the favourite in the DAO, on the Question and in the button; only adding shows a
	 * toast.
	 */
	private void favorite_que(){
		if (isFavorite) {
			favoriteDao.removeData(question.getQuestionno());
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
			question.setFavorite(false);
			isFavorite = false;
		} else {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
			isFavorite = true;
			question.setFavorite(true);
			favoriteDao.addData(question.getQuestionno(),
					question.getIsHasVideo());
			ZentavexUtil.showText(this, "收藏成功");
		}
	}
	
	/**
	 * Reloads the page with ifall=1&action=right and stores result 1 directly in the error DAO.
	 * Pages opened through loadUrl do not pass through shouldOverrideUrlLoading, so this method
	 * does the store itself. isIfall becomes true because the analysis is now shown.
	 */
	private void markGrasped(){   // 标记为掌握
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(this);
		} else {
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");
			question.setGrasp(true);
			isIfall = true;
			String url = WelcomeActivity.QUE_PATH
					+ "appquestion1.aspx?questionno="
					+ allSearchQues.get(que_num).getQuestionno()
					+ "&ifall=1&action=right";
			webview1.loadUrl(url);
			String qno =question.getQuestionno();
			if (dao.getQuestionById(question.getQuestionno())) {
				dao.update(qno, 1);
			} else {
				dao.insertData(qno,question.getIsHasVideo(),1);
			}
		}
	}
	
	/**
	 * Copies the visible question page into the shared QuestionShow.questionbt, sized screenWidth
	 * by the page height, then opens AnswerQuestionActivity with the question number and loadUrl.
	 */
	private void answer(){
		 // 题目页面加载完成前 WebView 是隐藏的，没有可截取的图像
		 if (webview1.getVisibility() != View.VISIBLE) {
			 return;
		 }
		 webview1.setDrawingCacheEnabled(true);
		 webview1.buildDrawingCache();
		 // Copied because destroyDrawingCache() below releases the cached bitmap.
		 Bitmap bm = Bitmap.createBitmap(webview1.getDrawingCache());
		 QuestionShow.questionHeight = bm.getHeight();
		 webview1.destroyDrawingCache(); 
		 // The shared bitmap is made anew when it is missing or its height differs from this
		 // snapshot's.
		 if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.questionHeight) {
			    QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.screenWidth,
							QuestionShow.questionHeight, Bitmap.Config.ARGB_4444);
		 }
		 // The canvas is cleared to white before the snapshot is drawn, so the reused bitmap keeps
		 // no earlier content.
		 Canvas canvas = new Canvas(QuestionShow.questionbt);
		 canvas.drawColor(Color.WHITE);
		 Paint paint = new Paint();
		 paint.setColor(Color.WHITE);
		 paint.setStyle(Paint.Style.STROKE);
		 paint.setStrokeWidth(1);
		 paint.setAntiAlias(true);
		 canvas.drawBitmap(bm, 0, 0, paint);
		 canvas.save(Canvas.ALL_SAVE_FLAG);
		 // The copy is freed once drawn; only the shared bitmap outlives this call.
		 bm.recycle();
		 Intent intent = new Intent();
		 intent.setClass(this, AnswerQuestionActivity.class);
		 intent.putExtra("questionno", allSearchQues.get(que_num).getQuestionno());
		 intent.putExtra("load_url", loadUrl);
		 startActivity(intent);
	}
	
	/**
	 * 输入内容为空对话框
	 */
	private void showNoContentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(QuestionSearchActivity.this);
		builder.setMessage("输入内容不能为空");
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}
	
	/**
	 * Always resets paging to the first result and hides the keyboard. An empty box only shows a
	 * dialog.
	 */
	@SuppressLint("NewApi")
	private void search(View v) {
		que_num = 0;//每次都显示点搜索后得到的第一题
		spinner.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		if (!ZentavexUtil.isEmptyEt(etQueSearch)) {
			if (allSearchQues != null) {
				allSearchQues.clear();
			}
			// 得到框中内容
			searchContent = etQueSearch.getText().toString().trim();

			// 设置历史纪录
			if (isFirstSearch) {
				// Drops the "无搜索记录" placeholder before the first real entry is added.
				editHistories.clear();
				isFirstSearch = false;
			}

			// Appends the clear row once, so it stays last.
			if (!hasClearEntry) {
				editHistories.add("清空搜索记录");
				hasClearEntry = true;
			}

			// A new query goes to the front and duplicates are skipped. For example, [a, 清空搜索记录]
			// searched with b becomes [b, a, 清空搜索记录].
			if (!isSearching) {
				if (!editHistories.contains(searchContent)) {
					editHistories.add(0, searchContent);
					isSearching = false;
				}
				hasClearEntry = true;
			}

			myAdapter.notifyDataSetChanged();

			StringBuffer sbf = new StringBuffer();
			// Skips the last element, the clear row, then drops the trailing comma: "b,a," becomes
			// "b,a".
			for (int i = 0; i < editHistories.size() - 1; i++) {
				sbf.append(editHistories.get(i)).append(",");
			}
			sbf.deleteCharAt(sbf.length() - 1);
			editor.putString("edit_history", sbf.toString());
			editor.commit();

			try {
				// UTF-8 form encoding turns a space into "+", e.g. "a b" becomes "a+b".
				encodedSearch = URLEncoder.encode(searchContent, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
			if (null != pd) {
				pd.show();
			}
			
			// The old results stay hidden until a reply arrives and the next page finishes
			// loading.
			layout_bottom1.setVisibility(View.GONE);
			webview1.setVisibility(View.GONE);
			layoutResult.setVisibility(View.GONE);
			btnAnswer.setVisibility(View.GONE);
			
			// The network call runs off the main thread; its outcome comes back through handler
			// messages 1 or 2.
			new Thread(appQuestionQuery).start();

		} else {
			showNoContentDialog();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();

	}
	
	/**
	 * Drops the search state when the activity is destroyed.
	 */
	private void recycle(){
		searchContent = null;
		questionType = null;
		allSearchQues = null;
		currentType = "";
	}

	
	/**
	 * Back is consumed here: it restores the filter and the results view, and super is not called
	 * for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//返回键只恢复搜索结果界面，不退出该Activity
			spinner.setVisibility(View.VISIBLE);
			showWidget();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}
}
