package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zentavex.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Test
	public void startWithoutLoginReachesLoginScreen() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		final WelcomeActivity activity = controller.get();
		ImageView btm = (ImageView) activity.findViewById(R.id.iv_welcome_btm);
		assertTrue(btm.getDrawable() instanceof BitmapDrawable);

		TestSupport.waitFor("login screen", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.isFinishing());
		assertEquals("http://video1.service.example:881/que/", WelcomeActivity.QUE_PATH);
		assertEquals(2, WelcomeActivity.banners.size());
		assertNotNull(WelcomeActivity.banners.get(0).get("bitmap"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
