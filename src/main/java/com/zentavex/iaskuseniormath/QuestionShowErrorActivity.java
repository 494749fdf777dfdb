/*
 * Shows the questions passed in through the launching Intent one at a time, loading each one as a
 * page from WelcomeActivity.QUE_PATH into a WebView. The page and the bottom bar stay hidden until
 * the load finishes. The index q_count selects the question: the previous and next buttons move
 * it, and showquestion reads it to set isHasVideo and isFavorite, which the page client and the
 * click listener use later. Links ending in "error" or "right" are caught by the WebViewClient and
 * stored through QuestionErrorDao as 0 or 1, and markGrasped stores 1 the same way. Video
 * analysis, text analysis and marking as grasped are gated on two Constants flags and show a pay
 * dialog otherwise; the answer button copies the WebView into the shared QuestionShow bitmap
 * before opening AnswerQuestionActivity.
 */
package com.zentavex.iaskuseniormath;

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
import com.zentavex.entity.Question;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

/****************************************************************
 * 错题库的题目显示页面 
 ****************************************************************/
public class QuestionShowErrorActivity extends Activity {

	private static final String KEY_QUESTIONNO = "questionno";
	private static final String KEY_ISHASVIDEO = "ishasvideo";

	/**
	 * Static, so the last result recorded here is still readable by other classes after this
	 * activity finishes; an "error" link sets it to false, and a "right" link or a grasped mark
	 * sets it to true.
	 */
	public static boolean QUE_IS_RIGHT;
	/** 考点题、全部解析 **/
	private boolean isIfall;

	private Question question;
	private ArrayList<Question> questions;

	private String que_id;
	private String que_title;
	private int que_size;
	/**
	 * Zero-based index into questions of the question on screen; the number shown is q_count + 1,
	 * so index 0 is shown as 1.
	 */
	private int q_count;
	/**
	 * Page URL of the current question as built by showquestion; answer passes it to
	 * AnswerQuestionActivity, and the analysis and grasp loads leave it unchanged.
	 */
	private String loadUrl;
	private String questionUrl;

	/** 顶栏 **/
	private TextView tvTitle;
	private TextView tvTotal;
	private TextView tvNumber;
	private ImageButton btnBack;
	private Button btnAnswer;

	private TextView textShow;

	private WebView webview1;

	/** 列表按钮：视频解析、文字解析、收藏试题、已掌握 **/
	private Button btn1;
	private Button btn2;
	private LinearLayout btn3;
	private LinearLayout btn4;
	private ImageView img3;
	private TextView text3;
	private ImageView img4;
	private TextView text4;
	private LinearLayout layout_bottom1;
	private Button btnPre;
	private Button btnNext;

	/** 处理获取到的视频地址 **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages whose what is 291 are handled; any other message is ignored.
			switch (msg.what) {
			case 291:
				getVideoUrlByQno(msg);
				break;
			}
		}
	};
	/**
	 * Shown before each page load and dismissed in onPageFinished, or shown by video_analyse and
	 * dismissed when the video name arrives.
	 */
	private ProgressDialog pd;
	private boolean isFavorite;
	private boolean isHasVideo;
	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;

	private void initDialog() {
		pd = new ProgressDialog(this);
	}

	/**
	 * Expects msg.obj to hold the video name and builds QUE_PATH + "videos/" + name + ".mp4", so a
	 * name of q12 gives QUE_PATH followed by videos/q12.mp4.
	 */
	private void getVideoUrlByQno(Message msg) {
		pd.dismiss();
		questionUrl = msg.obj.toString();
		Intent intent = new Intent();
		intent.setClass(QuestionShowErrorActivity.this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH).append("videos/")
				.append(questionUrl).append(".mp4");
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}

