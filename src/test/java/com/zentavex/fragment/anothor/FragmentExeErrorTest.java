/*
 * Robolectric tests of the error book in the user tab. Wrong answers are written through
 * QuestionErrorDao, and the book is opened from the user tab's list with helpers from
 * FragmentExeUserTest. The tests then inspect the knowpoint tree that FragmentExeError exposes in
 * the static fields lvQueErr and mKnowpoints, and the Intent it sends to
 * QuestionShowErrorActivity. reset clears the fragment's static cache before each test. The
 * offline cases make requests fail with TestSupport.unreachable, then reopen the book to check
 * that a failed load, or one made for other answers, is not shown again.
 */
package com.zentavex.fragment.anothor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.fragment.FragmentExeUserTest;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowErrorActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 错题本：做错的题按题库和知识点归类 */
@RunWith(RobolectricTestRunner.class)
public class FragmentExeErrorTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		// Resets the application state shared with the other user-tab tests.
		FragmentExeUserTest.appState();
		// 上次载入的错题数（静态缓存），-1 表示重新载入
		Field f = FragmentExeError.class.getDeclaredField("ErrorQue_Size");
		f.setAccessible(true);
		f.setInt(null, -1);
		// With lvQueErr nulled, openErrorBook waits for the list this test creates rather than one
		// left by an earlier test.
		FragmentExeError.lvQueErr = null;
	}

	/** 点“错题本”，等知识点树出来 */
	static ListView openErrorBook(MainTabActivity activity) {
		// Row 1 of the user tab's list is the error book.
		FragmentExeUserTest.clickRow(activity, 1);
		TestSupport.waitFor("error tree", 10000,
				() -> FragmentExeError.lvQueErr != null && FragmentExeError.lvQueErr.getAdapter() != null);
		return FragmentExeError.lvQueErr;
	}

	/**
	 * Searches the list linearly and fails the test, naming the id, when no point matches.
	 */
	static QuestionKnowpoint point(List<QuestionKnowpoint> points, String id) {
		for (QuestionKnowpoint p : points) {
			if (p.getId().equals(id)) {
				return p;
			}
		}
		throw new AssertionError("no point " + id);
	}

	/**
	 * Builds "questionno:videoflag" strings in the point's own order, so the assertions also check
	 * ordering.
	 */
	static List<String> qnos(QuestionKnowpoint p) {
		List<String> list = new ArrayList<>();
		for (Question q : p.getQuestions()) {
			list.add(q.getQuestionno() + ":" + q.getIsHasVideo());
		}
		return list;
	}

	@Test
	public void errorBookOpensWrongQuestionsOfPoint() {
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		FragmentExeUserTest.clickRow(activity, 1);
		// With no wrong answers stored, the click shows this dialog instead of opening the tree.
		assertEquals("没有做错的题目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		QuestionErrorDao dao = new QuestionErrorDao(activity);
		// The third argument 1 marks a question as answered correctly, so 10002 is left out of the
		// count and list below.
		dao.insertData("10001", "True", 0);
		dao.insertData("10003", "True", 0);
		dao.insertData("10002", "False", 1);
		ListView lv = openErrorBook(activity);
		// 集合与函数概念 → 集合 → 集合的含义与表示
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 1, 1);
		lv.performItemClick(null, 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionShowErrorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("集合的含义与表示", intent.getStringExtra("question_title"));
		assertEquals(1, intent.getIntExtra("question_count", 0));
		@SuppressWarnings("unchecked")
		ArrayList<Question> list = (ArrayList<Question>) intent.getSerializableExtra("question_list");
		assertEquals("10001", list.get(0).getQuestionno());
		assertEquals(1, list.size());

		// 错题页：载入该题，题有视频时显示视频讲解按钮
		QuestionShowErrorActivity show = Robolectric.buildActivity(QuestionShowErrorActivity.class, intent).setup().get();
		WebView wv = (WebView) show.findViewById(R.id.wv_examque);
		String url = shadowOf(wv).getLastLoadedUrl();
		// The URL is checked only by its suffix: question 10001, button=0, and count=1 for the
		// first of one question.
		assertTrue(url, url.endsWith("appquestion1.aspx?questionno=10001&button=0&count=1"));
		// Robolectric does not load the page, so onPageFinished is called directly to run the
		// after-load step that shows the video button for a question whose flag is True.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertEquals(View.VISIBLE, show.findViewById(R.id.que_button1).getVisibility());
	}

	@Test
	public void wrongQuestionsMatchedToPointsOfSelectedBank() {
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		QuestionErrorDao dao = new QuestionErrorDao(activity);
		dao.insertData("10001", "True", 0); // tb:1101
		dao.insertData("10003", "True", 0); // tb:1102
		dao.insertData("10005", "True", 0); // tb:1201 fx:5101
		dao.insertData("10010", "False", 0); // tb:220（无子知识点）
		dao.insertData("10004", "False", 1); // 做对了：不算
		openErrorBook(activity);
		// mKnowpoints holds points of every level, since point finds both parents such as 110 and
		// leaves such as 1101 in it.
		List<QuestionKnowpoint> tb = FragmentExeError.mKnowpoints;
		assertEquals(0, point(tb, "100").getCategoryCount());
		// 110 counts 2, one wrong question under each of 1101 and 1102.
		assertEquals(2, point(tb, "110").getCategoryCount());
		assertEquals("[10001:True]", qnos(point(tb, "1101")).toString());
		assertEquals("[10003:True]", qnos(point(tb, "1102")).toString());
		assertEquals("[10005:True]", qnos(point(tb, "120")).toString());
		assertEquals(1, point(tb, "1201").getCategoryCount());
		assertEquals(0, point(tb, "1202").getCategoryCount());
		assertEquals(0, point(tb, "210").getCategoryCount());
		assertEquals("[10010:False]", qnos(point(tb, "220")).toString());

		// 换到“复习”题库：只算该题库里的位置
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.llayout_examerror_addbtn);
		// One tab per question bank; the second tab is the 复习 bank, whose tree starts at 500.
		assertEquals(2, tabs.getChildCount());
		((LinearLayout) tabs.getChildAt(1)).getChildAt(0).performClick();
		// The wait ends only when the tree has been replaced, that is, when the first point is 500
		// rather than the previous bank's root.
		TestSupport.waitFor("fx tree", 10000, () -> !FragmentExeError.mKnowpoints.isEmpty()
				&& "500".equals(FragmentExeError.mKnowpoints.get(0).getId()));
		List<QuestionKnowpoint> fx = FragmentExeError.mKnowpoints;
		assertEquals("[10005:True]", qnos(point(fx, "510")).toString());
		assertEquals(1, point(fx, "5101").getCategoryCount());
		assertEquals(0, point(fx, "5102").getCategoryCount());
		assertEquals(0, point(fx, "6101").getCategoryCount());
	}

	static void reopen(MainTabActivity activity) {
		activity.findViewById(R.id.btn_examerror_back).performClick();
		TestSupport.idle();
		openErrorBook(activity);
	}

	@Test
	public void failedOrChangedLoadIsNotReused() throws Exception {
		// Both private static caches are cleared, so the first open really requests the bank and
		// the tree.
		ReflectionHelpers.setStaticField(FragmentExeError.class, "Qbank_String", null);
		ReflectionHelpers.setStaticField(FragmentExeError.class, "Knowpoint_String", null);
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		QuestionErrorDao dao = new QuestionErrorDao(activity);
		dao.insertData("10001", "True", 0);
		dao.insertData("10003", "True", 0);
		// 离线：两题的请求和题库请求都失败，各提示网络异常
		ShadowToast.reset();
		try (AutoCloseable off = TestSupport.unreachable("video1.quizhost.example")) {
			FragmentExeUserTest.clickRow(activity, 1);
			// Three failures are expected: one per stored question and one for the bank, each
			// shown as a toast.
			TestSupport.waitFor("failures", 10000, () -> ShadowToast.shownToastCount() == 3);
		}
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// 联网后错题数相同：重新载入，不用失败的那次
		reopen(activity);
		assertEquals("[10001:True]", qnos(point(FragmentExeError.mKnowpoints, "1101")).toString());
		assertEquals("[10003:True]", qnos(point(FragmentExeError.mKnowpoints, "1102")).toString());

		// 离线切换题库：知识点树请求失败，进度框关闭并提示
		ShadowToast.reset();
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.llayout_examerror_addbtn);
		// Switching banks offline makes the tree request fail.
		try (AutoCloseable off = TestSupport.unreachable("video1.quizhost.example")) {
			((LinearLayout) tabs.getChildAt(1)).getChildAt(0).performClick();
			TestSupport.waitFor("tree failure", 10000, () -> ShadowToast.shownToastCount() == 1);
		}
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// The progress dialog must be closed after the failure, not left open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// 一题做对、另一题做错，错题数不变：按新的错题归类
		dao.update("10003", 1);
		dao.insertData("10005", "True", 0);
		reopen(activity);
		assertEquals(0, point(FragmentExeError.mKnowpoints, "1102").getCategoryCount());
		assertEquals("[10005:True]", qnos(point(FragmentExeError.mKnowpoints, "120")).toString());
	}
}
