// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String value) {
	}
}
