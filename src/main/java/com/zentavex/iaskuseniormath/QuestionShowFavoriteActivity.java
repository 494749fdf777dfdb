/*
 * Shows a list of favourite questions one at a time in a WebView, with paging, favouriting,
 * "grasped" marking, text and video explanations and a route to an answer screen. initView reads
 * the list and its count from the intent extras, flags questions whose numbers the error DAO
 * returns as grasped, binds views and listeners, then calls showquestion, which loads the question
 * page while a progress dialog is up. The WebViewClient shows the page and bottom bar once loading
 * ends, and records "error"/"right" links in the error DAO. Video lookup runs on a worker thread
 * that reports back through the handler.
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
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

public class QuestionShowFavoriteActivity extends Activity {
	private TextView tvTitle;// 标题
	private TextView tvTotal;
	private TextView tvNumber;
	private ImageButton btnBack;
	private Button btnAnswer;// 解答题
	private TextView textShow;
	private WebView webview1;// 题目

	private Button btn1;// 视频讲解
	private Button btn2;// 文字解析
	private LinearLayout btn3;// 收藏试题
	private ImageView img3;
	private TextView text3;
	private LinearLayout btn4;// 标记为已掌握
	private ImageView img4;
	private TextView text4;
	/**
	 * True while the WebView shows the extended page (ifall=1); text_analyse reads it to toggle
	 * between ifall=1 and ifall=0, and showquestion resets it.
	 */
	private boolean isIfall;
	private String questionUrl;// 视频地址

	private LinearLayout layout_bottom1;
	private Button btnPre;// 上一小题
	private Button btnNext;// 下一小题

	private static final String KEY_QUESTIONNO = "questionno";
	private static final String KEY_ISHASVIDEO = "ishasvideo";

	/**
	 * Question count from the extras; next() compares the index against it, so it should match
	 * questions.size().
	 */
	private int que_size;// 传递参数总共几道题
	/**
	 * Zero-based index into questions of the one on screen; the page shows q_count + 1.
	 */
	private int q_count;// 题目道数
	private ArrayList<Question> questions; // 试题列表
	private Question question;
	private String que_title;// 传递参数
	private String que_id;// 传递参数

	private ProgressDialog pd;

	private boolean isHasVideo, isFavorite, isGrasp;

	private QuestionErrorDao dao;
	private QuestionFavoriteDao favoriteDao;

	/**
	 * URL of the current question page, kept so answer() can pass it to AnswerQuestionActivity.
	 */
	private String loadUrl;

	/**
	 * Created on the thread that builds the activity, so the video lookup thread can post its
	 * result back here; message code 291 carries the video name in msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:// 根据题号获得视频地址
				getVideoUrlByQno(msg);
				break;
			default:
				break;
			}
		}
	};

	private void initDialog() {
		pd = new ProgressDialog(this);
	}

	// 根据视频题没获得视频地址
	private void getVideoUrlByQno(Message msg) {
		// Builds the local path from the returned name, e.g. a name "A12" gives QUE_PATH +
		// "videos/A12.mp4", and dismisses the dialog shown by video_analyse.
		questionUrl = msg.obj.toString();
		pd.dismiss();
		// 开启视频播放界面
		Intent intent = new Intent();
		intent.setClass(this, VideoPlayActivity.class);
		StringBuffer sbf = new StringBuffer();
		sbf.append(WelcomeActivity.QUE_PATH)
				.append("videos/").append(questionUrl)
				.append(".mp4");
		intent.putExtra("video_path", sbf.toString());
		intent.putExtra("questionid", question.getQuestionno());
		startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	private void initView() {
		isIfall = false;
		isFavorite = true;
		favoriteDao = new QuestionFavoriteDao(this);
		dao = new QuestionErrorDao(this);

		Bundle extras = getIntent().getExtras();
		que_id = extras.getString("questionid"); // 当前题座位
		que_title = extras.getString("question_title");
		que_size = extras.getInt("question_count"); // 总大小题
		questions = (ArrayList<Question>) extras.getSerializable("question_list"); // 题列表
		// 取得已掌握试题

		ArrayList<String> graspQues = dao.getAllRightQuestionnos();
		// Checks each question against each grasped number, so the cost is the product of the two
		// list sizes; duplicates in graspQues only set the flag again.
		for (int i = 0; i < questions.size(); i++) {
			for (int j = 0; j < graspQues.size(); j++) {
				if (questions.get(i).getQuestionno().equals(graspQues.get(j)))
					questions.get(i).setGrasp(true);
			}
		}
		setupView();
		initDialog();
		textShow.setText("我的收藏");
		tvTitle.setText(que_title);

		tvTotal.setText("" + que_size);
		q_count = 0;

		// With one question both paging buttons are off; otherwise the first question (q_count is
		// 0 here) starts with only Next enabled.
		if (questions.size() == 1) {
			btnPre.setEnabled(false);
			btnNext.setEnabled(false);
		} else {
			if (q_count == 0) {
				btnPre.setEnabled(false);
				btnNext.setEnabled(true);
			} else if (q_count == que_size - 1) {
				btnPre.setEnabled(true);
				btnNext.setEnabled(false);
			}
		}
		addListener();
		webview1.getSettings().setSupportZoom(true); // 支持缩放
		webview1.getSettings().setBuiltInZoomControls(true);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setPluginState(
				WebSettings.PluginState.ON);// 加入插件支持如flash
		layout_bottom1.setVisibility(View.GONE);
		pd.show();
		showquestion();
	}

	// 显示试题 ,ifall为1是显示扩展
	private void showquestion() {
		// Resets the per-question UI: the WebView and bottom bar stay hidden until onPageFinished,
		// and the favourite and grasp icons are refreshed from the DAO and the question flag.
		question = questions.get(q_count);
		isIfall = false;
		layout_bottom1.setVisibility(View.GONE);
		webview1.setVisibility(View.GONE);
		tvNumber.setText("" + (q_count + 1));
		isHasVideo = "True".equals(question.getIsHasVideo()); // 判断是否有讲解
		// 是否被收藏
		isFavorite = favoriteDao.isFavoriteQue(question.getQuestionno());
		isGrasp = question.isGrasp();
		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}
		if (isGrasp) {
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");
		} else {
			img4.setImageResource(R.drawable.star_line);
			text4.setText("标记为已掌握");
		}
		pd.show();
		// For index 2 and question "A12" this loads
		// appquestion1.aspx?questionno=A12&button=0&count=3.
		loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
				+ question.getQuestionno() + "&button=0&count="
				+ (q_count + 1);
		webview1.loadUrl(loadUrl);
	}

	// 上一小题
	private void previous() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		// Both buttons are enabled first, then Previous is turned off on reaching index 0, e.g.
		// going from 1 to 0.
		q_count--;
		if (q_count == 0) {
			btnPre.setEnabled(false);
		}
		showquestion();
	}

	// 下一小题
	private void next() {
		btnPre.setEnabled(true);
		btnNext.setEnabled(true);
		// With que_size 5, moving from index 3 to 4 disables Next, since 4 is the last index.
		q_count++;
		if (q_count == que_size - 1) {
			btnNext.setEnabled(false);
		}
		showquestion();
	}

	// 添加监听器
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
		// 设置成在WebView内部进行解析
		webview1.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 页面开始加载时调用
				super.onPageStarted(view, url, favicon);
			}

			// Reveals the page and bottom bar, and shows the video button only when the question's
			// IsHasVideo is "True".
			public void onPageFinished(WebView view, String url) {
				// 这里可以隐藏进度条,加载完毕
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

			// A link ending in "error" stores state 0 and one ending in "right" stores state 1 for
			// the current question, updating an existing row or inserting a new one, then reloads
			// that link with "&button=0".
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String questionno = question.getQuestionno();
				String hasVideo = question.getIsHasVideo();
				if (url.endsWith("error")) {
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 0);
					} else {
						dao.insertData(questionno, hasVideo, 0);
					}
					view.loadUrl(url + "&button=0");
				} else if (url.endsWith("right")) {
					if (dao.getQuestionById(questionno)) {
						dao.update(questionno, 1);
					} else {
						dao.insertData(questionno, hasVideo, 1);
					}
					view.loadUrl(url + "&button=0");
				}
				// Returning true stops the WebView from loading the URL itself, so only the two
				// cases above lead to a load.
				return true;
			}
		});
	}

	/**
	 * Binds all widgets from the question_show layout; it must run before initView touches any
	 * view field.
	 */
	private void setupView() {
		tvTitle = (TextView) findViewById(R.id.tv_question_title);
		tvTotal = (TextView) findViewById(R.id.tv_question_total);
		tvNumber = (TextView) findViewById(R.id.tv_question_number);
		btnBack = (ImageButton) findViewById(R.id.btn_question_back);
		btnAnswer = (Button) findViewById(R.id.btn_question_answer);
		textShow = (TextView) findViewById(R.id.textview_questionshow);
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
		btnPre = (Button) findViewById(R.id.btn_question_previous1);
		btnNext = (Button) findViewById(R.id.btn_question_next1);
	}

	// 解答试题
	private void answer() {
		// 题目页面加载完成前 WebView 是隐藏的，没有可截取的图像
		if (webview1.getVisibility() != View.VISIBLE) {
			return;
		}
		// Copies the WebView's drawing cache into a new bitmap so the cache can be destroyed at
		// once; the height of that copy becomes the shared questionHeight.
		webview1.setDrawingCacheEnabled(true);
		webview1.buildDrawingCache();
		Bitmap bmp1 = Bitmap.createBitmap(webview1.getDrawingCache());
		QuestionShow.questionHeight = bmp1.getHeight();
		webview1.destroyDrawingCache();
		// The shared bitmap is made anew when it is missing or its height differs from this
		// capture's, so a taller capture is not cut off.
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.questionHeight) {
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.screenWidth,
					QuestionShow.questionHeight, Bitmap.Config.ARGB_4444);
		}
		// Clears the shared bitmap to white, then draws the capture at the top-left corner, so a
		// capture narrower than screenWidth leaves white space on the right.
		Canvas cv = new Canvas(QuestionShow.questionbt);
		cv.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setAntiAlias(true);
		cv.drawBitmap(bmp1, 0, 0, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// The capture has been copied onto the shared bitmap, so its pixels are freed here before
		// the answer screen starts.
		bmp1.recycle();
		Intent intent = new Intent();
		intent.setClass(this, AnswerQuestionActivity.class);
		intent.putExtra("load_url", loadUrl);
		intent.putExtra("questionno", question.getQuestionno());
		startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen size is stored before initView because answer() sizes the shared bitmap from
		// screenWidth.
		QuestionShow.screenWidth = dm.widthPixels;
		QuestionShow.screenHeight = dm.heightPixels;
		// The layout must be set before initView, which looks up views by id.
		setContentView(R.layout.question_show); // 显示试题文件
		initView();
	}

	// 按钮点击监听器
	private class MyOnClickListener implements View.OnClickListener {
		private Context mContext;

		public MyOnClickListener(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_question_back:
				QuestionShowFavoriteActivity.this.finish();
				break;
			case R.id.btn_question_answer:
				answer();
				break;
			case R.id.btn_question_previous1: // 上一题
				previous();
				break;
			case R.id.btn_question_next1: // 下一题
				next();
				break;
			case R.id.que_button3: // 收藏试题
				favorite_que();
				break;
			case R.id.que_button1: // 视频答案
				video_analyse();
				break;
			case R.id.que_button2: // 文字答案
				text_analyse();
				break;
			case R.id.que_button4: // 标记为已掌握
				markGrasped();
				break;
			default:
				break;
			}
		}

		// 显示视频答案
		private void video_analyse() {
			// Video and text explanations and grasp marking require one of the two Constants
			// flags; otherwise the pay dialog is shown instead.
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {
				pd.show();
				// The dialog shown here is dismissed in getVideoUrlByQno when the thread's message
				// arrives.
				new GetQuevideourlThread(handler, question.getQuestionno())
						.start();
			} else {
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}

		// 显示文字解析
		private void text_analyse() {
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {
				String url = "";
				// Each press flips between the extended page (ifall=1) and the plain one
				// (ifall=0), starting with ifall=1 after showquestion.
				if (isIfall) {
					url = WelcomeActivity.QUE_PATH
							+ "appquestion1.aspx?questionno="
							+ questions.get(q_count).getQuestionno()
							+ "&ifall=0";
					isIfall = false;
				} else {
					url = WelcomeActivity.QUE_PATH
							+ "appquestion1.aspx?questionno="
							+ questions.get(q_count).getQuestionno()
							+ "&ifall=1";
					isIfall = true;
				}
				webview1.loadUrl(url);
			} else {
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}

		// 收藏试题
		private void favorite_que() {
			// Toggles the favourite in the DAO, the icon and the question object; only adding
			// shows a toast.
			if (isFavorite) {
				favoriteDao.removeData(question.getQuestionno());
				img3.setImageResource(R.drawable.like_line);
				text3.setText("收藏试题");
				isFavorite = false;
				question.setFavorite(false);
			} else {
				img3.setImageResource(R.drawable.like_full);
				text3.setText("已收藏");
				question.setFavorite(true);
				isFavorite = true;
				favoriteDao.addData(question.getQuestionno(),
						question.getIsHasVideo());
				Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
			}
		}

		// 标记为已掌握
		private void markGrasped() {
			if (Constants.USER_LOGIN_FIRST || Constants.USER_IS_VIP) {
				img4.setImageResource(R.drawable.star_full);
				text4.setText("已掌握");
				question.setGrasp(true);
				// The page loaded next is the extended one, so isIfall is set to keep
				// text_analyse's next press switching to ifall=0.
				isIfall = true;
				String url = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?questionno="
						+ questions.get(q_count).getQuestionno()
						+ "&ifall=1&action=right";
				webview1.loadUrl(url);
				String questionno = question.getQuestionno();
				// Stores state 1 for the question, the same value a "right" link records,
				// inserting a row if none exists.
				if (dao.getQuestionById(question.getQuestionno())) {
					dao.update(questionno, 1);
				} else {
					dao.insertData(questionno, question.getIsHasVideo(), 1);
				}
			} else {
				ZentavexUtil.showPayDialog(QuestionShowFavoriteActivity.this);
			}
		}

	}
}
