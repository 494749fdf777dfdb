/*
 * Robolectric test of saving and resuming a question video's position. play() builds the activity
 * with a question id and a video path, and video() finds its VideoView. The test checks that
 * tearing an activity down writes the position through QuestionPlayRecordDao, that a new activity
 * for the same id starts there, and that completion makes the next start begin at zero.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.zentavex.database.QuestionPlayRecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** 视频播放：离开时保存位置，再次打开从该位置继续；播完后从头开始 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
	/**
	 * Passed as the "video_path" extra and asserted as the URI the VideoView receives.
	 */
	private static final String PATH = "http://video1.service.example:881/que/videos/10005_li.mp4";

	/**
	 * Always uses id "10005", so every activity it builds reads and writes the same stored record.
	 */
	private static ActivityController<VideoPlayActivity> play() {
		Intent intent = new Intent().putExtra("questionid", "10005").putExtra("video_path", PATH);
		return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
	}

	private static VideoView video(ActivityController<VideoPlayActivity> c) {
		return (VideoView) c.get().findViewById(R.id.vv_video_play);
	}

	@Test
	public void leavingSavesPositionAndReopeningResumes() {
		ActivityController<VideoPlayActivity> first = play();
		VideoView v1 = video(first);
		assertEquals(PATH, shadowOf(v1).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(v1).getCurrentVideoState());
		assertEquals(0, v1.getCurrentPosition());
		// On the shadow VideoView, seekTo sets the position that getCurrentPosition then reports.
		v1.seekTo(42000); // 播放到 42 秒
		first.pause().stop().destroy();
		// Read straight from the DAO, so the 42000 ms stored by the teardown is checked apart from
		// the activity.
		assertEquals(42000, new QuestionPlayRecordDao(first.get()).getPlayTime("10005"));

		ActivityController<VideoPlayActivity> second = play();
		VideoView v2 = video(second);
		assertEquals(42000, v2.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(v2).getCurrentVideoState());
		// 播放完毕：关闭，下次从头播放
		shadowOf(v2).getOnCompletionListener().onCompletion(null);
		assertTrue(second.get().isFinishing());
		second.pause().stop().destroy();
		// A third activity starting at 0 rather than 42000 shows that completion replaced the
		// saved position.
		assertEquals(0, video(play()).getCurrentPosition());
	}
}
