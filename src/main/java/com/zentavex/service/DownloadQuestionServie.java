/*
 * Service that, on each start, posts one notification with a custom progress-bar layout set to 0
 * of 100; tapping it opens DownloadActivity. The notification is built once in onCreate and reused
 * for each start. Binding is not offered, because onBind returns null.
 */
package com.zentavex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.DownloadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载问题的服务
 * 
 */
public class DownloadQuestionServie extends Service {
	private List downloadList;
	private NotificationManager mNM;
	/**
	 * A fixed id makes repeated notify calls replace the same notification rather than add new
	 * ones.
	 */
	private int notification_id = 10000;// 通知的id
	private Notification mNotification;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		downloadList = new ArrayList();
		mNM = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 创建带进度条的通知
		@SuppressWarnings("deprecation")
		Notification n = new Notification(R.drawable.ic_launcher, "下载",System.currentTimeMillis());
		n.contentView = new RemoteViews(getPackageName(),
				R.layout.common_notification);
		// A determinate bar with maximum 100 and current value 0.
		n.contentView.setProgressBar(R.id.notification_progressBar, 100, 0,
				false);
		mNotification = n;
		Intent notificationIntent = new Intent(this,
				DownloadActivity.class);// 点击该通知后要跳转的Activity
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		mNotification.contentIntent = contentIntent;
		super.onCreate();

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start resets the bar to 0 before the notification is posted again.
		mNotification.contentView.setProgressBar(
				R.id.notification_progressBar, 100, 0, false);
		showNotification();
		// Returns whatever start mode the base Service gives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 显示通知状态栏
	 */
	public void showNotification() {
		mNM.notify(notification_id, mNotification);
	}
}
