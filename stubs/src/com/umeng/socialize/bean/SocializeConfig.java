// Stand-in for the Umeng share SDK's com.umeng.socialize.bean.SocializeConfig: keeps the platform
// settings; the system chooser decides the real targets.
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class SocializeConfig {
	private ArrayList<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();

	public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		return new UMWXHandler();
	}

	public void setPlatformOrder(SHARE_MEDIA... medias) {
		platforms.clear();
		platforms.addAll(Arrays.asList(medias));
	}

	public void removePlatform(SHARE_MEDIA... medias) {
		platforms.removeAll(Arrays.asList(medias));
	}
}
