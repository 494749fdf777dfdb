/*
 * Robolectric tests for the practice page opened from a knowledge point, for its error-book and
 * favorites variants, and for the answer sheet it opens. open() builds the page from intent
 * extras, waits for the first question URL and marks the page finished, after which the tests
 * click buttons and follow page links, checking the URLs loaded and the local error, favorite and
 * page tables. reset() clears the static login and VIP flags and the captured bitmap so none of
 * them carries over to the next test.
 */
package com.zentavex.iaskuseniormath;

import static com.zentavex.iaskuseniormath.QuestionSearchTest.giveSize;
import static com.zentavex.iaskuseniormath.QuestionSearchTest.pageLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.database.QuestionTypeDao;
import com.zentavex.entity.Question;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestionShowActivityTest {
	/**
	 * Base path the expected question and video URLs are built from; the same value is put in
	 * WelcomeActivity.QUE_PATH.
	 */
	private static final String QUE = "http://video1.service.example:881/que/";
	/**
	 * Kept so tests can pause, stop and destroy the page and then reopen it.
	 */
	private ActivityController<QuestionShowActivity> controller;
	private QuestionShowActivity a;
	private WebView wv;
	private WebViewClient client;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() {
		Constants.USER_IS_VIP = false;
		Constants.USER_ISLOGIN = false;
		Constants.USER_LOGIN_FIRST = false;
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		WelcomeActivity.QUE_PATH = QUE;
		QuestionShow.questionbt = null;
	}

	/** 从知识点打开做题页，等第一页出现并加载完 */
	private static Intent intent(String kpoint, int count) {
		// The knowledge point doubles as the key under which the page remembers its position;
		// question_count is the total shown.
		return new Intent().putExtra("question_bank", "tb").putExtra("question_kpoint", kpoint)
				.putExtra("question_title", "知识点").putExtra("question_bank2", "集合").putExtra("question_count", count);
	}

	private void open(String kpoint, int count) {
		controller = Robolectric.buildActivity(QuestionShowActivity.class, intent(kpoint, count)).setup();
		a = controller.get();
		wv = (WebView) a.findViewById(R.id.wv_examque);
		// The first question URL is set only after the question list arrives from the service.
		TestSupport.waitFor("question page", 10000, () -> url() != null);
		client = shadowOf(wv).getWebViewClient();
		// Robolectric's WebView never calls its client, so the page is marked finished by hand to
		// show the bottom tools.
		client.onPageFinished(wv, url());
		TestSupport.idle();
	}

	private String url() {
		return shadowOf(wv).getLastLoadedUrl();
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	@Test
	public void pagesLinksFavouriteAndLoggedInTools() throws Exception {
		Constants.USER_ISLOGIN = true;
		Constants.USER_IS_VIP = true;
		open("1101", 2);
		assertEquals(QUE + "appquestion1.aspx?questionno=10001&button=0&count=1", url());
		assertEquals("2", text(R.id.tv_question_total));
		assertFalse(v(R.id.btn_question_previous1).isEnabled());
		assertTrue(v(R.id.btn_question_next1).isEnabled());
		assertEquals(View.VISIBLE, v(R.id.llayout_question_bottom1).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.que_button1).getVisibility());
		QuestionErrorDao dao = new QuestionErrorDao(a);

		// 页面的“做错”链接
		String error = pageLink(url(), "error");
		// The page's "error" link is handled by the app, which records the question as wrong and
		// then loads the link with &button=0 appended.
		assertTrue(client.shouldOverrideUrlLoading(wv, error));
		assertEquals(error + "&button=0", url());
		assertTrue(dao.getQuestionById("10001"));
		assertFalse(dao.isRight("10001"));

		// 收藏 / 取消收藏
		QuestionFavoriteDao fav = new QuestionFavoriteDao(a);
		v(R.id.que_button3).performClick();
		assertTrue(fav.isFavoriteQue("10001"));
		// The favorite button toggles: a second click removes the favorite and restores the label.
		assertEquals("已收藏", text(R.id.que_button3_text3));
		v(R.id.que_button3).performClick();
		assertFalse(fav.isFavoriteQue("10001"));
		assertEquals("收藏试题", text(R.id.que_button3_text3));

		// 文字解析开关
		v(R.id.que_button2).performClick();
		// The analysis button switches between ifall=1 and ifall=0 and drops button and count from
		// the URL.
		assertEquals(QUE + "appquestion1.aspx?questionno=10001&ifall=1", url());
		v(R.id.que_button2).performClick();
		assertEquals(QUE + "appquestion1.aspx?questionno=10001&ifall=0", url());

		// 已掌握：记为做对
		v(R.id.que_button4).performClick();
		// Mastered appends action=right to the current URL and records the question as right.
		assertEquals(QUE + "appquestion1.aspx?questionno=10001&ifall=1&action=right", url());
		assertTrue(dao.isRight("10001"));
		assertEquals("已掌握", text(R.id.que_button4_text4));

		// 视频解析
		v(R.id.que_button1).performClick();
		// The video lookup finishes in the background; peek leaves the intent in place for the
		// next line.
		TestSupport.waitFor("video", 10000, () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(QUE + "videos/v10001.mp4", video.getStringExtra("video_path"));
		assertEquals("10001", video.getStringExtra("questionid"));

		// 下一题：末尾禁用“下一题”；页面的“做对”链接
		v(R.id.btn_question_next1).performClick();
		assertEquals(QUE + "appquestion1.aspx?questionno=10002&button=0&count=2", url());
		assertTrue(v(R.id.btn_question_previous1).isEnabled());
		assertFalse(v(R.id.btn_question_next1).isEnabled());
		client.onPageFinished(wv, url());
		// 10002 has no video, so once its page finishes the video button is hidden.
		assertEquals(View.GONE, v(R.id.que_button1).getVisibility());
		assertTrue(client.shouldOverrideUrlLoading(wv, pageLink(url(), "right")));
		assertTrue(dao.isRight("10002"));

		// 离开时记住页码，下次从这一页开始
		controller.pause().stop().destroy();
		// Destroying the page stores the 0-based index 1 for knowledge point 1101, and the next
		// open starts there.
		assertEquals(1, new QuestionTypeDao(a).getPage("1101"));
		open("1101", 2);
		assertEquals(QUE + "appquestion1.aspx?questionno=10002&button=0&count=2", url());
		assertTrue(v(R.id.btn_question_previous1).isEnabled());
		assertFalse(v(R.id.btn_question_next1).isEnabled());
		v(R.id.btn_question_previous1).performClick();
		assertFalse(v(R.id.btn_question_previous1).isEnabled());
		// Pausing alone is enough to store the current index, here 0.
		controller.pause();
		assertEquals(0, new QuestionTypeDao(a).getPage("1101"));

		// 记住的页码超出这次的题目数：从第一题开始
		new QuestionTypeDao(a).updatePage("1101", 5);
		open("1101", 2);
		assertEquals(QUE + "appquestion1.aspx?questionno=10001&button=0&count=1", url());
	}

	// 服务不可达：提示网络异常，不反复重试
	@Test
	public void unreachableServiceShowsFailure() throws Exception {
		try (AutoCloseable off = TestSupport.unreachable()) {
			Robolectric.buildActivity(QuestionShowActivity.class, intent("1101", 2)).setup();
			// Only the network-error toast is checked here.
			TestSupport.waitFor("failure", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	// 错题本、收藏的做题页：翻到下一题后，已掌握标记随题更新，“作答”带当前题号
	@Test
	public void errorAndFavouritePagesFollowCurrentQuestion() throws Exception {
		Constants.USER_IS_VIP = true;
		ArrayList<Question> list = new ArrayList<>();
		// Both questions claim a video, so the bottom tools look the same for each.
		for (String qno : new String[] { "10001", "10003" }) {
			Question q = new Question();
			q.setQuestionno(qno);
			q.setIsHasVideo("True");
			list.add(q);
		}
		for (Class<? extends Activity> c : Arrays.asList(QuestionShowErrorActivity.class, QuestionShowFavoriteActivity.class)) {
			Activity page = Robolectric.buildActivity(c, new Intent().putExtra("questionid", "10001")
					.putExtra("question_count", 2).putExtra("question_list", list)).setup().get();
			// 10001 is marked mastered and the page moves on; the label must change back for
			// 10003.
			page.findViewById(R.id.que_button4).performClick();
			page.findViewById(R.id.btn_question_next1).performClick();
			assertEquals("标记为已掌握", ((TextView) page.findViewById(R.id.que_button4_text4)).getText().toString());
			wv = (WebView) page.findViewById(R.id.wv_examque);
			// wv now points at this page's WebView, so url() reads its last URL; a finished page
			// and a size are both needed before answering.
			shadowOf(wv).getWebViewClient().onPageFinished(wv, url());
			giveSize(wv, 300);
			page.findViewById(R.id.btn_question_answer).performClick();
			assertEquals("10003", shadowOf(page).getNextStartedActivity().getStringExtra("questionno"));
		}
	}

	@Test
	public void nonVipGetsPayDialog() throws Exception {
		open("1101", 2);
		String page = url();
		// Video, analysis and mastered each show a pay dialog mentioning VIP for a non-VIP user.
		for (int id : new int[] { R.id.que_button1, R.id.que_button2, R.id.que_button4 }) {
			v(id).performClick();
			TestSupport.idle();
			AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(pay.isShowing());
			assertTrue(shadowOf(pay).getMessage().toString().contains("VIP"));
			pay.dismiss();
		}
		// None of the three loaded a page, started an activity or wrote an error record.
		assertEquals(page, url());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(new QuestionErrorDao(a).getQuestionById("10001"));
	}

	@Test
	public void answerSheetShowsCapturedQuestion() throws Exception {
		open("1101", 2);
		// Robolectric 的 WebView 没有内核，不接受尺寸：按页面区域给它边框
		giveSize(wv, 300);
		v(R.id.btn_question_answer).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AnswerQuestionActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(QuestionShow.questionbt);
		// The bitmap is as wide as QuestionShow.screenWidth rather than the WebView's 320, and as
		// tall as the WebView.
		assertEquals(QuestionShow.screenWidth, QuestionShow.questionbt.getWidth());
		assertEquals(300, QuestionShow.questionbt.getHeight());

		AnswerQuestionActivity answer = Robolectric.buildActivity(AnswerQuestionActivity.class, next).setup().get();
		ImageView iv = (ImageView) answer.findViewById(R.id.iv_answer_question);
		// The answer sheet shows the very bitmap that was captured, not a copy.
		assertSame(QuestionShow.questionbt, ((BitmapDrawable) iv.getDrawable()).getBitmap());
		// The drawing area holds exactly one child view.
		assertEquals(1, ((ViewGroup) answer.findViewById(R.id.flayout_answer_draw)).getChildCount());
		answer.findViewById(R.id.btn_answer_back).performClick();
		assertTrue(answer.isFinishing());
	}
}
