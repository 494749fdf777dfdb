/*
 * Robolectric tests for MainTabActivity: each tab button shows its own fragment whose list is
 * filled from the local service, and the last row of the user tab logs out to the login page.
 * setUp resets the shared Constants and clears each fragment's static cache by reflection before
 * building a fresh activity, so every tab loads over the service instead of reusing data kept by
 * another test.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeExcellent;
import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.fragment.FragmentExeUser;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	/**
	 * Built anew in setUp with a userid extra, which the activity keeps in its static username.
	 */
	private MainTabActivity activity;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void setUp() {
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		Constants.Excellent_Qbank = null;
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		// 各标签的静态缓存清空，确保从服务载入
		ReflectionHelpers.setStaticField(FragmentExeHome.class, "qhvs", null);
		ReflectionHelpers.setStaticField(FragmentExeQue.class, "Qbank_String", null);
		ReflectionHelpers.setStaticField(FragmentExeQue.class, "KnowPoint_String", null);
		ReflectionHelpers.setStaticField(FragmentExePaper.class, "provinces", null);
		ReflectionHelpers.setStaticField(FragmentExeExcellent.class, "Knowpoint_String", null);
		FragmentExeUser.userInfo = null;
		activity = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup().get();
	}

	/**
	 * Fragment now shown in the tab container; it changes after each tab click, so callers look it
	 * up again rather than keeping a reference.
	 */
	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** 点击标签，等到该标签的列表从服务载入 count 行 */
	private void openTab(int button, Class<?> fragment, final int list, final int count) {
		activity.findViewById(button).performClick();
		// Rechecked on every poll: the fragment may not be swapped in or have a view yet, and
		// waiting for the exact row count keeps a partly filled or old adapter from passing. The
		// wait is 15 seconds because some tabs make several requests.
		TestSupport.waitFor(fragment.getSimpleName(), 15000, () -> fragment.isInstance(current())
				&& current().getView() != null
				&& ((AbsListView) current().getView().findViewById(list)).getAdapter() != null
				&& ((AbsListView) current().getView().findViewById(list)).getAdapter().getCount() == count);
	}

	// 五个标签各自显示其页面，数据来自服务
	@Test
	public void tabsShowTheirFragments() {
		// Set from the userid extra when the activity is set up.
		assertEquals("student1", MainTabActivity.username);
		openTab(R.id.btn_tab_que, FragmentExeQue.class, R.id.lv_exeque_category, 2);
		openTab(R.id.btn_tab_paper, FragmentExePaper.class, R.id.lv_exepaper_province, 3);
		openTab(R.id.btn_tab_excellent, FragmentExeExcellent.class, R.id.lv_exam_excellect, 1);
		// The user tab lists 11 rows; the user's details come from a separate request, hence the
		// second wait.
		openTab(R.id.btn_tab_user, FragmentExeUser.class, R.id.lv_examuser, 11);
		TestSupport.waitFor("user info", 10000, () -> FragmentExeUser.userInfo != null);
		assertEquals("张明", FragmentExeUser.userInfo.getTruename());
		openTab(R.id.btn_tab_home, FragmentExeHome.class, R.id.gv_home_video, 6);
	}

	// 我的 最后一行：退出账号，回到登录页
	@Test
	public void logoutReturnsToLogin() {
		// Stored as true first; logout must then write false, because reading with a default of
		// true would still give true if the key had just been removed.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("user_login_success", true).commit();
		openTab(R.id.btn_tab_user, FragmentExeUser.class, R.id.lv_examuser, 11);
		ListView lv = (ListView) current().getView().findViewById(R.id.lv_examuser);
		// Position 10 is the last of the 11 rows, the one that opens the logout dialog.
		lv.performItemClick(null, 10, 10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出账号", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		// Lets the work posted by the dialog click run before the started activity is checked.
		TestSupport.idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		// Logging out starts the login page and finishes the main activity.
		assertTrue(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("user_login_success", true));
	}
}
