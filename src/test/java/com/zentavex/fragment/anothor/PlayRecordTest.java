/*
 * Robolectric test of the play-record page under the user tab. Records are saved through
 * QuestionPlayRecordDao, the page is opened, and the test waits for each record's thumbnail to be
 * replaced by the scaled server image. It then checks that a click resumes playback through
 * VideoPlayActivity with the record's question id and path, that the confirmed clear empties both
 * the grid and the table, and that reopening with no records shows a dialog.
 */
package com.zentavex.fragment.anothor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** 我的 → 播放记录：缩略图、继续播放、清除、没有记录 */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordTest {
	/**
	 * The prefix that both the saved paths and the expected video_path share.
	 */
	private static final String PATH = "http://video1.service.example:881/que/videos/";

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() {
		// Clears cached user info so that the tab loads it again for this test.
		FragmentExeUser.userInfo = null;
		WelcomeActivity.banners = new ArrayList<>();
		WelcomeActivity.screenWidth = 480;
	}

	/** 我的 → 第三行“播放记录” */
	private static void openRecords(MainTabActivity main) {
		main.findViewById(R.id.btn_tab_user).performClick();
		TestSupport.idle();
		ListView lv = (ListView) main.findViewById(R.id.lv_examuser);
		// Row 2 is the play records; running the pending transaction makes the fragment's views
		// available right away.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		main.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void recordsShowResumeAndClear() {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup().get();
		QuestionPlayRecordDao dao = new QuestionPlayRecordDao(main);
		dao.saveRecord("10005", PATH + "10005_li.mp4", 42000);
		dao.saveRecord("10008", PATH + "10008_zhang.mp4", 9000);
		openRecords(main);
		GridView grid = (GridView) main.findViewById(R.id.gv_examuser_playrecord);
		assertEquals(2, grid.getAdapter().getCount());
		// 先是占位图（64x48），再换成 videoimg/题号.jpg（320x200，按半屏宽 240 缩放）
		TestSupport.waitFor("thumbnails", 10000, () -> {
			for (QuestionPlayRecord r : FragmentExeUserPlayrecord.records) {
				if (r.getBitmap() == null || r.getBitmap().getHeight() != 150) {
					return false;
				}
			}
			return true;
		});
		// 点击记录继续播放
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("10005", play.getStringExtra("questionid"));
		assertEquals(PATH + "10005_li.mp4", play.getStringExtra("video_path"));
		// 清除：确认后清空
		main.findViewById(R.id.btn_examuser_playrecord_clear).performClick();
		// Presses the dialog's positive button; idle runs the clear before the counts are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(0, grid.getAdapter().getCount());
		assertTrue(dao.getPlayRecords().isEmpty());
		// 没有记录时提示
		openRecords(main);
		assertEquals("没有播放记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
