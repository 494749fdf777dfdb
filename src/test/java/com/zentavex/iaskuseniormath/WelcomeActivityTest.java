/*
 * Robolectric tests of the start screen. Without a remembered login it loads the question address
 * and banners and then opens the login screen; with remembered credentials it logs in and opens
 * the main tab. With no network, or when a request fails, it shows the "没有可用的网络" dialog.
 * remember() writes the three preference keys the login screen saves, and dialogTitle() reads the
 * title of the latest alert dialog. Failures are produced with the TestSupport.unreachable
 * variants inside try-with-resources blocks.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		// The bottom image is already a BitmapDrawable right after setup, before any request
		// finishes.
		assertTrue(btm.getDrawable() instanceof BitmapDrawable);

		// Accepts either a started activity or the activity finishing as the sign that the start
		// sequence has ended.
		TestSupport.waitFor("login screen", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null
				|| activity.isFinishing());
		assertEquals("http://video1.service.example:881/que/", WelcomeActivity.QUE_PATH);
		// Two banners are loaded, each with a "bitmap" entry, before the login screen is opened.
		assertEquals(2, WelcomeActivity.banners.size());
		assertNotNull(WelcomeActivity.banners.get(0).get("bitmap"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	// 记住登录：AppUserLog1 之后直接进入主界面
	private static void remember() {
		// commit() writes synchronously, so the keys are in place before the activity built next
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_username", "student1").putString("user_login_password", "123456")
				.putBoolean("user_login_success", true).commit();
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void rememberedLoginOpensMainTab() {
		remember();
		// Reset so the later assertTrue shows that the remembered login set the flag again.
		Constants.USER_ISLOGIN = false;
		final WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitFor("main tab", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("student1", next.getStringExtra("userid"));
		assertTrue(Constants.USER_ISLOGIN);
		assertTrue(activity.isFinishing());
	}

	// 没有网络：提示框，确定打开网络设置
	@Test
	public void noNetworkShowsDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the dialog appears during setup itself, so it is read without
		// waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The positive button opens the wireless settings while the welcome screen itself stays
		// open.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
	}

	// 取题目地址失败：提示开启网络而不反复重试；回到前台时重新开始，已在进行时不另起一条
	@Test
	public void failedStartAsksForNetworkThenResumesOnce() throws Exception {
		ActivityController<WelcomeActivity> controller;
		// With no host argument, requests fail for the whole try block; the dialog is awaited
		// before access is restored.
		try (AutoCloseable off = TestSupport.unreachable()) {
			controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
			TestSupport.waitFor("dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		assertEquals("没有可用的网络", dialogTitle());
		// Two pause/resume rounds after the network is back, to check that an in-progress start is
		// not doubled.
		controller.pause().resume().pause().resume();
		final WelcomeActivity activity = controller.get();
		// getNextStartedActivity consumes the first start, so the null check below shows that no
		// second start followed.
		TestSupport.waitFor("login screen", 10000, () -> shadowOf(activity).getNextStartedActivity() != null);
		Thread.sleep(1000);
		TestSupport.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// 记住登录，取启动图或登录的请求失败（之前的请求成功）：同样提示开启网络
	@Test
	public void failedBannerOrLoginAsksForNetwork() throws Exception {
		remember();
		// Round 1 makes the host fail after one call and round 2 after two, so a later request
		// fails while the earlier ones succeed.
		for (int calls = 1; calls <= 2; calls++) {
			// The first round's dialog is still the latest, so each round waits for a different
			// dialog object.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			try (AutoCloseable off = TestSupport.unreachableAfter(calls, "video1.service.example")) {
				Robolectric.buildActivity(WelcomeActivity.class).setup();
				TestSupport.waitFor("dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
			}
			assertEquals("没有可用的网络", dialogTitle());
		}
	}
}
