/*
 * Reports whether the Wi-Fi network is currently connected, using ConnectivityManager.
 */
package com.zentavex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetUtil {

	/**
	 * 是否已连接wifi网络
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo, when there is no Wi-Fi network, counts as not connected.
		return info != null && info.isConnected();
	}
}
