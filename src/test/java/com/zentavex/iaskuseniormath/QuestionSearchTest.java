/*
 * Robolectric tests for QuestionSearchActivity, plus static helpers that the other test classes
 * import: searching from each tab's search button, paging results with the favorite, mastered,
 * analysis, video and answer tools, the history kept in default shared preferences, the type
 * filter, and empty, no-match and failed searches. The helpers fill in what Robolectric's WebView
 * lacks: finishPage calls the registered client's onPageFinished, giveSize writes the view's frame
 * fields, and pageLink fetches the page the WebView would have shown to find links in it. reset()
 * restores the shared statics and the cleared province cache before each test.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.fragment.FragmentExePaper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestionSearchTest {
	/**
	 * Context for opening the local favorite and error tables and the default shared preferences
	 * the search screen writes.
	 */
	private Application app;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reset every time because searchFromTabs turns VIP on partway through.
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		Constants.CLASSNAME = "高中"; // WelcomeActivity 从资源设置
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		Constants.BTN_TEXT_SIZE = 16;
		// Clears FragmentExePaper's private static province cache so the paper tab loads it again
		// from the service.
		Field f = FragmentExePaper.class.getDeclaredField("provinces");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** 输入文字并按回车 */
	static void typeAndEnter(EditText et, String text) {
		// Only an Enter key-down is sent; the search screen acts on it without a key-up.
		et.setText(text);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String url(Activity a, int webViewId) {
		// Last URL passed to loadUrl on that WebView; null until something has been loaded.
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** 从服务取来试题页，返回其中以 action=<action> 结尾的链接 */
	static String pageLink(String pageUrl, String action) throws Exception {
		// Plain GET to the service; the whole body is read into memory in 4 KB chunks until read
		// returns -1.
		HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
		}
		// action goes into the pattern as is, so it must be a plain word such as error or right;
		// the capture is the href value ending in action=<action>.
		Matcher m = Pattern.compile("href=\"([^\"]*action=" + action + ")\"").matcher(out.toString("UTF-8"));
		// Fails with a message naming the action when the page has no such link.
		assertTrue("link " + action, m.find());
		// HTML writes & as &amp; inside attributes; undoing that gives the URL the WebView itself
		// would have requested.
		return m.group(1).replace("&amp;", "&");
	}

	/** WebView 在 Robolectric 中不取得大小（setFrame 交给空的 provider）：像设备上那样给它一个大小，作答才能截图 */
	static void giveSize(WebView wv, int height) throws Exception {
		Field right = View.class.getDeclaredField("mRight");
		Field bottom = View.class.getDeclaredField("mBottom");
		right.setAccessible(true);
		bottom.setAccessible(true);
		// mLeft and mTop are left as they are, so on an unplaced view this gives a width of 320
		// and a height equal to the given value.
		right.setInt(wv, 320);
		bottom.setInt(wv, height);
	}

	/** 页面载入完成（WebView 在 Robolectric 中不加载） */
	static WebViewClient finishPage(Activity a, int webViewId) {
		WebView wv = (WebView) a.findViewById(webViewId);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The last loaded URL is passed as the finished page, and idle() runs whatever the client
		// posted; the client is returned so tests can feed it link clicks later.
		client.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		TestSupport.idle();
		return client;
	}

	// 首页/练习/名师/试卷的搜索按钮 → 搜索“集合”：4 题，逐题翻看，收藏/掌握状态来自本地表，做题操作同练习
	@Test
	public void searchFromTabs() throws Exception {
		// Question 10002 is made a favorite and 10003 recorded as right beforehand, so the labels
		// seen while paging must come from these tables.
		new QuestionFavoriteDao(app).addData("10002", "False");
		new QuestionErrorDao(app).insertData("10003", "True", 1);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup().get();
		// Each pair is a tab button and that tab's search button; every one must start the search
		// screen, and the intent from the last pair is used to build it.
		int[][] tabs = { { R.id.btn_tab_home, R.id.btn_examhome_search }, { R.id.btn_tab_que, R.id.btn_examque_search },
				{ R.id.btn_tab_excellent, R.id.btn_examexcellect_search }, { R.id.btn_tab_paper, R.id.btn_exepaper_search } };
		Intent started = null;
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			TestSupport.idle();
			main.findViewById(tab[1]).performClick();
			started = shadowOf(main).getNextStartedActivity();
			assertEquals(QuestionSearchActivity.class.getName(), started.getComponent().getClassName());
		}

		final QuestionSearchActivity a = Robolectric.buildActivity(QuestionSearchActivity.class, started).setup().get();
		typeAndEnter((EditText) a.findViewById(R.id.et_search_content), "集合");
		// Results arrive from the service asynchronously; the total label reads 4 once they are
		// in.
		TestSupport.waitFor("results", 10000, () -> "4".equals(text(a, R.id.tv_search_total)));
		// Search pages carry no count parameter, unlike the exam and practice pages.
		assertTrue(url(a, R.id.wv_search_question).endsWith("questionno=10001&button=0"));
		WebViewClient client = finishPage(a, R.id.wv_search_question);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llayout_quesearch_bottom1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_button1).getVisibility()); // 10001 有视频
		View prev = a.findViewById(R.id.btn_quesearch_previous);
		View next = a.findViewById(R.id.btn_quesearch_next);
		assertFalse(prev.isEnabled());
		assertEquals("收藏试题", text(a, R.id.search_button3_text3));

		next.performClick();
		assertTrue(url(a, R.id.wv_search_question).contains("questionno=10002"));
		assertEquals("已收藏", text(a, R.id.search_button3_text3));
		next.performClick();
		assertEquals("已掌握", text(a, R.id.search_button4_text4));
		next.performClick();
		// The number label shows the 4th result, the last, so only "previous" is enabled.
		assertEquals("4", text(a, R.id.tv_search_number));
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		finishPage(a, R.id.wv_search_question);
		assertEquals(View.GONE, a.findViewById(R.id.search_button1).getVisibility()); // 10004 无视频

		// 页面里的“做错了”链接记入错题表
		QuestionErrorDao dao = new QuestionErrorDao(app);
		WebView wv = (WebView) a.findViewById(R.id.wv_search_question);
		// Fetches the page for 10004 from the service and takes its "error" link; the client
		// handles it, records the question as wrong, and then loads that link with &button=0
		// appended.
		String error = pageLink(url(a, R.id.wv_search_question), "error");
		assertTrue(client.shouldOverrideUrlLoading(wv, error));
		assertTrue(dao.getQuestionById("10004"));
		assertFalse(dao.isRight("10004"));
		assertEquals(error + "&button=0", url(a, R.id.wv_search_question));

		// 收藏
		a.findViewById(R.id.search_button3).performClick();
		assertTrue(new QuestionFavoriteDao(app).isFavoriteQue("10004"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

		// 非 VIP：掌握、解析弹出付费框；VIP 可用
		a.findViewById(R.id.search_button4).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(dao.isRight("10004"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Constants.USER_IS_VIP = true;
		a.findViewById(R.id.search_button2).performClick();
		assertTrue(url(a, R.id.wv_search_question).endsWith("questionno=10004&ifall=1"));
		a.findViewById(R.id.search_button4).performClick();
		assertTrue(dao.isRight("10004"));

		// 作答
		giveSize(wv, 200);
		a.findViewById(R.id.btn_question_search_answer).performClick();
		Intent answer = shadowOf(a).getNextStartedActivity();
		assertEquals(AnswerQuestionActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("10004", answer.getStringExtra("questionno"));

		// 回到第 1 题看视频解析
		for (int i = 0; i < 3; i++) {
			prev.performClick();
		}
		a.findViewById(R.id.search_button1).performClick();
		// The video lookup finishes in the background; peek leaves the intent in place so the next
		// line can still take it.
		TestSupport.waitFor("video", 10000, () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(WelcomeActivity.QUE_PATH + "videos/v10001.mp4",
				shadowOf(a).getNextStartedActivity().getStringExtra("video_path"));
	}

	private QuestionSearchActivity launch() {
		// Started without extras, as a fresh search screen with no question list.
		return Robolectric.buildActivity(QuestionSearchActivity.class).setup().get();
	}

	private void searchAndWait(final QuestionSearchActivity a, String text, final String total) {
		typeAndEnter((EditText) a.findViewById(R.id.et_search_content), text);
		// The wait ends only when the total label shows the expected number, so a search that is
		// still running does not pass.
		TestSupport.waitFor(text, 10000, () -> total.equals(text(a, R.id.tv_search_total)));
	}

	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The rows are the adapter's items, including the placeholder and clear rows, not only
			// saved searches.
			rows.add(list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static void clickRow(ListView list, int i) {
		// Rows are acted on through the button inside each row view rather than through an item
		// click on the list.
		list.getAdapter().getView(i, null, list).findViewById(R.id.btn_spinner_select).performClick();
	}

	// 搜索记录：新的在前、不重复、下次启动仍在；点记录再搜；清空后显示“无搜索记录”
	@Test
	public void historyKeptAcrossLaunchesAndCleared() {
		QuestionSearchActivity a = launch();
		// With no history, the list holds just the placeholder row.
		assertEquals(Arrays.asList("无搜索记录"), rows((ListView) a.findViewById(R.id.edit_listview)));
		searchAndWait(a, "集合", "4");
		searchAndWait(a, "函数", "6");
		// Searching 集合 again neither adds a second entry nor moves it up: the order stays
		// newest-first as first searched, stored as the comma-joined string "函数,集合".
		searchAndWait(a, "集合", "4");
		assertEquals(Arrays.asList("函数", "集合", "清空搜索记录"), rows((ListView) a.findViewById(R.id.edit_listview)));
		assertEquals("函数,集合", PreferenceManager.getDefaultSharedPreferences(app).getString("edit_history", null));

		// A new launch reads the history back from shared preferences.
		final QuestionSearchActivity b = launch();
		ListView list = (ListView) b.findViewById(R.id.edit_listview);
		assertEquals(Arrays.asList("函数", "集合", "清空搜索记录"), rows(list));
		// Clicking the search field shows the history list.
		b.findViewById(R.id.et_search_content).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		// Row 1 is 集合: the search is run again, the field is filled with it, and the list keeps 3
		// rows because no duplicate is added.
		clickRow(list, 1);
		TestSupport.waitFor("history search", 10000, () -> "4".equals(text(b, R.id.tv_search_total)));
		assertEquals("集合", text(b, R.id.et_search_content));
		assertEquals(3, list.getAdapter().getCount());
		// Row 2 is the clear row; afterwards the key is removed from preferences, not set to an
		// empty value.
		clickRow(list, 2);
		assertEquals(Arrays.asList("无搜索记录"), rows(list));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("edit_history"));
	}

	// 题型筛选：选多选题按“多项选择题”重搜，所有题型不限题型
	@Test
	public void typeFilterRerunsSearch() {
		final QuestionSearchActivity a = launch();
		searchAndWait(a, "函数", "6");
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.expandtab_view);
		// The first tab of the filter bar opens a popup whose left list holds the question types.
		tabs.getChildAt(0).performClick();
		ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_view_left);
		// Position 2 is the multiple-choice type; the search is rerun with it and returns one
		// question, 10011, so "next" is disabled and the tab shows the chosen type.
		types.performItemClick(null, 2, 2);
		TestSupport.waitFor("多选题", 10000, () -> "1".equals(text(a, R.id.tv_search_total)));
		assertTrue(url(a, R.id.wv_search_question).contains("questionno=10011"));
		assertEquals("多选题", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertFalse(a.findViewById(R.id.btn_quesearch_next).isEnabled());
		// Position 0, all types, drops the filter and brings back all 6 results.
		types.performItemClick(null, 0, 0);
		TestSupport.waitFor("所有题型", 10000, () -> "6".equals(text(a, R.id.tv_search_total)));
	}

	// 没有搜索记录时，输入内容后直接选题型：照常搜索并记下
	@Test
	public void typeFilterWithoutHistorySearchesTypedText() {
		// The text is typed but never submitted; choosing a type alone must search it and add it
		// to the history.
		final QuestionSearchActivity a = launch();
		((EditText) a.findViewById(R.id.et_search_content)).setText("函数");
		((ViewGroup) a.findViewById(R.id.expandtab_view)).getChildAt(0).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_view_left))
				.performItemClick(null, 2, 2);
		TestSupport.waitFor("多选题", 10000, () -> "1".equals(text(a, R.id.tv_search_total)));
		assertEquals(Arrays.asList("函数", "清空搜索记录"), rows((ListView) a.findViewById(R.id.edit_listview)));
	}

	// 空输入提示“输入内容不能为空”；搜不到时弹出无结果对话框并隐藏结果；服务不可达时提示网络异常
	@Test
	public void emptyInputNoMatchAndFailure() throws Exception {
		QuestionSearchActivity a = launch();
		// Input made only of spaces counts as empty.
		typeAndEnter((EditText) a.findViewById(R.id.et_search_content), "  ");
		final AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("输入内容不能为空", shadowOf(empty).getMessage().toString());
		typeAndEnter((EditText) a.findViewById(R.id.et_search_content), "没有这样的题");
		// The wait skips both the empty-input dialog and the progress dialog shown during the
		// search, so it ends only on the no-result dialog.
		TestSupport.waitFor("no result", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != empty
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("没有搜索到相关题目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, a.findViewById(R.id.llayout_searchque_result).getVisibility());
		// While the block is open the search fails and a network-error toast appears.
		try (AutoCloseable off = TestSupport.unreachable()) {
			typeAndEnter((EditText) a.findViewById(R.id.et_search_content), "集合");
			TestSupport.waitFor("failure", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
