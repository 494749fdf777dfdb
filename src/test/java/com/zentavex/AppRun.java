/*
 * A manual launch check run under Robolectric. It starts the stub service and sets up the launcher
 * activity, then waits up to 20 seconds for that activity to start another screen. It builds that
 * screen from the same intent and prints the text of every visible TextView on it, depth first.
 */
package com.zentavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentavex.iaskuseniormath.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动：开启替身服务，启动清单中的启动页 WelcomeActivity，打印到达的界面。
 * 运行：mvn -q test -Dtest=AppRun（不在默认测试中，类名不以 Test 结尾）
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitFor("the next screen", 20000, () -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// The class comes from the intent's component name, so whichever screen the launcher
		// picked is the one built.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, next).setup().get();
		TestSupport.idle();
		StringBuilder sb = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), sb);
		System.out.println("WelcomeActivity -> " + cls.getSimpleName() + ":" + sb);
	}

	private static void collectTexts(View view, StringBuilder sb) {
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Falls back to the hint when the text is empty, and to empty brackets when there is
			// no hint either.
			sb.append(" [").append(text.length() > 0 ? text : hint == null ? "" : hint).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), sb);
			}
		}
	}
}
