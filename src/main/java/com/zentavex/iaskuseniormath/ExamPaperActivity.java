/*
 * Shows an exam paper one sub-question at a time in a WebView, walking a list of question groups.
 * A group index, a position inside the group and a paper-wide index are kept in step by Previous,
 * Next and the jump box. Each move ends in load(), which refreshes the favorite and mastered
 * markers from the two DAOs, fills the header counters and loads the question page while a
 * progress dialog shows. The page reports answers through links ending in "error" or "right",
 * which the WebView client records in the error DAO. The answer button copies the rendered page
 * into a shared bitmap and opens the answer screen; on return, onResume fetches the video-analysis
 * address on a worker thread and the handler applies it.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.runnable.GetQuevideourlThread;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

/**
 * 试卷试题类
 */
public class ExamPaperActivity extends Activity {

	// 变量
	private WebView wvExamContent;

	private ExamPaper exam;
	private ArrayList<ExamQuestion> examQuestions;
	// 当前大题
	private ExamQuestion examQue;

	/**
	 * load() and onResume show this dialog; it is dismissed when the page finishes or loads a
	 * resource, or when the handler receives message 291.
	 */
	private ProgressDialog pd;

	// 界面上一系列控件
	private ImageButton btnBack;
	private TextView tvTitle;
	private TextView tvMsg1, tvMsg2, tvMsg3, tvMsg4, tvMsg5, tvMsg6, tvMsg7,
			tvMsg8, tvTotal;
	private EditText etQueNumber;
	private Button btnAnswer, btnPrevious, btnNext;

	// 底部布局
	private LinearLayout layout_bottom1;
	// 视频分析
	private Button btn1;
	private String quevideourl;
	// 文字分析
	private Button btn2;
	// 收藏，是否收藏
	private LinearLayout btn3;
	private ImageView img3;
	private TextView text3;
	private boolean isFavorite;
	// 掌握，是否已经掌握
	private LinearLayout btn4;
	private ImageView img4;
	private TextView text4;
	private boolean isGrasp;
	// 是否显示整题答案，false代表未显示
	private boolean isIfall;

	/**
	 * isClicked is set true in init and never reassigned here, so setEnabled(isClicked) enables a
	 * button and setEnabled(!isClicked) disables it.
	 */
	private boolean isClicked;
	private InputMethodManager imm;

	/**
	 * index always equals the lengths of all groups before listIndex plus ii; with groups of 3 and
	 * 5, listIndex 1 and ii 1 give index 4, shown to the user as question 5.
	 */
	private int index = 0;// 全局当前索引
	private int ii = 0;// 当前子题的索引
	private int listIndex = 0;// 大题索引

	/**
	 * Sum of the questionnos lengths of every group, added up once in init; the jump box accepts 1
	 * to totalSize.
	 */
	private int totalSize; // 试题总数量
	/**
	 * answer() sets this to 1 just before opening the answer screen, and every move resets it to
	 * 0; onResume uses it to recognise a return from that screen.
	 */
	public static int BTN_EXAM_STATE = 0;
	private boolean right_or_wrong;
	/**
	 * right_or_wrong is cleared on each load and set once the page reports a result; isRight holds
	 * that result, 1 for right and 0 for wrong.
	 */
	private int isRight;
	/**
	 * Passed to the DAOs as the text "True" or "False"; it keeps the value from the latest video
	 * lookup.
	 */
	private String hasVideo = "False";

	/**
	 * load() keeps the URL here so answer() can hand the same page to the answer screen.
	 */
	private String loadUrl;

	/**
	 * Message 801 starts a video-address lookup for the current sub-question; 291 closes the
	 * dialog and applies msg.obj as the address. Both read examQue and ii when they run, so they
	 * follow the question shown at that moment.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 801:
				// 获取答案及解析视频的url地址，需子线程
				GetQuevideourlThread getVideoUrl = new GetQuevideourlThread(
						mHandler, examQue.getQuestionnos()[ii]);
				getVideoUrl.start();
				break;

			case 291:
				pd.dismiss();
				getQueVideoUrl(msg);
				break;
			}
		}
	};

	/**
	 * 初始化dialog
	 */
	private void initDialog() {
		pd = new ProgressDialog(this);
	}

