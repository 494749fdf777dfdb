/*
 * Robolectric tests of the excellent-video tab. They drive MainTabActivity through its topic list,
 * follow the Intent it starts into QuestionExcellentActivity, and check the course grid, the VIP
 * gate on playing, and the no-data and network-failure cases. The tests share static state in
 * Constants, WelcomeActivity and a private static field of FragmentExeExcellent, and reset sets it
 * back before each test. They also depend on the server that TestSupport starts once for the
 * class. Results are checked by polling with TestSupport.waitFor, because the adapters are filled
 * only after the screens' requests return.
 */
package com.zentavex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.entity.ExcellentCourse;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionExcellentActivity;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 名师：专题知识点树、课程列表、播放或付费提示、无数据提示 */
@RunWith(RobolectricTestRunner.class)
public class TeacherVideoTest {

	/**
	 * Runs once for the class; every test here loads its topics and courses from this server.
	 */
	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() throws Exception {
		Constants.Excellent_Qbank = null;
		// Knowpoint_String is private and static, so reflection clears it; otherwise a value left
		// by an earlier test would carry over into this one.
		Field f = FragmentExeExcellent.class.getDeclaredField("Knowpoint_String");
		f.setAccessible(true);
		f.set(null, null);
		// Non-VIP is the starting state, so a cover click shows the pay prompt until a test turns
		// the flag on.
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		// The play Intent's video_path is built on this prefix, as the play assertion below
		// checks.
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		WelcomeActivity.screenWidth = 480;
	}

	/**
	 * USER_IS_VIP is static, so it is switched off even when a test fails after setting it;
	 * otherwise it would leak into later tests.
	 */
	@After
	public void vipOff() {
		Constants.USER_IS_VIP = false;
	}

	/** 点击列表第 pos 行 */
	private static void clickRow(ListView lv, int pos) {
		// performItemClick needs a row view, so the adapter builds a fresh one for pos; idle then
		// lets the work the click posts run before the test asserts.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		TestSupport.idle();
	}

	private static String title(ListView lv, int pos) {
		// Reads the text_name label of a freshly built row, not of a row already on screen.
		return ((android.widget.TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.text_name))
				.getText().toString();
	}

	private static QuestionExcellentActivity open(Activity main) {
		// getNextStartedActivity returns the next recorded Intent in turn, and the real activity
		// is built from that same Intent so that it sees exactly the extras the fragment sent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionExcellentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(QuestionExcellentActivity.class, intent).setup().get();
	}

	@Test
	public void topicTreeOpensCoursesPayOrPlay() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student2")).setup().get();
		main.findViewById(R.id.btn_tab_excellent).performClick();
		TestSupport.idle();
		final ListView lv = (ListView) main.findViewById(R.id.lv_exam_excellect);
		// The list has no adapter until the topic reply arrives, and the same load also sets the
		// bank code checked next.
		TestSupport.waitFor("topic tree", 10000, () -> lv.getAdapter() != null);
		assertEquals("zt", Constants.Excellent_Qbank);
		assertEquals(1, lv.getAdapter().getCount());
		// Row counts as the tree expands: 1 root, plus 3 topics = 4, plus 2 sub-points = 6, giving
		// rows 0 名师专题, 1 函数专题, 2 函数的图像, 3 函数的零点, 4 三角专题, 5 复数专题.
		clickRow(lv, 0); // 名师专题 -> 函数专题 三角专题 复数专题
		clickRow(lv, 1); // 函数专题 -> 函数的图像 函数的零点
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("函数的图像", title(lv, 2));
		clickRow(lv, 2);

		final QuestionExcellentActivity courses = open(main);
		final GridView grid = (GridView) courses.findViewById(R.id.gv_excellent_videos);
		TestSupport.waitFor("courses", 10000, () -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		ExcellentCourse first = (ExcellentCourse) grid.getAdapter().getItem(0);
		assertEquals("30001", first.getCourseno());
		// The course's cover bitmap is fetched together with the list, so it is already present
		// when the grid appears.
		assertNotNull(first.getCourseBitmap());
		// 带图片的课程可以序列化
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(first);
		// 未登录（非VIP）：付费提示，不播放
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.excellent_data_img).performClick();
		// With USER_IS_VIP false, the cover click only shows this dialog, and no activity is
		// started.
		assertEquals("该功能仅限VIP会员使用，购买VIP后即可使用",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(courses).getNextStartedActivity());
		// 登录用户：播放
		Constants.USER_IS_VIP = true;
		// The row is rebuilt after the flag flips, so its click handler sees the VIP state.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.excellent_data_img).performClick();
		Intent play = shadowOf(courses).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://video1.service.example:881/que/videos/30001_wang.mp4", play.getStringExtra("video_path"));

		// 没有课程的知识点：暂无数据
		assertEquals("复数专题", title(lv, 5));
		// Row 5 is still 复数专题 in the expanded list, and that topic has no courses, so the new
		// screen shows the no-data dialog instead of a grid.
		clickRow(lv, 5);
		final QuestionExcellentActivity none = open(main);
		TestSupport.waitFor("no-data dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "暂无数据".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	// 课程请求失败：提示网络异常，不反复重试；载入中返回：关掉进度框；课程图片没取到：返回时不出错
	@Test
	public void failedRequestAndLeavingCourses() throws Exception {
		// The course screen is opened directly with bank and topic extras, skipping the topic
		// tree.
		Intent intent = new Intent().putExtra("question_bank", "zt").putExtra("question_kpoint", "8101");
		// Inside this block every request fails, and the test waits for the resulting
		// network-error toast.
		try (AutoCloseable off = TestSupport.unreachable()) {
			Robolectric.buildActivity(QuestionExcellentActivity.class, intent).setup();
			TestSupport.waitFor("failure", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
		// The server is reachable again; finishing and destroying the screen while it is still
		// loading must leave the progress dialog closed.
		ActivityController<QuestionExcellentActivity> loading = Robolectric.buildActivity(QuestionExcellentActivity.class, intent).setup();
		loading.get().finish();
		loading.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only the image host is unreachable here, so the course list loads with a null bitmap,
		// and tearing the screen down must still not throw.
		try (AutoCloseable off = TestSupport.unreachable("www.learnsite.example")) {
			ActivityController<QuestionExcellentActivity> c = Robolectric.buildActivity(QuestionExcellentActivity.class,
					intent.putExtra("question_kpoint", "8201")).setup();
			final GridView grid = (GridView) c.get().findViewById(R.id.gv_excellent_videos);
			TestSupport.waitFor("courses", 10000, () -> grid.getAdapter() != null);
			assertNull(((ExcellentCourse) grid.getAdapter().getItem(0)).getCourseBitmap());
			c.pause().stop().destroy();
		}
	}
}
