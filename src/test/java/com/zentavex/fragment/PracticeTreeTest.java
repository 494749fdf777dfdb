/*
 * Tests the practice tab: the bank buttons, the expandable knowledge-point tree, opening questions
 * from a leaf, and caching a point's questions page by page through an off-screen WebView. Each
 * test resets FragmentExeQue's static caches and the launcher-set configuration, opens the tab as
 * a test student and waits until the tree has rows. Page loading is driven by hand: a WebView
 * shadow records the WebView the cache uses, and finish calls its WebViewClient's onPageFinished
 * so the code moves on. The last test checks TreeViewAdapter alone on a hand-built list.
 */
package com.zentavex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.adapter.TreeViewAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionShowDao;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.service.DownloadQuestionServie;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PracticeTreeTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		// FragmentExeQue 的静态缓存
		setStatic("Qbank_String", null);
		// These and QUE_STATE are set by reflection through setStatic, while TYPE is assigned
		// directly.
		setStatic("KnowPoint_String", null);
		setStatic("QUE_STATE", -1);
		FragmentExeQue.TYPE = null;
		// Page URLs are built from this path, as the cached-page URLs checked below show.
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		WelcomeActivity.screenWidth = 480;
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		Constants.BTN_TEXT_SIZE = 16;
	}

	static void setStatic(String name, Object value) throws Exception {
		Field f = FragmentExeQue.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** 打开“练习”标签，等知识点树出现 */
	static ListView openPractice(Activity[] out) {
		Intent intent = new Intent().putExtra("userid", "student1");
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		// The one-element array hands the activity back alongside the returned list.
		out[0] = main;
		main.findViewById(R.id.btn_tab_que).performClick();
		TestSupport.idle();
		final ListView lv = (ListView) main.findViewById(R.id.lv_exeque_category);
		// An adapter alone is not enough; the tree counts as loaded only once it has at least one
		// row.
		TestSupport.waitFor("knowledge tree", 10000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	static List<String> ids(ListView lv) throws Exception {
		Field f = FragmentExeQue.class.getDeclaredField("visibleQueCategories");
		f.setAccessible(true);
		List<String> ids = new ArrayList<>();
		for (Object o : (List<?>) f.get(null)) {
			ids.add(((QuestionKnowpoint) o).getId());
		}
		// Guards that the static visible list and the ListView's rows stay the same length.
		assertEquals(ids.size(), lv.getAdapter().getCount());
		return ids;
	}

	static void click(ListView lv, int pos) {
		lv.performItemClick(null, pos, pos);
		// Idling runs the work the click posts, so the next check sees the updated tree.
		TestSupport.idle();
	}

	@Test
	public void bankButtonsTreeAndLeafOpensQuestions() throws Exception {
		Activity[] a = new Activity[1];
		final ListView lv = openPractice(a);
		// 按钮：同步 复习（专题不要），同步选中
		LinearLayout bar = (LinearLayout) a[0].findViewById(R.id.layout_examque_addbtn);
		// Each button sits inside its own LinearLayout within the bar.
		assertEquals(2, bar.getChildCount());
		Button tb = (Button) ((LinearLayout) bar.getChildAt(0)).getChildAt(0);
		Button fx = (Button) ((LinearLayout) bar.getChildAt(1)).getChildAt(0);
		assertEquals("同步", tb.getText().toString());
		assertEquals("复习", fx.getText().toString());
		// The selected bank button is drawn in the welcome_load colour.
		assertEquals(a[0].getResources().getColor(R.color.welcome_load), tb.getCurrentTextColor());
		assertEquals("tb", FragmentExeQue.TYPE);
		assertEquals("[100, 200]", ids(lv).toString());

		// 展开、再展开、收起
		click(lv, 0);
		// Children are inserted right after their parent: 100 gains 110 and 120, then 110 gains
		// 1101 and 1102.
		assertEquals("[100, 110, 120, 200]", ids(lv).toString());
		click(lv, 1);
		assertEquals("[100, 110, 1101, 1102, 120, 200]", ids(lv).toString());
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("2道题", ((TextView) row.findViewById(R.id.text_total)).getText().toString());

		// 有题的知识点打开做题页
		click(lv, 2);
		Intent next = shadowOf(a[0]).getNextStartedActivity();
		assertEquals(QuestionShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("tb", next.getStringExtra("question_bank"));
		assertEquals("1101", next.getStringExtra("question_kpoint"));
		assertEquals("集合的含义与表示", next.getStringExtra("question_title"));
		assertEquals("集合", next.getStringExtra("question_bank2"));
		assertEquals(2, next.getIntExtra("question_count", 0));

		// Collapsing 100 also hides 110's expanded leaves, leaving only the two top rows.
		click(lv, 0);
		assertEquals("[100, 200]", ids(lv).toString());

		// 换题库：复习
		fx.performClick();
		// The switch loads asynchronously, so the wait ends when a point of the new bank appears.
		TestSupport.waitFor("fx tree", 10000, () -> ids(lv).contains("500"));
		assertEquals("fx", FragmentExeQue.TYPE);
		assertEquals("[500, 600]", ids(lv).toString());
		assertTrue(fx.getCurrentTextColor() != tb.getCurrentTextColor());
	}

	@Test
	public void failedTreeLoadClosesDialogAndEmptiesList() throws Exception {
		Activity[] a = new Activity[1];
		ListView lv = openPractice(a);
		LinearLayout bar = (LinearLayout) a[0].findViewById(R.id.layout_examque_addbtn);
		// The second button is the review bank, and its tree fetch runs while the host is blocked.
		try (AutoCloseable off = TestSupport.unreachable("media.example")) {
			((LinearLayout) bar.getChildAt(1)).getChildAt(0).performClick();
			TestSupport.waitFor("network toast", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 旧的行不再显示，点不到已清空的列表
		assertEquals(0, lv.getCount());
	}

	/** 记下缓存用的离屏 WebView（适配器不保存它） */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static so the test can reach it. Each test clears it before use, and a WebView is added
		 * once however many pages it loads.
		 */
		static final List<WebView> views = new ArrayList<>();
		@RealObject
		WebView real;

		@Implementation
		protected void loadUrl(String url) {
			if (!views.contains(real)) {
				views.add(real);
			}
			// The parent still runs, so getLastLoadedUrl keeps working for finish and the
			// assertions.
			super.loadUrl(url);
		}
	}

	/** 点“缓存100题/继续”，非 wifi 时确认 */
	static void download(ListView lv, int pos) {
		// getChildAt takes the on-screen child index, which equals the adapter position only while
		// the first row is on screen, as in these short trees.
		lv.getChildAt(pos).findViewById(R.id.text_download100).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** 页面加载完，返回下一次加载的 URL */
	static String finish(WebView w) {
		WebViewClient client = shadowOf(w).getWebViewClient();
		// Reports the last URL as finished, standing in for a real page load. It returns the URL
		// loaded in response, or the same one if nothing new was loaded.
		client.onPageFinished(w, shadowOf(w).getLastLoadedUrl());
		TestSupport.idle();
		return shadowOf(w).getLastLoadedUrl();
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void cacheLeafPointPauseAndResume() throws Exception {
		RecordingWebView.views.clear();
		Activity[] a = new Activity[1];
		ListView lv = openPractice(a);
		click(lv, 0);
		click(lv, 1);
		TestSupport.idle();
		TextView down = (TextView) lv.getChildAt(2).findViewById(R.id.text_download100);
		assertEquals("缓存100题", down.getText().toString());
		download(lv, 2);
		assertEquals("开始缓存！", ShadowToast.getTextOfLatestToast());

		// 通知栏
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadQuestionServie.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the start intent, so the service is built and started by hand
		// to produce its notification.
		Robolectric.buildService(DownloadQuestionServie.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) a[0].getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id the test expects the service to post it under.
		assertTrue(shadowOf(nm).getNotification(10000) != null);

		// 逐页加载
		String page = "http://video1.service.example:881/que/appquestion1.aspx?questionno=";
		TestSupport.waitFor("first page", 10000, () -> !RecordingWebView.views.isEmpty());
		WebView w = RecordingWebView.views.get(0);
		// Each page URL names the question and its 1-based count within the point.
		assertEquals(page + "10001&button=0&count=1", shadowOf(w).getLastLoadedUrl());
		finish(w);
		assertEquals(page + "10002&button=0&count=2", finish(w));
		ProgressBar bar = (ProgressBar) lv.getChildAt(2).findViewById(R.id.process_bar);
		// The bar reads 50 while the second of the point's two pages is loading.
		assertEquals(50, bar.getProgress());

		// 离开练习页：暂停，第2页还在加载
		a[0].findViewById(R.id.btn_tab_home).performClick();
		TestSupport.idle();
		finish(w);
		// While paused, a finished page triggers no next load, so the URL stays on page 2.
		assertEquals(page + "10002&button=0&count=2", shadowOf(w).getLastLoadedUrl());

		// 回来：显示“继续”，从第2页接着缓存
		RecordingWebView.views.clear();
		// The recorded views were cleared just before, so the wait below sees only the WebView of
		// the resumed run.
		a[0].findViewById(R.id.btn_tab_que).performClick();
		TestSupport.idle();
		final ListView lv2 = (ListView) a[0].findViewById(R.id.lv_exeque_category);
		click(lv2, 0);
		click(lv2, 1);
		TestSupport.idle();
		// The resume label includes a trailing space.
		assertEquals("继续 ", ((TextView) lv2.getChildAt(2).findViewById(R.id.text_download100)).getText().toString());
		download(lv2, 2);
		TestSupport.waitFor("resumed page", 10000, () -> !RecordingWebView.views.isEmpty());
		w = RecordingWebView.views.get(0);
		assertEquals(page + "10002&button=0&count=2", shadowOf(w).getLastLoadedUrl());
		finish(w);
		finish(w);
		assertEquals("已缓存", ((TextView) lv2.getChildAt(2).findViewById(R.id.text_download100)).getText().toString());
		// Completion stores 100 for the point in QuestionShowDao.
		assertEquals(Integer.valueOf(100), new QuestionShowDao(a[0]).queryAll().get("1101"));
	}

	static String label(ListView lv, int pos) {
		TextView t = (TextView) lv.getChildAt(pos).findViewById(R.id.text_download100);
		// A hidden label reads as empty.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void cacheDrawsOnItsOwnRowAndRestoresTheRow() throws Exception {
		RecordingWebView.views.clear();
		Activity[] a = new Activity[1];
		final ListView lv = openPractice(a);
		click(lv, 0);
		click(lv, 1);
		// 取题失败：提示网络异常，行恢复为“缓存100题”
		try (AutoCloseable off = TestSupport.unreachable("video1.questions.example")) {
			download(lv, 2);
			TestSupport.waitFor("failure toast", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals("缓存100题", label(lv, 2));

		// 开始缓存后行视图复用给 1102：进度和“已缓存”不画在它上面，而画在 1101 的行上
		View v = lv.getAdapter().getView(2, null, lv);
		// A fresh row view for position 2 starts the cache, then the same view is rebound to
		// position 3 as a recycled row would be. The progress must follow the point, not the view.
		v.findViewById(R.id.text_download100).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		lv.getAdapter().getView(3, v, lv);
		TestSupport.waitFor("first page", 10000, () -> !RecordingWebView.views.isEmpty());
		WebView w = RecordingWebView.views.get(0);
		finish(w);
		finish(w);
		finish(w);
		// Three page finishes complete the point in this run.
		assertEquals("缓存100题", ((TextView) v.findViewById(R.id.text_download100)).getText().toString());
		assertEquals(0, ((ProgressBar) v.findViewById(R.id.process_bar)).getProgress());
		assertEquals("已缓存", label(lv, 2));

		// 收起再展开后点已缓存的知识点：仍是“已缓存”
		click(lv, 1);
		click(lv, 1);
		// Starting the cache again on a finished point keeps the label in the cached state and the
		// stored value at 100.
		download(lv, 2);
		TestSupport.waitFor("cached row", 10000, () -> "已缓存".equals(label(lv, 2)));
		assertEquals(Integer.valueOf(100), new QuestionShowDao(a[0]).queryAll().get("1101"));
	}

	static QuestionKnowpoint point(String id, int level, int count, boolean hasChild) {
		// Builds a point whose title is its id, for adapter checks that need no network.
		QuestionKnowpoint k = new QuestionKnowpoint();
		k.setId(id);
		k.setOutlineTitle(id);
		k.setLevel(level);
		k.setCategoryCount(count);
		k.setMhasChild(hasChild);
		return k;
	}

	@Test
	public void reusedRowShowsItsOwnCountAndIcon() {
		// A bare Activity is enough, since only the adapter's views are checked.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<QuestionKnowpoint> list = new ArrayList<>();
		list.add(point("100", 0, 3, true));
		list.add(point("110", 1, 3, false));
		list.add(point("120", 1, 0, false));
		TreeViewAdapter adapter = new TreeViewAdapter(activity, list);
		View row = adapter.getView(1, null, null);
		assertEquals("3道题", ((TextView) row.findViewById(R.id.text_total)).getText().toString());
		// 没有题的行不留上一行的题数
		adapter.getView(2, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.text_total)).getText().toString());
		// 有子节点的一级行显示展开图标
		adapter.getView(0, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
	}
}