	/**
	 * 获取当前试题是否有视频解析的url地址
	 * 
	 * @param msg
	 */
	private void getQueVideoUrl(Message msg) {
		// A reply starting with "anyType" counts as no video: the button is hidden and hasVideo
		// becomes "False"; any other text is kept as the file name for video_analyse.
		String url = msg.obj.toString();
		if (url.startsWith("anyType")) {
			hasVideo = "False";
			btn1.setVisibility(View.GONE);
		} else {
			quevideourl = url;
			btn1.setVisibility(View.VISIBLE);
			hasVideo = "True";
		}

		// The error record gets the fresh video flag, together with isRight, only after the page
		// has reported a result for this question.
		if (right_or_wrong)
			dao.update(examQue.getQuestionnos()[ii], hasVideo, isRight);
	}

	/**
	 * 初始化button
	 */
	private void setupView() {
		btnBack = (ImageButton) findViewById(R.id.btn_exampaper_que_back);
		tvTitle = (TextView) findViewById(R.id.tv_exampaper_que_name);

		tvMsg1 = (TextView) findViewById(R.id.tv_exampaper_msg1);
		tvMsg2 = (TextView) findViewById(R.id.tv_exampaper_msg2);
		tvMsg3 = (TextView) findViewById(R.id.tv_exampaper_msg3);
		tvMsg4 = (TextView) findViewById(R.id.tv_exampaper_msg4);
		tvMsg5 = (TextView) findViewById(R.id.tv_exampaper_msg5);
		tvMsg6 = (TextView) findViewById(R.id.tv_exampaper_msg6);
		tvMsg7 = (TextView) findViewById(R.id.tv_exampaper_msg7);
		tvMsg8 = (TextView) findViewById(R.id.tv_exampaper_msg8);
		tvTotal = (TextView) findViewById(R.id.tv_exampaper_allque);

		etQueNumber = (EditText) findViewById(R.id.et_exampapaer_quenumber);
		btnAnswer = (Button) findViewById(R.id.btn_exampaper_answer);
		btnPrevious = (Button) findViewById(R.id.btn_exampaper_previous);
		btnNext = (Button) findViewById(R.id.btn_exampaper_next);

		layout_bottom1 = (LinearLayout) findViewById(R.id.llayout_exampaper_bottom1);
		btn1 = (Button) findViewById(R.id.exampaper_button1);
		btn2 = (Button) findViewById(R.id.exampaper_button2);
		btn3 = (LinearLayout) findViewById(R.id.exampaper_button3);
		btn4 = (LinearLayout) findViewById(R.id.exampaper_button4);

		img3 = (ImageView) findViewById(R.id.exampaper_button3_img3);
		text3 = (TextView) findViewById(R.id.exampaper_button3_text3);
		img4 = (ImageView) findViewById(R.id.exampaper_button4_img4);
		text4 = (TextView) findViewById(R.id.exampaper_button4_text4);

		// Stays hidden until a lookup returns an address.
		btn1.setVisibility(View.GONE);
	}

	/**
	 * 初始化
	 */
	private void init() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		favoriteDao = new QuestionFavoriteDao(ExamPaperActivity.this);
		isIfall = false;
		isClicked = true;
		setupView();
		initDialog();
		BTN_EXAM_STATE = 0;
		layout_bottom1.setVisibility(View.GONE);

		// The extra under "question_nos" must be an ExamPaper with at least one group, since
		// get(0) below and the navigation loops rely on it.
		exam = (ExamPaper) this.getIntent().getSerializableExtra("question_nos");
		examQuestions = exam.getExamQuestions();
		for (int i = 0; i < examQuestions.size(); i++)
			totalSize += examQuestions.get(i).getQuestionnos().length;
		tvTotal.setText("共" + totalSize + "题  跳转至第");
		// Previous starts disabled because the paper opens on index 0.
		btnPrevious.setEnabled(!isClicked);
		if (examQuestions.size() == 1)
			btnNext.setEnabled(!isClicked);
		else
			btnNext.setEnabled(isClicked);

