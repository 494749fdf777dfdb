/*
 * A process-wide singleton holding one Context and one Activity, which MainTabActivity sets and
 * fragments and utilities read. Both are null until set, and each setter replaces the earlier
 * value.
 */
package com.zentavex.manager;

import android.app.Activity;
import android.content.Context;

/**
 * 保存主界面的 Context 和 Activity，供各个 Fragment 使用。MainTabActivity 在 onCreate 中设置。
 */
public class ContextManager {
	private static ContextManager contextManager;
	private Context context;
	private Activity activity;

	private ContextManager() {
	}

	/**
	 * Synchronized so that two threads making the first call concurrently still get the same
	 * single instance.
	 */
	public static synchronized ContextManager getContextManager() {
		if (contextManager == null) {
			contextManager = new ContextManager();
		}
		return contextManager;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
