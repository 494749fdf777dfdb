/*
 * Checks the home tab's banner carousel and hot-video grid against the stub service. The first
 * test runs the launcher activity to load banners and the question path. It then moves the
 * carousel by advancing the paused main looper's clock, and opens a question page and a video. The
 * second test cuts off the video host and checks the dialog is dismissed after the failure toast.
 */
package com.zentavex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zentavex.TestSupport;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

/** 首页：banner 轮播、热门视频 */
@RunWith(RobolectricTestRunner.class)
public class HomeVideoTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void resetCache() throws Exception {
		// Cleared by reflection so a value stored by an earlier test is not reused.
		Field f = FragmentExeHome.class.getDeclaredField("qhvs");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void homeShowsBannersAndOpensHotVideo() {
		// 启动页取得 banner 和 QUE_PATH
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The launcher starting its next screen signals that its loading is done; that screen
		// itself is never built.
		TestSupport.waitFor("welcome done", 10000, () -> shadowOf(welcome).peekNextStartedActivity() != null);
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup().get();
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.viewflow);
		assertEquals("集合的含义与表示 精讲", FragmentExeHome.tvBannerTitle.getText().toString());
		assertNotNull(((ImageView) flow.getChildAt(0)).getDrawable());
		// 3 秒后自动翻到下一张，标题跟着变
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// idleFor advanced the paused looper's clock by 3000 ms and ran what fell due, including
		// the carousel's timed advance, so the title now belongs to the next banner.
		assertEquals("导数的计算 专项练习", FragmentExeHome.tvBannerTitle.getText().toString());
		flow.getChildAt(0).performClick();
		Intent banner = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionShowActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("fx", banner.getStringExtra("question_bank"));
		assertEquals("5201", banner.getStringExtra("question_kpoint"));

		// 热门视频：六个，点击次数多的在前，带图片
		final GridView grid = (GridView) main.findViewById(R.id.gv_home_video);
		TestSupport.waitFor("hot videos", 10000, () -> grid.getAdapter() != null);
		assertEquals(6, grid.getAdapter().getCount());
		QuestionHomeVideo first = (QuestionHomeVideo) grid.getAdapter().getItem(0);
		assertEquals("10005", first.getQuestionno());
		assertNotNull(first.getBmp());
		// The adapter builds a standalone cell so its image can be clicked without laying out the
		// grid.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.home_data_img).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://video1.service.example:881/que/videos/10005_li.mp4", video.getStringExtra("video_path"));
		assertEquals("10005", video.getStringExtra("questionid"));
	}

	@Test
	public void failedHotVideosCloseDialog() throws Exception {
		// An empty banner list lets the main activity start without running the launcher screen
		// first.
		WelcomeActivity.banners = new ArrayList<>();
		try (AutoCloseable off = TestSupport.unreachable("video1.quizservice.example")) {
			Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("userid", "student1")).setup();
			TestSupport.waitFor("network toast", 10000, () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		}
		// The latest dialog, shown during the failed fetch, must be dismissed once the toast has
		// appeared.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
