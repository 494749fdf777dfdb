/*
 * Shows one question at a time from a list fetched by SOAP for a knowledge point, each rendered in
 * a WebView from a question page. initView reads the intent extras, builds views and DAOs,
 * restores the saved page, shows the progress dialog and starts appQuestionSearch on a worker
 * thread. The handler passes the reply to getQuestions, which marks favourite and mastered
 * questions from local tables, places q_count and calls showquestion. Previous and next move
 * q_count and reload the page. Buttons toggle favourites, mark questions mastered, switch the
 * analysis view, fetch a video name, or capture the page for the answer screen. onPause saves
 * q_count for the knowledge point.
 */
package com.zentavex.iaskuseniormath;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.database.QuestionTypeDao;
import com.zentavex.entity.Question;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class QuestionShowActivity extends Activity {

	private WebView webview1;
	/**
	 * URL of the question page now shown; showquestion sets it and answer() passes it on.
	 */
	private String loadUrl;
	private LinearLayout btn3, btn4, layout_bottom1;
	private Button btn1, btn2, btnPre, btnNext;
	private ImageButton btnBack;
	private Button btnAnswer;
	private ImageView img3, img4;
	private TextView text3, text4, tvTitle, tvTotal, tvNumber;
	private ProgressDialog pd;
	/**
	 * isIfall is true while the ifall=1 variant of the page is loaded; isFavorite and isGrasp
	 * mirror the current question's flags for the bottom buttons.
	 */
	private boolean isIfall, isFavorite, isGrasp;
	/**
	 * que_id is the knowledge point from the intent; it is sent as kpoint and keys the saved page.
	 */
	private String que_id, que_title, que_type;
	private Question question;
	/**
	 * Video name received in message 291.
	 */
	private String questionUrl;
	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;
	private QuestionTypeDao questionTypeDao;		

	/**
	 * questions stays null until message 1 is handled.
	 */
	private ArrayList<Question> questions;
	/**
	 * q_count is the zero-based index of the shown question; que_size starts as the intent's count
	 * and is replaced by the list size in getQuestions.
	 */
	private int q_count, que_size;
	
	/**
	 * Forwarded to the video player and appended to the analytics event value.
	 */
	private String qbank2;
	
	/**
	 * Code 1 carries the question list, 291 carries the video name from GetQuevideourlThread, and
	 * 2 means the search failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					getQuestions(msg);
					break;
				case 291:
					getVideoUrlByQno(msg);
					break;
				case 2:
					// 请求失败
					pd.dismiss();
					ZentavexUtil.showText(QuestionShowActivity.this, "网络异常");
					break;
				default:
					break;
			}
		}
	};
	
	private void initDialog(){
		pd = new ProgressDialog(this);
	}

	/**
	 * Runs on the worker thread started by initView. It asks for page 0 with up to 2000 questions
	 * of que_type at que_id and sends the raw result property in message 1, so parsing happens on
	 * the main thread. A null result and any exception both send message 2.
	 */
	private Runnable appQuestionSearch = new Runnable() {
		@Override
		public void run() {
			try {
				String methodname = "AppQuestionSearch";
				
				String soapAction = "http://203.0.113.10/" + methodname;
				String resultLog = methodname + "Result";
				
				SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
				request.addProperty("iPage", 0);
				request.addProperty("pageSize", 2000);
				request.addProperty("type", que_type);
				request.addProperty("kpoint", que_id);
				request.addProperty("sortname", "");

				String sUrl = "http://video.service.example:881/service1.asmx";
				SoapObject result = SoapUtil.callWebService(request, sUrl, soapAction);
				if(result != null){
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = result.getProperty(resultLog);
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
	 * Handles message 291 on the main thread. The path is QUE_PATH + "videos/" + name + ".mp4";
	 * for a name "q12" it becomes QUE_PATH + "videos/q12.mp4". The bottom bar holding the video
	 * button is shown only from onPageFinished, after showquestion has set question.
	 */
	private void getVideoUrlByQno(Message msg) {
		pd.dismiss();
		questionUrl = msg.obj.toString();
		
		Intent intent = new Intent();
		intent.setClass(this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH).append("videos/").append(questionUrl).append(".mp4");
		intent.putExtra("qbank2", qbank2);
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}
	
	/**
	 * Parses the XML string, then flags questions. Each loop compares every question number with
	 * every saved number, so its cost is questions times saved entries; a repeated match only sets
	 * the flag true again.
	 */
	private void getQuestions(Message msg) {
		pd.dismiss();
		
		questions = ZentavexManager.getQuestionById(this,msg.obj.toString());
		que_size = questions.size();
		Question que;
		
		ArrayList<Question> favQues = favoriteDao.getQuestions();
		for(int i=0; i<que_size; i++){
			for(int j=0; j<favQues.size(); j++){
				que = favQues.get(j);
				if(questions.get(i).getQuestionno().equals(que.getQuestionno())){
					questions.get(i).setFavorite(true);
				}
			}
		}

		// Question numbers recorded with result 1 in the error table.
		ArrayList<String> graspQues = dao.getAllRightQuestionnos();
		for(int i=0; i<que_size; i++){
			for(int j=0; j<graspQues.size(); j++){
				if(questions.get(i).getQuestionno().equals(graspQues.get(j))){
					questions.get(i).setGrasp(true);
				}
			}
		}

		// q_count is the saved page from onPause; past the end of this list it starts again at the
		// first question. Positions in the middle leave both buttons enabled.
		if(q_count >= que_size){
			q_count = 0;
		}
		if(q_count == 0){
			btnPre.setEnabled(false);
			btnNext.setEnabled(true);
		}else if(q_count == que_size - 1){
			btnPre.setEnabled(true);
			btnNext.setEnabled(false);
		}
		
		// With one question (or none), q_count 0 takes the first branch and enables Next; this
		// line then disables it again.
		if(questions.size() <= 1){
			btnNext.setEnabled(false);
		}
		
		// The total shown now comes from the real list rather than the count passed in the intent.
		tvTotal.setText(String.valueOf(questions.size()));
		
		// With an empty list showquestion is not called, so question stays null.
		if(questions.isEmpty()){
			ZentavexUtil.showNoDataDialog(this);
			return;
		}
		showquestion();
	}

	/**
	 * The order matters: setupView must run before the title is set and before addListener, and
	 * initDialog before pd.show. The saved page is read before the fetch starts so getQuestions
	 * can check it against the list size.
	 */
	private void initView() {
		qbank2 = getIntent().getStringExtra("question_bank2");
		
		isIfall = false;
		isFavorite = false;
		dao = new QuestionErrorDao(this);
		questionTypeDao = new QuestionTypeDao(this);
		favoriteDao = new QuestionFavoriteDao(this);

		Bundle bundle = getIntent().getExtras();
		que_id = bundle.getString("question_kpoint");
		que_title = bundle.getString("question_title");
		que_size = bundle.getInt("question_count");
		que_type = bundle.getString("question_bank");
		
		setupView();

		initDialog();
		
		tvTitle.setText(que_title);
		tvTotal.setText("" + que_size);

		q_count = questionTypeDao.getPage(que_id);
		
		addListener();
		
		// JavaScript is enabled for the question page; LOAD_CACHE_ELSE_NETWORK uses a cached copy
		// when one exists, even a stale one.
		webview1.getSettings().setSupportZoom(true);
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview1.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webview1.getSettings().setAppCacheEnabled(true);  
        webview1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
 
        // Stays hidden until the first page finishes loading.
        layout_bottom1.setVisibility(View.GONE);
        
        pd.show();
		new Thread(appQuestionSearch).start();
	}

	/**
	 * Needs 0 <= q_count < questions.size(). The web view and bottom bar are hidden until
	 * onPageFinished shows them again. The shown number and the count parameter are both q_count +
	 * 1; q_count 4 gives "5" and "count=5". isIfall is reset so each question opens in the basic
	 * view.
	 */
	private void showquestion() {
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		
		webview1.setVisibility(View.GONE);
		tvNumber.setText(""+(q_count+1));
		question = questions.get(q_count);
		
		isFavorite = question.isFavorite();
		isGrasp = question.isGrasp();
		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		
		if(isGrasp){
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");
		}else{
			img4.setImageResource(R.drawable.star_line);
			text4.setText("标记为已掌握");
		}

		pd.show();
		loadUrl = WelcomeActivity.QUE_PATH
				+ "appquestion1.aspx?questionno="
				+ question.getQuestionno() 
				+ "&button=0&count="+(q_count+1);
		System.out.println("loadUrl=>" + loadUrl);
		webview1.loadUrl(loadUrl);
	}
	

	/**
	 * Reached only while Previous is enabled, so q_count > 0; going from 1 to 0 disables Previous
	 * again.
	 */
	private void previous() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		
		q_count--;
		if(q_count == 0){
			btnPre.setEnabled(false);
		}
		
		showquestion();
		
	}
	

	/**
	 * Uses que_size as set by getQuestions; with 10 questions, moving from 8 to 9 disables Next.
	 */
	private void next() {		
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		
		q_count++;
		if(q_count == que_size - 1){
			btnNext.setEnabled(false);
		}
		
		showquestion();
	}

	private void addListener() {
		MyOnClickListener listener = new MyOnClickListener(this);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		btnPre.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		
		// Every finished load, whether question, analysis or marking page, dismisses the dialog
		// and shows the page and bar, showing the video button only when the current question has
		// a video.
		webview1.setWebViewClient(new WebViewClient(){

			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				layout_bottom1.setVisibility(View.VISIBLE);
				webview1.setVisibility(View.VISIBLE);
				if(!questions.get(q_count).isHasVideo()){
					btn1.setVisibility(View.GONE);
				}else{
					btn1.setVisibility(View.VISIBLE);
				}
				super.onPageFinished(view, url);
			}

			// Links ending in "error" or "right" record result 0 or 1 for the current question,
			// inserting a row when none exists, then reload with "&button=0" appended. Returning
			// true for every URL keeps all other links from navigating.
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				
				String questionno = question.getQuestionno();
				String hasVideo = question.getIsHasVideo();
				if(url.endsWith("error")){
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 0);
					} else {
						dao.insertData(questionno,hasVideo,0);
					}
					view.loadUrl(url+"&button=0");
				}else if(url.endsWith("right")){
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 1);
					} else {
						dao.insertData(questionno,hasVideo,1);
					}
					view.loadUrl(url+"&button=0");
				}
				return true;  
			} 
		});
	}

	private void setupView() {
		tvTitle = (TextView) findViewById(R.id.tv_question_title);
		tvTotal = (TextView) findViewById(R.id.tv_question_total);
		tvNumber = (TextView) findViewById(R.id.tv_question_number);
		
		btnBack = (ImageButton)findViewById(R.id.btn_question_back);
		btnAnswer = (Button)findViewById(R.id.btn_question_answer);
		webview1 = (WebView) findViewById(R.id.wv_examque);
		
		btn1 = (Button) findViewById(R.id.que_button1);
		btn2 = (Button) findViewById(R.id.que_button2);
		btn3 = (LinearLayout) findViewById(R.id.que_button3);
		img3 = (ImageView) findViewById(R.id.que_button3_img3);
		text3 = (TextView) findViewById(R.id.que_button3_text3);
		btn4 = (LinearLayout) findViewById(R.id.que_button4);
		img4 = (ImageView) findViewById(R.id.que_button4_img4);
		text4 = (TextView) findViewById(R.id.que_button4_text4);

		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_question_bottom1);
		
		btnPre = (Button)findViewById(R.id.btn_question_previous1);
		btnNext = (Button)findViewById(R.id.btn_question_next1);
	}

	/**
	 * The captured bitmap is sized screenWidth wide and drawn at the origin on a white background,
	 * so a narrower capture leaves white space at the right.
	 */
	@SuppressWarnings("deprecation")
	private void answer() {
		// 题目页面加载完成前 WebView 是隐藏的，没有可截取的图像
		if (webview1.getVisibility() != View.VISIBLE) {
			return;
		}
		// The visible web view is captured into the shared QuestionShow.questionbt. That bitmap is
		// made anew when it is missing or its height differs from this capture's.
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.questionHeight = bmp1.getHeight();
		webview1.destroyDrawingCache();
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.questionHeight) {
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.screenWidth, QuestionShow.questionHeight,
					Bitmap.Config.ARGB_4444);
		}
		Canvas cv = new Canvas(QuestionShow.questionbt);
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1f);
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0.0f, 0.0f, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// bmp1 is no longer needed once drawn; the shared questionbt remains for the answer
		// screen.
		bmp1.recycle();
		
		Intent intent = new Intent();
		intent.setClass(QuestionShowActivity.this, AnswerQuestionActivity.class);
		intent.putExtra("load_url", loadUrl);
		// The knowledge point id is sent under the key "questionno".
		intent.putExtra("questionno", que_id);
		startActivity(intent);
	}

	/**
	 * Routes each click by view id; mContext is used only for the favourite toast.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		private Context mContext;

		public MyOnClickListener(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_question_back:
					finish();
					break;
				case R.id.btn_question_answer:
					answer();
					break;
				case R.id.btn_question_previous1:
					previous();
					break;
				case R.id.btn_question_next1:
					next();
					break;
				case R.id.que_button3:
					favorite_que();
					break;
				case R.id.que_button1:
					video_analyse();
					break;
				case R.id.que_button2:
					text_analyse();
					break;
				case R.id.que_button4:
					markGrasped();
					break;
				default:
					break;
			}
		}

		/**
		 * Needs the first-login or VIP flag, otherwise the pay dialog opens. The thread's reply
		 * arrives as message 291, whose handler dismisses pd.
		 */
		private void video_analyse() {
			if(Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP){
				pd.show();
				new GetQuevideourlThread(handler, question.getQuestionno()).start();
			}else{
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
			}
		}

		/**
		 * Switches between the ifall=1 and ifall=0 page of the current question and flips isIfall
		 * to match; each load ends in onPageFinished.
		 */
		private void text_analyse() {
			if(Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP){
				if(isIfall){
					String url = WelcomeActivity.QUE_PATH
					+ "appquestion1.aspx?questionno=" + questions.get(q_count).getQuestionno()
					+ "&ifall=0";
					isIfall = false;
					webview1.loadUrl(url);
				}else{
					String url = WelcomeActivity.QUE_PATH
					+ "appquestion1.aspx?questionno=" + questions.get(q_count).getQuestionno()
					+ "&ifall=1";
					isIfall = true;
					webview1.loadUrl(url);
				}
			}else{
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
			}
		}

		/**
		 * Needs no VIP check. The Question object's flag is updated too, so showquestion shows the
		 * right icon after navigating away and back.
		 */
		private void favorite_que() {
			if(isFavorite) {
				favoriteDao.removeData(question.getQuestionno());
				img3.setImageResource(R.drawable.like_line);
				text3.setText("收藏试题");
				question.setFavorite(false);
				isFavorite = false;
			}else{
				img3.setImageResource(R.drawable.like_full);
				text3.setText("已收藏");
				isFavorite = true;
				question.setFavorite(true);
				favoriteDao.addData(question.getQuestionno(), question.getIsHasVideo());
				ZentavexUtil.showText(mContext, "收藏成功");
			} 
		}
		
		/**
		 * Only marks, never unmarks. It loads the page with action=right and ifall=1, sets isIfall
		 * so the next text analysis click switches back to ifall=0, and records result 1 exactly
		 * as a "right" link does.
		 */
		private void markGrasped(){
			if(Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP){
				img4.setImageResource(R.drawable.star_full);
				text4.setText("已掌握");
				question.setGrasp(true);
				isIfall = true;
				
				String url = WelcomeActivity.QUE_PATH
				+ "appquestion1.aspx?questionno="+ questions.get(q_count).getQuestionno() 
				+ "&ifall=1&action=right";
				webview1.loadUrl(url);
				
				String questionno = question.getQuestionno();
				if (dao.getQuestionById(question.getQuestionno())) {
					dao.update(questionno, 1);
				} else {
					dao.insertData(questionno,question.getIsHasVideo(),1);
				}
			}else{
				ZentavexUtil.showPayDialog(QuestionShowActivity.this);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The screen size must be stored before answer() uses screenWidth as the bitmap width.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		QuestionShow.screenWidth = dm.widthPixels;
		QuestionShow.screenHeight = dm.heightPixels;
		setContentView(R.layout.question_show);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Event value joins class name, subject name, "_" and qbank2.
		String event_value = Constants.CLASSNAME + Constants.SUBJECTNAME + "_" + qbank2;
		MobclickAgent.onEvent(this, "event_question", event_value);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Inserts a row the first time and updates it afterwards; leaving at question 7 saves 6,
		// which initView restores through getPage next time.
		if(!questionTypeDao.isGetPage(que_id)){
			questionTypeDao.addData(que_id, q_count);
		}else{
			questionTypeDao.updatePage(que_id, q_count);
		}
		MobclickAgent.onPause(this);
	}
	
}
