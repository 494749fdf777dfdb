// Stand-in for the Umeng share SDK's com.umeng.socialize.controller.UMSocialService: openShare hands the
// share text to the system's ACTION_SEND chooser.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareImage;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	/** forceLogin is kept for the callers' form; nothing logs in here. */
	public void openShare(Context context, boolean forceLogin) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, shareContent);
		Intent chooser = Intent.createChooser(send, "分享到");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
