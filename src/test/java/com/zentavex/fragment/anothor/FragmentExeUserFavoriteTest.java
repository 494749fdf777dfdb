/*
 * Robolectric tests of the favorites screen and of QuestionFavoriteDao. Questions are favorited
 * through the DAO, and the tests then open the favorites page from the user tab and walk its
 * knowpoint tree down to one point. From the Intent to QuestionShowFavoriteActivity they check the
 * video button and the favorite toggle per question. The DAO test checks replace-on-repeat,
 * removal and the null video flag, and the offline test counts failure toasts.
 */
package com.zentavex.fragment.anothor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.fragment.FragmentExeUserTest;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowFavoriteActivity;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 收藏夹：收藏的题按题库和知识点归类 */
@RunWith(RobolectricTestRunner.class)
public class FragmentExeUserFavoriteTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() {
		// Resets the application state shared with the other user-tab tests.
		FragmentExeUserTest.appState();
	}

	/** 按题号排序的“题号:视频标记” */
	private static String rows(QuestionFavoriteDao dao) {
		// The TreeSet sorts and removes duplicates, so the string does not depend on the order the
		// DAO returns rows in.
		TreeSet<String> rows = new TreeSet<>();
		for (Question q : dao.getQuestions()) {
			rows.add(q.getQuestionno() + ":" + q.getIsHasVideo());
		}
		return String.join(" ", rows);
	}

	@Test
	public void favoritesOpenPointWithVideoButton() {
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		FragmentExeUserTest.clickRow(activity, 3);
		// Row 3 of the user tab opens favorites; when nothing is stored, it shows this dialog.
		assertEquals("收藏夹为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		QuestionFavoriteDao dao = new QuestionFavoriteDao(activity);
		dao.addData("10001", "True");
		dao.addData("10002", "False");
		dao.addData("10008", "True");
		FragmentExeUserTest.clickRow(activity, 3);
		// Runs the pending fragment transaction so that the page's view exists before it is looked
		// up.
		activity.getSupportFragmentManager().executePendingTransactions();
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		ListView lv = (ListView) page.findViewById(R.id.lv_examuser_favorite);
		TestSupport.waitFor("favorite tree", 10000, () -> lv.getAdapter() != null);
		// 集合与函数概念 → 集合 → 集合的含义与表示
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 1, 1);
		lv.performItemClick(null, 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionShowFavoriteActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("集合的含义与表示", intent.getStringExtra("question_title"));
		// 10001 and 10002 fall under this point; 10008 does not, so the count is 2.
		assertEquals(2, intent.getIntExtra("question_count", 0));

		// 收藏页：有视频的题（10001）显示视频讲解按钮；两题的次序随应答先后
		QuestionShowFavoriteActivity show = Robolectric.buildActivity(QuestionShowFavoriteActivity.class, intent)
				.setup().get();
		WebView wv = (WebView) show.findViewById(R.id.wv_examque);
		// The two questions load in the order their replies arrive, so the test collects the
		// numbers it sees instead of expecting a fixed order.
		TreeSet<String> seen = new TreeSet<>();
		for (int n = 1; n <= 2; n++) {
			String url = shadowOf(wv).getLastLoadedUrl();
			assertTrue(url, url.endsWith("&button=0&count=" + n));
			// Keeps only the digits after questionno= in the loaded URL.
			String qno = url.replaceAll(".*questionno=(\\d+).*", "$1");
			seen.add(qno);
			shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
			// Only 10001 has the video flag True, so only it shows que_button1.
			assertEquals(qno, "10001".equals(qno) ? View.VISIBLE : View.GONE,
					show.findViewById(R.id.que_button1).getVisibility());
			if (n == 1) {
				// 取消后再收藏：视频标记不变
				show.findViewById(R.id.que_button3).performClick();
				show.findViewById(R.id.que_button3).performClick();
				assertEquals("10001:True 10002:False 10008:True", rows(dao));
				// Moves to the second question, whose URL ends with count=2.
				show.findViewById(R.id.btn_question_next1).performClick();
			}
		}
		assertEquals("[10001, 10002]", seen.toString());
	}

	@Test
	public void favoriteDaoKeepsOneRowPerQuestion() {
		// The DAO works on the application context alone, without any activity.
		QuestionFavoriteDao dao = new QuestionFavoriteDao(RuntimeEnvironment.getApplication());
		dao.addData("10001", "False");
		// A repeated addData replaces the row, so 10001 keeps only its last flag, True.
		dao.addData("10001", "True"); // 再次收藏：替换，不重复
		dao.addData("10002", null); // 未知视频标记存为 ""
		assertEquals("10001:True 10002:", rows(dao));
		assertTrue(dao.isFavoriteQue("10002"));
		dao.removeData("10001");
		assertFalse(dao.isFavoriteQue("10001"));
		assertEquals("10002:", rows(dao));
		dao.removeData("10009"); // 没有收藏的题：无变化
		assertEquals("10002:", rows(dao));
	}

	@Test
	public void offlineFavoritesShowFailure() throws Exception {
		// Clears the cached bank, so opening favorites really requests it.
		ReflectionHelpers.setStaticField(FragmentExeUserFavorite.class, "Qbank_String", null);
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		QuestionFavoriteDao dao = new QuestionFavoriteDao(activity);
		dao.addData("10001", "True");
		dao.addData("10002", "False");
		// 两题的请求和题库请求都失败：各提示网络异常
		ShadowToast.reset();
		try (AutoCloseable off = TestSupport.unreachable("video1.service.example")) {
			FragmentExeUserTest.clickRow(activity, 3);
			// One failure per favorited question plus one for the bank gives three toasts.
			TestSupport.waitFor("failures", 10000, () -> ShadowToast.shownToastCount() == 3);
		}
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
	}
}
