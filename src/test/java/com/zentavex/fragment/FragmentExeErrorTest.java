/*
 * Drives the wrong-question book fragment inside the main tab activity. Wrong records are written
 * through QuestionErrorDao and the fragment is opened. The fragment's static fields are then read
 * by reflection to check which tree rows are visible and how many wrong questions each knowledge
 * point holds. Network failures are simulated per host, so a failed fetch can be followed by an
 * unblocked reopen.
 */
package com.zentavex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 错题本（fragment 包）：按题库和知识点归类做错的题 */
@RunWith(RobolectricTestRunner.class)
public class FragmentExeErrorTest {
	private MainTabActivity main;
	private QuestionErrorDao dao;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		FragmentExeUserTest.appState();
		// 静态缓存
		field("ErrorQue_Size").set(null, -1);
		// These statics are written back by reflection so each test builds them again instead of
		// inheriting values from an earlier test.
		field("ERROR_STATE").set(null, -1);
		field("Qbank_String").set(null, null);
		field("Knowpoint_String").set(null, null);
		((List<?>) field("banks").get(null)).clear();
		main = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("userid", "student1")).setup().get();
		dao = new QuestionErrorDao(main);
	}

	static Field field(String name) throws Exception {
		Field f = FragmentExeError.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** 打开错题本（不执行主线程消息） */
	ListView open() {
		// The commit runs synchronously but the looper is not drained, so the caller decides when
		// queued main-thread results run, through tree or toast.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, new FragmentExeError()).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		return FragmentExeError.lvQueErr;
	}

	static ListView tree(final ListView lv) {
		TestSupport.waitFor("error tree", 10000, () -> lv.getAdapter() != null);
		return lv;
	}

	static void toast() {
		TestSupport.waitFor("network toast", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	static List<String> ids() throws Exception {
		List<String> ids = new ArrayList<>();
		// mVisibleKnowpoints holds the rows now shown, in display order.
		for (Object o : (List<?>) field("mVisibleKnowpoints").get(null)) {
			ids.add(((QuestionKnowpoint) o).getId());
		}
		return ids;
	}

	static int count(String id) {
		for (QuestionKnowpoint p : FragmentExeError.mKnowpoints) {
			if (p.getId().equals(id)) {
				return p.getCategoryCount();
			}
		}
		// Fails loudly when the point is absent from the full point list.
		throw new AssertionError("no point " + id);
	}

	@Test
	public void failedQuestionCallsStillCountAndReloadNextTime() throws Exception {
		dao.insertData("10001", "True", 0); // tb:1101
		tree(open());
		assertEquals(1, count("1101"));

		// 又错一题，取每题知识点都失败：照样建起树，提示网络异常
		dao.insertData("10003", "True", 0); // tb:1102
		try (AutoCloseable off = TestSupport.unreachable("video.example")) {
			ListView lv = open();
			toast();
			tree(lv);
		}
		// 下次进来重新取，两题都算上
		tree(open());
		assertEquals(1, count("1101"));
		assertEquals(1, count("1102"));
	}

	@Test
	public void failedBankListIsFetchedAgainAndTreeExpands() throws Exception {
		dao.insertData("10001", "True", 0); // tb:1101
		// 题的知识点取到了，题库列表没取到
		try (AutoCloseable off = TestSupport.unreachableAfter(1, "video.example")) {
			open();
			toast();
		}
		// 错题数没变，再进来：重新取题库列表
		ListView lv = tree(open());
		// The collapsed tree shows only the two top-level points. Expanding the first adds two
		// children, then expanding 110 inserts its two leaves right after it, for 6 rows in all.
		assertEquals("[100, 200]", ids().toString());
		// performItemClick needs no view here; position and id are both the row index.
		lv.performItemClick(null, 0, 0);
		assertEquals(4, ids().size());
		int pos = ids().indexOf("110");
		lv.performItemClick(null, pos, pos);
		assertEquals(6, ids().size());
		assertTrue(ids().subList(pos + 1, pos + 3).containsAll(Arrays.asList("1101", "1102")));
		assertEquals(1, count("1101"));
	}
}