		wvExamContent = (WebView) findViewById(R.id.wv_examcontent);
		/* 设置相关属性 */
		// 支持JavaScript
		wvExamContent.getSettings().setJavaScriptEnabled(true);
		// 是否支持缩放
		wvExamContent.getSettings().setSupportZoom(true);
		// 设置是否可以放大或缩小
		wvExamContent.getSettings().setBuiltInZoomControls(true);
		// 是否支持插件
		wvExamContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		// 设置渲染优先级
		wvExamContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 设置缓存模式
		wvExamContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 支持本地存储dom
		wvExamContent.getSettings().setDomStorageEnabled(true);
		// 支持本地数据库
		wvExamContent.getSettings().setDatabaseEnabled(true);
		// 设置本地数据库路径
		String dbPath = getFilesDir().getAbsolutePath() + "/mywebviewcache";
		wvExamContent.getSettings().setDatabasePath(dbPath);
		// 设置本地缓存路径
		wvExamContent.getSettings().setAppCachePath(dbPath);
		// 支持appcache缓存
		wvExamContent.getSettings().setAppCacheEnabled(true);

		examQue = examQuestions.get(0);
		// Pageno is 1-based; the header shows it as the current number within the group.
		examQue.setPageno(ii + 1);
		// This check runs after the one above and decides Next's first state: Next is disabled
		// only when the whole paper has one question.
		if (totalSize == 1)
			btnNext.setEnabled(!isClicked);
		else
			btnNext.setEnabled(isClicked);
		dao = new QuestionErrorDao(ExamPaperActivity.this);
		tvTitle.setText(exam.getExamname());

	}

	private void addListener() {
		MyClickListener listener = new MyClickListener();
		btnBack.setOnClickListener(listener);
		btnPrevious.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);
		btnAnswer.setOnClickListener(listener);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);

		etQueNumber.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The jump fires only on ENTER key-down, so the matching key-up does not jump a
				// second time; returning true consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					ExamPaperActivity.BTN_EXAM_STATE = 0;
					skipToQuestion(v);
					return true;
				}
				return false;
			}
		});

		// 设置网页
		wvExamContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Alerts are confirmed at once with no dialog, so page scripts do not wait on
				// them.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}
		});

		wvExamContent.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				// Any resource load already closes the dialog, ahead of onPageFinished.
				pd.dismiss();
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				// load() hides the WebView; showing it here is also what lets answer() proceed,
				// since answer() returns early while the view is hidden.
				wvExamContent.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// An answer link updates the stored result when the question already has a record
				// and inserts one otherwise, then reloads with "&button=0" appended. For example,
				// a link ending "error" stores 0 and sets isRight to 0.
				if (url.endsWith("error")) {
					if (dao.getQuestionById(examQue.getQuestionnos()[ii]))
						dao.update(examQue.getQuestionnos()[ii], 0);
					else
						dao.insertData(examQue.getQuestionnos()[ii],
								hasVideo, 0);

					url = url + "&button=0";
					isRight = 0;
					right_or_wrong = true;
					view.loadUrl(url);
				} else if (url.endsWith("right")) {
					if (dao.getQuestionById(examQue.getQuestionnos()[ii]))
						dao.update(examQue.getQuestionnos()[ii], 1);
					else
						dao.insertData(examQue.getQuestionnos()[ii],
								hasVideo, 1);

					url = url + "&button=0";
					isRight = 1;
					right_or_wrong = true;
					view.loadUrl(url);
				}

				// Returning true for every URL keeps the WebView from following links itself; only
				// the two answer links lead to a reload.
				return true;
			}

		});

	}

	private class MyClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_exampaper_que_back:
				finish();
				break;
			case R.id.btn_exampaper_answer:
				answer();
				break;
			case R.id.btn_exampaper_previous:
				// Previous and Next hide the keyboard first, since the jump box may still hold
				// focus.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				previous();
				break;
			case R.id.btn_exampaper_next:
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				next();
				break;
			case R.id.exampaper_button3:
				favorite_que();
				break;
			case R.id.exampaper_button4:
				markGrasped();
				break;
			case R.id.exampaper_button2:
				text_analyse();
				break;
			case R.id.exampaper_button1:
				video_analyse();
				break;
			}
		}

	}

	/**
	 * 跳转至第几题
	 * 
	 * @param v
	 */
	private void skipToQuestion(View v) {
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// An empty box is ignored; numbers outside 1 to totalSize only show a toast.
		if (!ZentavexUtil.isEmptyEt(etQueNumber)) {
			String queNumber = etQueNumber.getText().toString();
			int number = Integer.parseInt(queNumber);
			if (number >= 1 && number <= totalSize) {
				layout_bottom1.setVisibility(View.GONE);
				int totalIndex = number;
				index = totalIndex - 1;
				// Subtracts each group's size until the remainder fits. With groups of 3 and 5 and
				// number 5: after group 0 the remainder is 5−3=2, and 2 fits group 1, so ii=1,
				// listIndex=1 and pageno 2.
				for (int j = 0; j < examQuestions.size(); j++) {
					int questionNo = examQuestions.get(j).getQuestionnos().length;
					if (totalIndex - questionNo > 0)
						totalIndex -= examQuestions.get(j).getQuestionnos().length;
					else {
						examQue = examQuestions.get(j);
						examQue.setPageno(totalIndex);
						ii = totalIndex - 1;
						listIndex = j;
						load();
						break;
					}
				}

				// Button states follow the position: the first question disables Previous, the
				// last disables Next, and with a single question totalSize > 1 is false, so Next
				// is disabled at index 0.
				if (index == 0) {
					btnPrevious.setEnabled(!isClicked);
					btnNext.setEnabled(totalSize > 1);
				} else if (index == totalSize - 1) {
					btnNext.setEnabled(!isClicked);
					btnPrevious.setEnabled(isClicked);
				} else {
					btnPrevious.setEnabled(isClicked);
					btnNext.setEnabled(isClicked);
				}
			} else {
				Toast.makeText(ExamPaperActivity.this, "数字输入有误",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 设置提示文字并加载当前试题
	 */
	private void setView() {
		tvMsg3.setText("题 当前第");
		tvMsg5.setText("题 共");
		tvMsg7.setText("分 每题");
		load();
	}

	/**
	 * 每题相关数据都从这里获取
	 */
	private void load() {
		// Each new question starts on the short view, so the next text-analysis tap asks for the
		// full answer.
		isIfall = false;
		String question_id = examQue.getQuestionnos()[ii];
		isFavorite = favoriteDao.isFavoriteQue(question_id);
		isGrasp = dao.isRight(question_id);

		if (isGrasp) {
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");
		} else {
			img4.setImageResource(R.drawable.star_line);
			text4.setText("标记为已掌握");
		}

		if (isFavorite) {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
		} else {
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
		}

		// Kept hidden until onPageFinished, so a half-loaded page is neither seen nor captured.
		wvExamContent.setVisibility(View.GONE);
		tvMsg1.setText(examQue.getQuestionType() + " 共");
		tvMsg2.setText("" + examQue.getPagesize());
		tvMsg4.setText("" + examQue.getPageno());
		tvMsg6.setText("" + examQue.getScores());
		tvMsg8.setText(examQue.getQuestionValue());

		pd.show();
		// Cleared so that a video lookup does not touch the error record before this question is
		// answered.
		right_or_wrong = false;
		// count is the 1-based paper-wide number, index + 1.
		loadUrl = WelcomeActivity.QUE_PATH + "appquestion1.aspx?questionno="
				+ examQue.getQuestionnos()[ii] + "&button=0&count=" + (index + 1);
		wvExamContent.loadUrl(loadUrl);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 得到整个窗口的高度和宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// answer() later sizes the shared bitmap by this width.
		QuestionShow.screenWidth = dm.widthPixels;
		QuestionShow.screenHeight = dm.heightPixels;

		setContentView(R.layout.exampaper_ques);

		// init must run before setView, because load() needs examQue, both DAOs and the dialog
		// that init creates.
		init();
		setView();
		addListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a return from the answer screen reopens the bottom bar and starts a lookup; the
		// handler's 291 branch closes the dialog.
		if (BTN_EXAM_STATE == 1) {
			layout_bottom1.setVisibility(View.VISIBLE);
			pd.show();
			GetQuevideourlThread getVideoUrl = new GetQuevideourlThread(
					mHandler, examQue.getQuestionnos()[ii]);
			getVideoUrl.start();
		}
	}

	/**
	 * 视频分析
	 */
	private void video_analyse() {
		// 如果是未登录用户，或者用户不是VIP等级，则弹出付费对话框
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(ExamPaperActivity.this);
		} else {
			Intent intent = new Intent();
			intent.setClass(ExamPaperActivity.this, VideoPlayActivity.class);
			StringBuffer sbf = new StringBuffer();
			// The address is QUE_PATH + "videos/" + the looked-up name + ".mp4"; the button only
			// becomes visible once that name is set.
			sbf.append(WelcomeActivity.QUE_PATH).append("videos/").append(
					quevideourl).append(".mp4");
			intent.putExtra("video_path", sbf.toString());
			intent.putExtra("questionid", examQue.getQuestionnos()[ii]);
			startActivity(intent);
		}
	}

	/**
	 * 文字分析
	 */
	private void text_analyse() {
		// 如果是未登录用户，或者用户不是VIP等级，则弹出付费对话框
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(ExamPaperActivity.this);
		} else {
			String questionno = examQue.getQuestionnos()[ii];
			// isIfall flips on each tap: the first tap loads ifall=1, the next ifall=0, and so on
			// until load() resets it.
			if (isIfall) {
				String loadUrl = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?questionno=" + questionno
						+ "&count=" + (index + 1) + "&ifall=0";
				isIfall = false;
				wvExamContent.loadUrl(loadUrl);
			} else {
				String loadUrl = WelcomeActivity.QUE_PATH
						+ "appquestion1.aspx?questionno=" + questionno
						+ "&count=" + (index + 1) + "&ifall=1";
				isIfall = true;
				wvExamContent.loadUrl(loadUrl);
			}
		}

	}

	private QuestionFavoriteDao favoriteDao;

	/**
	 * 将试题收藏或取消收藏
	 */
	private void favorite_que() {
		// Toggles against the state read in load(); adding saves the current hasVideo together
		// with the question.
		if (isFavorite) {
			favoriteDao.removeData(examQue.getQuestionnos()[ii]);
			img3.setImageResource(R.drawable.like_line);
			text3.setText("收藏试题");
			isFavorite = false;
		} else {
			img3.setImageResource(R.drawable.like_full);
			text3.setText("已收藏");
			isFavorite = true;
			favoriteDao.addData(examQue.getQuestionnos()[ii], hasVideo);
			Toast.makeText(ExamPaperActivity.this, "收藏成功", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private QuestionErrorDao dao;

	/**
	 * 标记为已掌握
	 */
	private void markGrasped() {
		// 如果是未登录用户，或者用户不是VIP等级，则弹出付费对话框
		if (!Constants.USER_LOGIN_FIRST && !Constants.USER_IS_VIP) {
			ZentavexUtil.showPayDialog(ExamPaperActivity.this);
		} else {
			// The page below loads with ifall=1, so isIfall is set to match, and the next
			// text-analysis tap loads ifall=0.
			this.isIfall = true;
			img4.setImageResource(R.drawable.star_full);
			text4.setText("已掌握");

			String loadUrl = WelcomeActivity.QUE_PATH
					+ "appquestion1.aspx?questionno="
					+ examQue.getQuestionnos()[ii] + "&count=" + (index + 1)
					+ "&ifall=1&action=right";
			this.wvExamContent.loadUrl(loadUrl);

			// Recorded as right (1), the same way a right-answer link is recorded.
			String question_id = examQue.getQuestionnos()[ii];
			if (dao.getQuestionById(question_id))
				dao.update(question_id, 1);
			else
				dao.insertData(question_id, hasVideo, 1);
		}
	}

	/**
	 * 前一题
	 */
	private void previous() {
		btnNext.setEnabled(isClicked);
		BTN_EXAM_STATE = 0;
		layout_bottom1.setVisibility(View.GONE);
		// Pre-decrement: index moves first and is then compared with 0, which disables Previous at
		// the first question.
		if (--index == 0) {
			btnPrevious.setEnabled(!isClicked);
		}

		// Stepping back into the previous group sets ii to its length so that the ii-- below lands
		// on its last item. With groups of 3 and 5, listIndex 1 and ii 0 become listIndex 0 and ii
		// 3, then 2, giving pageno 3.
		if (ii == 0 && listIndex > 0) {
			listIndex--;
			ii = examQuestions.get(listIndex).getQuestionnos().length;
		}
		ii--;
		examQue = examQuestions.get(listIndex);
		examQue.setPageno(ii + 1);

		load();
	}

	/**
	 * 下一题
	 */
	private void next() {
		btnPrevious.setEnabled(isClicked);
		BTN_EXAM_STATE = 0;
		layout_bottom1.setVisibility(View.GONE);
		// Disables Next when the new index is the last one, totalSize − 1.
		if (++index == totalSize - 1) {
			btnNext.setEnabled(!isClicked);
		}

		ii++;
		// Past the end of a group, ii wraps to 0 in the next group; with groups of 3 and 5, ii 2
		// of group 0 becomes ii 0 of group 1 at index 3.
		if (ii == examQuestions.get(listIndex).getQuestionnos().length) {
			ii = 0;
			listIndex++;
		}
		examQue = examQuestions.get(listIndex);
		examQue.setPageno(ii + 1);

		load();
	}

	private void answer() {
		// 题目页面加载完成前 WebView 是隐藏的，没有可截取的图像
		if (wvExamContent.getVisibility() != View.VISIBLE)
			return;
		BTN_EXAM_STATE = 1;
		wvExamContent.setDrawingCacheEnabled(true);
		wvExamContent.buildDrawingCache();
		// The current WebView rendering is copied, and its height is stored in
		// QuestionShow.questionHeight for the answer screen.
		Bitmap bmp1 = Bitmap.createBitmap(wvExamContent.getDrawingCache());
		QuestionShow.questionHeight = bmp1.getHeight();
		wvExamContent.destroyDrawingCache();

		// The shared bitmap is made anew when it is missing or its height differs from this
		// capture's, so a taller page is not clipped.
		if (QuestionShow.questionbt == null || QuestionShow.questionbt.getHeight() != QuestionShow.questionHeight)
			QuestionShow.questionbt = Bitmap.createBitmap(QuestionShow.screenWidth,
					QuestionShow.questionHeight, Bitmap.Config.ARGB_4444);

		Canvas cv = new Canvas(QuestionShow.questionbt);
		// Painted white first because the bitmap is reused between captures and may still hold the
		// previous page.
		cv.drawColor(Color.WHITE);

		Paint p = new Paint();
		p.setColor(Color.WHITE);// 设置画笔
		p.setStyle(Paint.Style.STROKE);// 设置空心
		p.setStrokeWidth(1f);// 设置线宽
		p.setAntiAlias(true);// 防止边缘的锯齿

		cv.drawBitmap(bmp1, 0.0f, 0.0f, p);
		cv.save(Canvas.ALL_SAVE_FLAG);
		// The copy is recycled once drawn, and QuestionShow.questionbt keeps the image.
		bmp1.recycle();

		Intent intent = new Intent();
		intent.setClass(ExamPaperActivity.this, AnswerQuestionActivity.class);
		// The answer screen receives the question number and the same page URL that load() loaded.
		intent.putExtra("questionno", examQue.getQuestionnos()[ii]);
		intent.putExtra("load_url", loadUrl);
		startActivity(intent);
	}

}