	/**
	 * Has to run after setContentView, because setupView looks up every view by id; it then reads
	 * the id, title, count and list extras from the launching Intent.
	 */
	private void initView() {
		setupView();
		isIfall = false;
		dao = new QuestionErrorDao(this);
		favoriteDao = new QuestionFavoriteDao(this);
		Bundle extras = getIntent().getExtras();
		que_id = extras.getString("questionid");
		que_title = extras.getString("question_title");
		que_size = extras.getInt("question_count");
		questions = (ArrayList<Question>) extras.getSerializable("question_list");
		// 设置收藏界面
		ArrayList<Question> favQues = favoriteDao.getQuestions();
		// Marks a passed question as favorite when its number equals any stored favorite's number,
		// comparing every pair, so 10 questions against 4 favorites cost 40 equals checks;
		// questions with no match keep the flag they arrived with.
		for (int i = 0; i < questions.size(); i++) {
			System.out.println(questions.get(i).getQuestionno());
			for (int j = 0; j < favQues.size(); j++) {
				if (questions.get(i).getQuestionno().equals(favQues.get(j).getQuestionno())) {
					questions.get(i).setFavorite(true);
				}
			}
		}
		initDialog();
		textShow.setText("错  题  库");
		tvTitle.setText(que_title);
		tvTotal.setText(que_size + "");
		// Always starts at the first question; with a single question both buttons are disabled,
		// otherwise only previous is.
		q_count = 0;
		if (questions.size() == 1) { // 第一道并且是最后一道
			btnPre.setEnabled(false);
			btnNext.setEnabled(false);
		} else if (q_count == 0) {
			btnPre.setEnabled(false);
			btnNext.setEnabled(true);
		} else if (q_count == que_size - 1) {
			btnPre.setEnabled(true);
			btnNext.setEnabled(false);
		}
		addListener();
		webview1.getSettings().setSupportZoom(true);// 设置支持放大缩小功能
		webview1.getSettings().setBuiltInZoomControls(true);// 设置出现放大缩小按钮
		webview1.getSettings().setJavaScriptEnabled(true);// 支持js
		webview1.getSettings().setPluginState(WebSettings.PluginState.ON);
		// The bottom bar stays hidden until onPageFinished makes it visible.
		layout_bottom1.setVisibility(View.GONE);
		pd.show();
		showquestion();
	}

	/**
	 * Refreshes everything tied to the current index. It hides the page and bar so the old
	 * question is not seen while loading, sets the favorite and grasp icons from the Question
	 * object, then loads the page with button=0 and count = q_count + 1, so index 2 loads count=3.
	 */
	private void showquestion() {
		question = questions.get(q_count);
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		webview1.setVisibility(View.GONE);
		tvNumber.setText((q_count + 1) + "");
		// 有无视频决定btn1视频解析是否显示
		isHasVideo = question.isHasVideo();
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
		loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
				+ question.getQuestionno() + "&button=0&count=" + (q_count + 1);
		webview1.loadUrl(loadUrl);
	}

	private void previous() {
		// Both buttons are enabled first, then previous is disabled again if the step lands on
		// index 0.
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count--;
		if (q_count == 0) {
			btnPre.setEnabled(false);
		}
		showquestion();
	}

	private void next() {
		// Next is disabled once q_count reaches que_size - 1; with que_size 5, the step from index
		// 3 to 4 disables it.
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		q_count++;
		if (q_count == que_size - 1) {
			btnNext.setEnabled(false);
		}
		showquestion();
	}

