/*
 * Robolectric tests for the exam-paper flow: the paper tab's province list, one province's papers,
 * ExamPaperActivity's paging, jumping and question tools, and how ZentavexManager parses the exam
 * XML and the province string. Each test talks to the local service started once per class, and
 * reset() restores before each test the static settings and the FragmentExePaper province cache
 * that earlier tests change. Text, URL, page-finish and WebView-size helpers come from
 * QuestionSearchTest, because Robolectric's WebView neither loads pages nor gets a size from
 * layout.
 */
package com.zentavex.iaskuseniormath;

import static com.zentavex.iaskuseniormath.QuestionSearchTest.finishPage;
import static com.zentavex.iaskuseniormath.QuestionSearchTest.giveSize;
import static com.zentavex.iaskuseniormath.QuestionSearchTest.pageLink;
import static com.zentavex.iaskuseniormath.QuestionSearchTest.text;
import static com.zentavex.iaskuseniormath.QuestionSearchTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.manager.ZentavexManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamPaperTest {
	/**
	 * Application context used to open the same local favorite and error tables the activities
	 * write, so assertions read what the screens stored.
	 */
	private Application app;

	@BeforeClass
	public static void startService() {
		// Runs once for the class; every activity in these tests fetches its lists and question
		// pages from this service.
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These statics outlive a single test; one test below sets USER_IS_VIP to true partway
		// through, so without this reset a later test would skip the pay dialog.
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		// The province list is cached in a private static field, cleared by reflection so the
		// paper tab asks the service again instead of showing a list left from another test.
		FragmentExePaper.EXAM_PROVINCE = null;
		java.lang.reflect.Field f = FragmentExePaper.class.getDeclaredField("provinces");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Builds the row view straight from the adapter with no recycled view and reads one TextView
	 * from it, which works even though the ListView is never laid out.
	 */
	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Only an Enter key-down is sent; that is enough to make the activity act on the typed number.
	 */
	private static void jump(ExamPaperActivity a, String number) {
		EditText et = (EditText) a.findViewById(R.id.et_exampapaer_quenumber);
		et.setText(number);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** 题型、当前第几题、地址里的 count，例如 "填空题 共|2|count=3" */
	private static String where(ExamPaperActivity a) {
		// The part after the second bar runs from the first "count=" to the end of the URL, so any
		// parameter that follows count is part of the result too.
		String u = url(a, R.id.wv_examcontent);
		return text(a, R.id.tv_exampaper_msg1) + "|" + text(a, R.id.tv_exampaper_msg4) + "|" + u.substring(u.indexOf("count="));
	}

	// 试卷页：省份及份数 → 北京的试卷 → 返回 → 打开试卷，做题、作答后回来，做错的仍记为错
	@Test
	public void provinceToPaperAndAnswer() throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup().get();
		main.findViewById(R.id.btn_tab_paper).performClick();
		// Lets the posted fragment switch run so the paper fragment's views exist before they are
		// looked up.
		TestSupport.idle();
		final ListView provinces = (ListView) main.findViewById(R.id.lv_exepaper_province);
		// The provinces arrive from the service off the main thread; the adapter is null until
		// they do.
		TestSupport.waitFor("provinces", 10000, () -> provinces.getAdapter() != null);
		// The service returns three provinces, and "其他" is at index 2, the last row, which matches
		// the sort rule checked in provincesSortedByPinyinOtherLast.
		assertEquals(3, provinces.getAdapter().getCount());
		assertEquals("北京", row(provinces, 0, R.id.tv_paper_byprovince_name));
		assertEquals("(共2份试卷)", row(provinces, 0, R.id.tv_paper_byprovince_total));
		assertEquals("其他", row(provinces, 2, R.id.tv_paper_byprovince_name));

		// The province's paper list opens inside the main activity; after the back button its
		// ListView can no longer be found.
		provinces.performItemClick(null, 0, 0);
		TestSupport.idle();
		assertEquals("北京", text(main, R.id.tv_exampaper_province));
		main.findViewById(R.id.btn_exampaper_byprovince_back).performClick();
		TestSupport.idle();
		assertNull(main.findViewById(R.id.lv_exampaper_byprovince));
		// 离线：试卷请求失败，进度框关闭并提示
		ShadowToast.reset();
		// Only this host is unreachable, and only until the try block closes, so the request for
		// the second province's papers fails while the rest of the setup stays reachable.
		try (AutoCloseable off = TestSupport.unreachable("video1.quizhost.example")) {
			provinces.performItemClick(null, 1, 1);
			// The toast was reset just before, so the wait ends only on the toast from this failed
			// request.
			TestSupport.waitFor("paper failure", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		}
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// The failure path must close the progress dialog as well as show the toast.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		main.findViewById(R.id.btn_exampaper_byprovince_back).performClick();
		TestSupport.idle();

		provinces.performItemClick(null, 0, 0);
		TestSupport.idle();
		final ListView papers = (ListView) main.findViewById(R.id.lv_exampaper_byprovince);
		TestSupport.waitFor("papers", 10000, () -> papers.getAdapter() != null);
		assertEquals(2, papers.getAdapter().getCount());
		assertEquals("2013年北京市高考数学试卷", row(papers, 0, R.id.tv_exampaper_name));
		// The click starts ExamPaperActivity, but Robolectric only records the intent; the
		// activity is built from that intent below.
		papers.performItemClick(null, 0, 2001);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ExamPaperActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<ExamPaperActivity> c = Robolectric.buildActivity(ExamPaperActivity.class, started).setup();
		final ExamPaperActivity a = c.get();
		assertEquals("2013年北京市高考数学试卷", text(a, R.id.tv_exampaper_que_name));
		// The paper counts 10 questions across all its sections.
		assertEquals("共10题  跳转至第", text(a, R.id.tv_exampaper_allque));
		// 单选题 共3题 当前第1题 共15分 每题5分
		assertEquals(Arrays.asList("单选题 共", "3", "1", "15", "5"), Arrays.asList(text(a, R.id.tv_exampaper_msg1),
				text(a, R.id.tv_exampaper_msg2), text(a, R.id.tv_exampaper_msg4), text(a, R.id.tv_exampaper_msg6),
				text(a, R.id.tv_exampaper_msg8)));
		// count is the question's 1-based position in the whole paper, not within its section, and
		// button=0 is the state of a freshly loaded question.
		assertTrue(url(a, R.id.wv_examcontent).endsWith("questionno=10001&button=0&count=1"));
		// On the first question there is nothing before it, so "previous" starts disabled.
		assertFalse(a.findViewById(R.id.btn_exampaper_previous).isEnabled());

		// 收藏；非 VIP 掌握、解析弹付费框，VIP 可用
		a.findViewById(R.id.exampaper_button3).performClick();
		// Favoriting writes to the local table right away, with no service call.
		assertTrue(new QuestionFavoriteDao(app).isFavoriteQue("10001"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// For a non-VIP user the analysis button shows a pay dialog; once the flag is true, the
		// same button reloads the page with ifall=1 appended.
		a.findViewById(R.id.exampaper_button2).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Constants.USER_IS_VIP = true;
		a.findViewById(R.id.exampaper_button2).performClick();
		assertTrue(url(a, R.id.wv_examcontent).endsWith("count=1&ifall=1"));
		// The mastered button records the question as right in the error table.
		a.findViewById(R.id.exampaper_button4).performClick();
		QuestionErrorDao dao = new QuestionErrorDao(app);
		assertTrue(dao.isRight("10001"));

		// 页面里的“做错了”，再作答，回来后底栏出现、查视频，仍记为错
		WebView wv = (WebView) a.findViewById(R.id.wv_examcontent);
		// The page must count as finished before its links are used; pageLink then fetches that
		// same page from the service and takes its "error" link.
		finishPage(a, R.id.wv_examcontent);
		String error = pageLink(url(a, R.id.wv_examcontent), "error");
		// The client returns true, meaning the app handles the link itself, and the question flips
		// from right to wrong.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, error));
		assertFalse(dao.isRight("10001"));
		// Without a size the answer screenshot cannot be taken and no answer activity starts, as
		// oneQuestionPaperJumpAndAnswer shows.
		giveSize(wv, 200);
		a.findViewById(R.id.btn_exampaper_answer).performClick();
		Intent answer = shadowOf(a).getNextStartedActivity();
		assertEquals(AnswerQuestionActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("10001", answer.getStringExtra("questionno"));
		// Pausing, stopping, restarting and resuming stands in for coming back from the answer
		// screen; on return the bottom bar is visible and a video lookup runs in the background.
		c.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llayout_exampaper_bottom1).getVisibility());
		TestSupport.waitFor("video lookup", 10000,
				() -> a.findViewById(R.id.exampaper_button1).getVisibility() == View.VISIBLE);
		assertFalse(dao.isRight("10001"));
		// get(0) relies on 10001 being the first row in the error table; the video lookup stored
		// "True" there without changing the wrong mark.
		assertEquals("True", dao.getAllQues().get(0).getIsHasVideo());
		a.findViewById(R.id.exampaper_button1).performClick();
		// The video path is QUE_PATH plus videos/v followed by the question number and .mp4.
		assertEquals(WelcomeActivity.QUE_PATH + "videos/v10001.mp4",
				shadowOf(a).getNextStartedActivity().getStringExtra("video_path"));
		// 跳到别的题：上一题的底栏（视频讲解）收起
		jump(a, "2");
		// Jumping to another question collapses the bottom bar that belonged to the previous one.
		assertEquals(View.GONE, a.findViewById(R.id.llayout_exampaper_bottom1).getVisibility());
	}

	// 只有一题的试卷：跳到第1题后“下一题”仍停用；页面载入完之前“作答”不截图；页面变高时截图随之变高
	@Test
	public void oneQuestionPaperJumpAndAnswer() throws Exception {
		// Each field named after a question type holds "score per question:number,number,"; here
		// one single-choice question, 10001, worth 5.
		ExamPaper exam = ZentavexManager.getAllExam("<records><record><field name='eid'>9</field>"
				+ "<field name='examname'>卷</field><field name='单选题'>5:10001,</field></record></records>").get(0);
		ExamPaperActivity a = Robolectric.buildActivity(ExamPaperActivity.class,
				new Intent(app, ExamPaperActivity.class).putExtra("question_nos", exam)).setup().get();
		// With a single question, jumping to 1 is both the first and the last position, so "next"
		// must stay disabled.
		jump(a, "1");
		assertFalse(a.findViewById(R.id.btn_exampaper_next).isEnabled());
		// Before onPageFinished the answer button starts nothing, because there is no finished
		// page to capture.
		a.findViewById(R.id.btn_exampaper_answer).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		WebView wv = (WebView) a.findViewById(R.id.wv_examcontent);
		finishPage(a, R.id.wv_examcontent);
		// The bitmap is taken from the WebView's current height on each click, so 200 and then 400
		// both show up in QuestionShow.questionbt.
		for (int height : new int[] { 200, 400 }) {
			giveSize(wv, height);
			a.findViewById(R.id.btn_exampaper_answer).performClick();
			assertEquals(height, QuestionShow.questionbt.getHeight());
		}
	}

	// 省份按拼音首字母排序，“其他”总在最后，份数随省份
	@Test
	public void provincesSortedByPinyinOtherLast() {
		// Each entry is "count,province"; the counts must move with their provinces when sorted,
		// so "6安徽" keeps the 6 it had at the end of the input.
		ArrayList<String> order = new ArrayList<>();
		for (ExamPaperProvince p : ZentavexManager.getAllExamByProvince("1,其他|4,浙江|2,河南|3,北京|5,黑龙江|6,安徽")) {
			order.add(p.getTotal() + p.getProvince());
		}
		// "其他" comes first in the input but must come last; the expected order also puts 黑龙江
		// before 河南, which is not their input order.
		assertEquals(Arrays.asList("6安徽", "3北京", "5黑龙江", "2河南", "4浙江", "1其他"), order);
	}

	// GetAllExam：每份试卷的编号、名称，每个大题的题型、每题分数、题号
	@Test
	public void allExamSections() {
		// Two records: the first has three sections, the second only a fill-in section; the
		// trailing comma after each number list adds no empty question number.
		ArrayList<ExamPaper> exams = ZentavexManager.getAllExam("<records><record><field name='eid'>2001</field>"
				+ "<field name='examname'>卷一</field><field name='单选题'>5:10001,10005,</field>"
				+ "<field name='多选题'>6:10003,</field><field name='解答题'>12:10006,10012,</field></record>"
				+ "<record><field name='eid'>2002</field><field name='examname'>卷二</field>"
				+ "<field name='填空题'>4:10004,</field></record></records>");
		assertEquals(2, exams.size());
		assertEquals("2001", exams.get(0).getExamid());
		assertEquals("卷一", exams.get(0).getExamname());
		ArrayList<String> sections = new ArrayList<>();
		for (ExamQuestion q : exams.get(0).getExamQuestions()) {
			// Each entry joins type, score per question, question numbers and section total; for
			// 解答题 that is 12 × 2 questions = 24.
			sections.add(q.getQuestionType() + q.getQuestionValue() + Arrays.asList(q.getQuestionnos()) + q.getScores());
		}
		assertEquals(Arrays.asList("单选题5[10001, 10005]10", "多选题6[10003]6", "解答题12[10006, 10012]24"), sections);
		assertEquals("填空题", exams.get(1).getExamQuestions().get(0).getQuestionType());
		assertEquals("卷二", exams.get(1).getExamname());
		// A document with no records gives an empty list rather than null.
		assertTrue(ZentavexManager.getAllExam("<records></records>").isEmpty());
	}

	// 跨大题翻页（首个大题只有一题）、两端按钮停用、输入题号跳转及越界提示
	@Test
	public void pagingAcrossSectionsAndJump() {
		// Sections of 1, 2 and 1 questions, 4 in all: 10001, then 10004 and 10007, then 10006.
		ExamPaper exam = ZentavexManager.getAllExam("<records><record><field name='eid'>9</field>"
				+ "<field name='examname'>卷</field><field name='单选题'>5:10001,</field>"
				+ "<field name='填空题'>4:10004,10007,</field><field name='解答题'>12:10006,</field></record></records>").get(0);
		ExamPaperActivity a = Robolectric.buildActivity(ExamPaperActivity.class,
				new Intent(app, ExamPaperActivity.class).putExtra("question_nos", exam)).setup().get();
		View prev = a.findViewById(R.id.btn_exampaper_previous);
		View next = a.findViewById(R.id.btn_exampaper_next);
		assertEquals("单选题 共|1|count=1", where(a));
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		// From the single-question first section, "next" crosses straight into the second
		// section's first question, overall position 2.
		assertEquals("填空题 共|1|count=2", where(a));
		assertTrue(url(a, R.id.wv_examcontent).contains("questionno=10004"));
		next.performClick();
		next.performClick();
		// Two more steps pass 10007 and reach 10006, position 4, the last one, so "next" is
		// disabled.
		assertEquals("解答题 共|1|count=4", where(a));
		assertFalse(next.isEnabled());
		prev.performClick();
		// Going back from the last section lands on the second section's last question, 10007, at
		// position 2 of its section.
		assertEquals("填空题 共|2|count=3", where(a));
		assertTrue(url(a, R.id.wv_examcontent).contains("questionno=10007"));
		prev.performClick();
		prev.performClick();
		assertEquals("单选题 共|1|count=1", where(a));
		assertFalse(prev.isEnabled());

		jump(a, "3"); // 正好是前两个大题的题数：第二大题的最后一题
		assertEquals("填空题 共|2|count=3", where(a));
		assertTrue(prev.isEnabled() && next.isEnabled());
		// Jumping to the last number disables "next" just as paging there does.
		jump(a, "4");
		assertEquals("解答题 共|1|count=4", where(a));
		assertFalse(next.isEnabled());
		prev.performClick();
		assertEquals("填空题 共|2|count=3", where(a));
		jump(a, "1");
		assertEquals("单选题 共|1|count=1", where(a));
		assertFalse(prev.isEnabled());
		// 5 is past the 4 questions: a toast is shown and the position stays where it was.
		jump(a, "5");
		assertEquals("数字输入有误", ShadowToast.getTextOfLatestToast());
		assertEquals("单选题 共|1|count=1", where(a));
		// Clearing the toast first makes sure the check on 0 is not met by the toast left from 5.
		ShadowToast.reset();
		jump(a, "0");
		assertEquals("数字输入有误", ShadowToast.getTextOfLatestToast());
	}
}
