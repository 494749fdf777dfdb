/*
 * Tests the menu rows of the user tab in the main activity against the stub service. Each test
 * resets the static configuration the launcher screen would normally fill in and opens the tab as
 * a test student. It waits for the user info to load, then clicks a row by list position and
 * checks the resulting chooser, dialog, toast or fragment. appState, openUserTab and clickRow are
 * public static so other test classes reuse them.
 */
package com.zentavex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionShowDao;
import com.zentavex.fragment.anothor.FragmentExeUserAbout;
import com.zentavex.fragment.anothor.FragmentExeUserApprecommend;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** “我的”页的菜单行：分享、清除缓存、意见反馈、检查更新、应用推荐与关于 */
@RunWith(RobolectricTestRunner.class)
public class FragmentExeUserTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() {
		appState();
		// Every test starts with the service reporting version 1, which the update check treats as
		// current.
		TestSupport.server().setVersion(1);
	}

	/** WelcomeActivity 启动时设的配置，以及“我的”页用到的静态量 */
	public static void appState() {
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		Constants.BTN_TEXT_SIZE = 16;
		Constants.XMLNAME = "version.xml";
		Constants.USER_IS_VIP = false;
		WelcomeActivity.screenWidth = 480;
		WelcomeActivity.banners = new ArrayList<>();
		// Points question page URLs at the stub service.
		WelcomeActivity.QUE_PATH = TestSupport.server().getQuePath();
		// Cleared so openUserTab has a fresh load to wait for.
		FragmentExeUser.userInfo = null;
	}

	/** 以 student1 进入主界面，切到“我的”，等用户信息载入 */
	public static MainTabActivity openUserTab() {
		Intent intent = new Intent().putExtra("userid", "student1");
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		// Switching tabs queues the fragment work; idle runs it before polling for the user info.
		activity.findViewById(R.id.btn_tab_user).performClick();
		TestSupport.idle();
		TestSupport.waitFor("user info", 10000, () -> FragmentExeUser.userInfo != null);
		return activity;
	}

	/** 点“我的”列表的第 row 行 */
	public static void clickRow(MainTabActivity activity, int row) {
		ListView lv = (ListView) activity.findViewById(R.id.lv_examuser);
		lv.performItemClick(null, row, row);
		TestSupport.idle();
	}

	static Fragment top(MainTabActivity activity) {
		// Pending transactions run first; otherwise the lookup could still return the previous
		// fragment.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void shareSendsTextWithShortLink() throws Exception {
		MainTabActivity activity = openUserTab();
		// Row 4 is share, 5 clear cache, 6 feedback, 7 update check, 8 app recommend and 9 about,
		// matching the order in the class comment.
		clickRow(activity, 4);
		TestSupport.waitFor("share chooser", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("问酷移动学习助手"));
		// 最后一行是短链接，它指回下载地址
		String link = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(link, link.startsWith("http://www.studyapp.example/s/"));
		// Redirects are turned off so the short link's own Location header can be read;
		// getHeaderField sends the request.
		HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals("http://www.studyapp.example/download/app.apk", conn.getHeaderField("Location"));
	}

	@Test
	public void clearCacheAfterConfirming() throws Exception {
		MainTabActivity activity = openUserTab();
		// Files at two depths, a WebView database and a saved progress record are planted, so the
		// test proves each kind is removed.
		File sub = new File(activity.getCacheDir(), "webviewCache");
		sub.mkdirs();
		File f1 = new File(activity.getCacheDir(), "a.tmp");
		File f2 = new File(sub, "b.tmp");
		assertTrue(f1.createNewFile() && f2.createNewFile());
		SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("WebView.db"), null).close();
		QuestionShowDao dao = new QuestionShowDao(activity);
		dao.saveProgressBarSchedule("1101", 50);

		clickRow(activity, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否清理该应用的所有缓存?", shadowOf(dialog).getMessage().toString());
		// The positive button confirms, and idle runs the clearing work before the checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(f1.exists());
		assertFalse(f2.exists());
		assertFalse(activity.getDatabasePath("WebView.db").exists());
		assertTrue(dao.queryAll().isEmpty());
		assertEquals("清理完毕", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackOpensSendChooser() {
		MainTabActivity activity = openUserTab();
		clickRow(activity, 6);
		// No wait is needed, because the chooser has already been started by the time clickRow has
		// idled.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void checkUpdateNewerThenSame() {
		MainTabActivity activity = openUserTab();
		// 服务上的版本较新：提示框，下载按钮打开APK地址
		TestSupport.server().setVersion(2);
		try {
			// Reset so the wait cannot be satisfied by an older dialog.
			ShadowAlertDialog.reset();
			clickRow(activity, 7);
			TestSupport.waitFor("update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			TestSupport.server().setVersion(1);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.studyapp.example/download/app.apk", view.getDataString());
		// 版本相同
		ShadowToast.reset();
		// Toasts were reset first, so the wait sees only the toast from this second check.
		clickRow(activity, 7);
		TestSupport.waitFor("newest toast", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appRecommendAndAboutOpenAndGoBack() {
		MainTabActivity activity = openUserTab();
		clickRow(activity, 8);
		Fragment rec = top(activity);
		assertTrue(rec instanceof FragmentExeUserApprecommend);
		ListView apps = (ListView) rec.getView().findViewById(R.id.lv_apprecommend);
		// The recommend list holds six apps. Clicking the item at index 1 starts an intent whose
		// data is that app's download link.
		assertEquals(6, apps.getAdapter().getCount());
		apps.performItemClick(null, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://www.studyapp.example/download/com.zentavex.iaskuseniorhistory.apk", open.getDataString());
		// Both back buttons must return to the user fragment itself, checked after pending
		// transactions run.
		rec.getView().findViewById(R.id.btn_apprecommend_back).performClick();
		assertTrue(top(activity) instanceof FragmentExeUser);

		clickRow(activity, 9);
		Fragment about = top(activity);
		assertTrue(about instanceof FragmentExeUserAbout);
		assertEquals("版本：1.0", ((TextView) about.getView().findViewById(R.id.tv_about_version)).getText().toString());
		about.getView().findViewById(R.id.btn_about_back).performClick();
		assertTrue(top(activity) instanceof FragmentExeUser);
	}
}
