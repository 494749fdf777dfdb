// Stand-in for the Umeng share SDK's WeChat handler (com.umeng.socialize.weixin.controller.UMWXHandler):
// keeps the titles; the system chooser stands in for WeChat.
package com.umeng.socialize.weixin.controller;

public class UMWXHandler {
	private String wxTitle;
	private String circleTitle;

	public UMWXHandler setWXTitle(String title) {
		wxTitle = title;
		return this;
	}

	public UMWXHandler setCircleTitle(String title) {
		circleTitle = title;
		return this;
	}
}
