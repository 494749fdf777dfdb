/*
 * Checks for a newer app version. checkUpdate starts a worker thread that downloads an XML file,
 * reads its version and url elements and compares the version with this package's versionCode. The
 * worker posts one of three message codes to mHandler. A newer version shows a dialog whose
 * download button opens apkUrl; "newest" and failure show a toast only when
 * Constants.isNeedCheckUpdate is true.
 */
package com.zentavex.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.service.HttpService;
import com.zentavex.util.XmlUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * 检查更新：读取服务器上的版本文件
 * <update><version>N</version><url>APK地址</url></update>
 * 与本机的 versionCode 比较，有新版本时提示下载
 */
public class UpdateManager {
	private static final int MSG_NEW_VERSION = 1;
	private static final int MSG_NEWEST = 2;
	private static final int MSG_FAIL = 3;

	private Context mContext;
	/** 新版本 APK 的下载地址 */
	private String apkUrl;

	// 在 UI 线程中创建，检查结果在 UI 线程中处理
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_VERSION:
				showUpdateDialog();
				break;
			case MSG_NEWEST:
				if (Constants.isNeedCheckUpdate) {
					Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_FAIL:
				if (Constants.isNeedCheckUpdate) {
					Toast.makeText(mContext, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新，在工作线程中读取版本文件
	 */
	public void checkUpdate() {
		new Thread(checkVersion).start();
	}

	private Runnable checkVersion = new Runnable() {
		@Override
		public void run() {
			try {
				// The file sits under the same download path head that the app recommendation list
				// uses for its APKs.
				String path = mContext.getResources().getString(R.string.download_apk_path_head) + Constants.XMLNAME;
				byte[] data = new HttpService().getBytes(path, null, 1);
				if (data == null) {
					mHandler.sendEmptyMessage(MSG_FAIL);
					return;
				}
				// -1 remains if the file has no version element, and that case ends in MSG_FAIL.
				int serverVersion = -1;
				String url = null;
				XmlPullParser parser = XmlUtil.getXmlPullParser(new String(data, "UTF-8"));
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						if ("version".equals(parser.getName())) {
							// Non-numeric version text makes parseInt throw NumberFormatException,
							// which the catch below turns into MSG_FAIL.
							serverVersion = Integer.parseInt(parser.nextText().trim());
						} else if ("url".equals(parser.getName())) {
							url = parser.nextText().trim();
						}
					}
					event = parser.next();
				}

				int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// Example with local versionCode 10: server 12 with a url gives a new version;
				// server 10 or 9 gives newest; server 12 without a url also gives newest, because
				// serverVersion >= 0.
				if (serverVersion > versionCode && url != null) {
					apkUrl = url;
					mHandler.sendEmptyMessage(MSG_NEW_VERSION);
				} else if (serverVersion >= 0) {
					mHandler.sendEmptyMessage(MSG_NEWEST);
				} else {
					mHandler.sendEmptyMessage(MSG_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_FAIL);
			}
		}
	};

	/**
	 * 发现新版本，点击下载时用浏览器打开APK地址
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("发现新版本");
		builder.setMessage("有新版本可以下载，是否现在下载？");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
				// NEW_TASK lets startActivity work even when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		// A null listener means the button only closes the dialog.
		builder.setNegativeButton("以后再说", null);
		builder.create().show();
	}
}
