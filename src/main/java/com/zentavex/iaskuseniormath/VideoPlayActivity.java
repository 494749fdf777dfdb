/*
 * Plays a video full screen and resumes from the position saved for its question id. initView
 * reads the path and id from the intent and loads the saved position from QuestionPlayRecordDao.
 * onResume seeks to that position and starts playback. onPause saves the current position, unless
 * playback finished. On completion playTime becomes 0 and the activity finishes; the onPause that
 * follows saves 0, so the next play starts from the beginning.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zentavex.database.QuestionPlayRecordDao;

/**
 * 视频播放，从上次播放到的位置继续播放
 */
public class VideoPlayActivity extends Activity {
	private VideoView videoView;
	private QuestionPlayRecordDao recordDao;
	/** 视频地址 */
	private String videoPath;
	/** 题号，播放记录的主键 */
	private String questionid;
	/** 已播放到的位置（毫秒） */
	private int playTime;
	/** 是否已播放完毕 */
	private boolean isCompleted;

	private void initView() {
		videoView = (VideoView) findViewById(R.id.vv_video_play);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 播放完毕，下次从头播放
				isCompleted = true;
				playTime = 0;
				finish();
			}
		});

		videoPath = getIntent().getStringExtra("video_path");
		questionid = getIntent().getStringExtra("questionid");
		recordDao = new QuestionPlayRecordDao(this);
		playTime = recordDao.getPlayTime(questionid);
		videoView.setVideoURI(Uri.parse(videoPath));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_play);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A position of 0 means start from the beginning, so no seek is needed.
		if (playTime > 0) {
			videoView.seekTo(playTime);
		}
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 还没准备好时位置为0，保留原有记录
		int position = videoView.getCurrentPosition();
		// Example: paused at 42000 ms, so 42000 is saved. If the player reports 0 because it is
		// not ready yet, the previously loaded playTime is saved unchanged.
		if (!isCompleted && position > 0) {
			playTime = position;
		}
		recordDao.saveRecord(questionid, videoPath, playTime);
		videoView.pause();
	}
}