	private void addListener() {
		// A single listener instance serves all eight views and dispatches on the view id.
		MyOnClickListener listener = new MyOnClickListener(this);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		btnPre.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		webview1.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every load, including the analysis and grasp pages. It shows the page
				// and bar again and shows the video button only if the current question has a
				// video.
				pd.dismiss();
				layout_bottom1.setVisibility(View.VISIBLE);
				webview1.setVisibility(View.VISIBLE);
				if (isHasVideo) {
					btn1.setVisibility(View.VISIBLE);
				} else {
					btn1.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The question number and video flag come from the question on screen when the
				// link is clicked.
				String questionno = question.getQuestionno();
				String hasVideo = question.getIsHasVideo();
				if (url.endsWith("error")) {
					// Updates the stored row when the question is already known, otherwise inserts
					// it together with its video flag; 0 marks a wrong answer here and 1 a right
					// one below.
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 0);
					} else {
						dao.insertData(questionno, hasVideo, 0);
					}
					// The same link is reloaded with button=0 appended once the result is stored.
					url = url + "&button=0";
					QUE_IS_RIGHT = false;
					view.loadUrl(url);
				} else if (url.endsWith("right")) {
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 1);
					} else {
						dao.insertData(questionno, hasVideo, 1);
					}
					url = url + "&button=0";
					QUE_IS_RIGHT = true;
					view.loadUrl(url);
				}
				// Returning true for every link means the WebView never follows a link on its own,
				// so links matching neither suffix are not loaded at all.
				return true;
			}

		});
	}

	/**
	 * 初始化控件
	 */
	private void setupView() {
		tvTitle = (TextView) findViewById(R.id.tv_question_title);
		tvTotal = (TextView) findViewById(R.id.tv_question_total);
		tvNumber = (TextView) findViewById(R.id.tv_question_number);
		btnBack = (ImageButton) findViewById(R.id.btn_question_back);
		btnAnswer = (Button) findViewById(R.id.btn_question_answer);
		textShow = (TextView) findViewById(R.id.textview_questionshow);
		webview1 = (WebView) findViewById(R.id.wv_examque);
		/** 列表按钮：视频解析、文字解析、收藏试题、已掌握 **/
		btn1 = (Button) findViewById(R.id.que_button1);
		btn2 = (Button) findViewById(R.id.que_button2);
		btn3 = (LinearLayout) findViewById(R.id.que_button3);
		img3 = (ImageView) findViewById(R.id.que_button3_img3);
		text3 = (TextView) findViewById(R.id.que_button3_text3);
		btn4 = (LinearLayout) findViewById(R.id.que_button4);
		img4 = (ImageView) findViewById(R.id.que_button4_img4);
		text4 = (TextView) findViewById(R.id.que_button4_text4);
		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_question_bottom1);
		btnPre = (Button) findViewById(R.id.btn_question_previous1);
		btnNext = (Button) findViewById(R.id.btn_question_next1);
	}

	private void answer() {
		// 题目页面加载完成前 WebView 是隐藏的，没有可截取的图像
		if (webview1.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView 加载得到图片
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.questionHeight = bmp1.getHeight();
		webview1.destroyDrawingCache();
		// The shared bitmap is made anew when it is missing or its height differs from this
		// capture's; it is cleared to white before each capture is drawn.
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.questionHeight) {
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.screenWidth,
					QuestionShow.questionHeight, Bitmap.Config.ARGB_4444);
		}
		Canvas cv = new Canvas(QuestionShow.questionbt);
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0, 0, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// The capture is recycled once it has been drawn; its pixels now live in the shared
		// bitmap.
		bmp1.recycle();

		Intent intent = new Intent();
		intent.setClass(this, AnswerQuestionActivity.class);
		intent.putExtra("questionno", question.getQuestionno());
		intent.putExtra("load_url", loadUrl);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is stored before initView so that answer can size the shared bitmap from it.
		QuestionShow.screenWidth = dm.widthPixels;
		QuestionShow.screenHeight = dm.heightPixels;
		setContentView(R.layout.question_show);
		initView();
	}

	private class MyOnClickListener implements View.OnClickListener {
		private Context mContext;

		public MyOnClickListener(Context context) {
			mContext = context;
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
			case R.id.que_button1:
				video_analyse();
				break;
			case R.id.que_button2:
				text_analyse();
				break;
			case R.id.que_button3:
				favorite_que();
				break;
			case R.id.que_button4:
				markGrasped();
				break;
			}
		}

		private void video_analyse() {
			// The progress dialog shown here is dismissed by getVideoUrlByQno once the handler
			// receives message 291.
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {// 体验用户及付费用户
				pd.show();
				new GetQuevideourlThread(handler, question.getQuestionno())
						.start();
			} else {
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}
		}

		private void text_analyse() {
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {// 体验用户及付费用户
				// Toggles between the ifall=1 and ifall=0 pages of the current question;
				// showquestion resets isIfall, so the first press on each question loads ifall=1.
				if (isIfall) {
					String url = WelcomeActivity.QUE_PATH
							+ "appquestion1.aspx?questionno="
							+ questions.get(q_count).getQuestionno()
							+ "&ifall=0";
					isIfall = false;
					webview1.loadUrl(url);
				} else {
					String url = WelcomeActivity.QUE_PATH
							+ "appquestion1.aspx?questionno="
							+ questions.get(q_count).getQuestionno()
							+ "&ifall=1";
					isIfall = true;
					webview1.loadUrl(url);
				}
			} else {
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}
		}

		private void favorite_que() {
			// Not gated on the user flags. The database, the icon, the local flag and the Question
			// object are all changed together, so showquestion shows the same state on returning
			// to this question.
			if (isFavorite) {
				favoriteDao.removeData(question.getQuestionno());
				img3.setImageResource(R.drawable.like_line);
				text3.setText("收藏试题");
				isFavorite = false;
				question.setFavorite(false);
			} else {
				img3.setImageResource(R.drawable.like_full);
				text3.setText("已收藏");
				isFavorite = true;
				favoriteDao.addData(question.getQuestionno(),
						question.getIsHasVideo());
				question.setFavorite(true);
				ZentavexUtil.showText(mContext, "收藏成功");
			}
		}

		private void markGrasped() {
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {// 体验用户及付费用户
				// Sets isIfall so that the next text-analysis press loads the ifall=0 page.
				isIfall = true;
				QUE_IS_RIGHT = true;
				img4.setImageResource(R.drawable.star_full);
				text4.setText("已掌握");
				question.setGrasp(true);
				String url1 = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?questionno="
						+ questions.get(q_count).getQuestionno()
						+ "&ifall=1&action=right";
				// The ifall=1 page is loaded with action=right added, and the result is then
				// stored as 1 directly here, not through a clicked link.
				webview1.loadUrl(url1);
				String questionno = question.getQuestionno();
				// 保存在数据库中
				if (dao.getQuestionById(question.getQuestionno())) {
					dao.update(questionno, 1);
				} else {
					dao.insertData(questionno, question.getIsHasVideo(), 1);
				}
			} else {
				ZentavexUtil.showPayDialog(QuestionShowErrorActivity.this);
			}
		}
	}

}
