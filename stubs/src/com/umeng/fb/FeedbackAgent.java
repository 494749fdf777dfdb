// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): the feedback goes out through the
// system's send/mail chooser instead of the vendor's feedback screen.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
		send.putExtra(Intent.EXTRA_TEXT, "请在这里写下您的意见和建议：\n");
		Intent chooser = Intent.createChooser(send, "意见反馈");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
