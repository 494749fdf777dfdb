/*
 * Robolectric tests of the login screen. Each test fills the username and password fields and
 * clicks the login button through login(), then checks the started activity, the latest toast, the
 * static Constants.USER_ISLOGIN flag and the default shared preferences. setUp writes the class
 * name, subject name and login flag before building a fresh activity, because these are static
 * fields and must not depend on what an earlier test left in them.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
	private UserLoginActivity activity;

	@BeforeClass
	public static void startService() {
		// Runs once for the class, before any activity is built or any login request is sent.
		TestSupport.server();
	}

	@Before
	public void setUp() {
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		// Cleared here so the assertTrue on this flag in the success test shows that the login
		// itself set it.
		Constants.USER_ISLOGIN = false;
		// setup() takes the activity through create, start and resume, so its views can be found
		// and clicked at once.
		activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	/**
	 * The click is performed synchronously, but an answer from the service can arrive later, which
	 * is why callers wait on a condition before checking the result.
	 */
	private void login(String name, String password) {
		((EditText) activity.findViewById(R.id.et_login_username)).setText(name);
		((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
	}

	// 用户名密码正确：进入主界面并记住登录
	@Test
	public void rightLoginOpensMainTabAndIsRemembered() {
		login("student1", "123456");
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
		// next line still returns it.
		TestSupport.waitFor("main tab", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("student1", next.getStringExtra("userid"));
		assertTrue(Constants.USER_ISLOGIN);
		// The same three keys are written by WelcomeActivityTest.remember(), which lets a later
		// start skip this screen.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("student1", p.getString("user_login_username", null));
		assertEquals("123456", p.getString("user_login_password", null));
		assertTrue(p.getBoolean("user_login_success", false));
	}

	// 密码错误（"0"）和空输入：提示，停在登录页
	@Test
	public void wrongPasswordAndEmptyFieldStay() {
		// An empty password is rejected without a request, so the toast is checked right away with
		// no wait.
		login("student1", "");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		// A wrong password needs the service's answer, so the test waits for the error toast.
		login("student1", "654321");
		TestSupport.waitFor("message", 10000, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Null means neither attempt started any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("user_login_success", false));
	}
}
