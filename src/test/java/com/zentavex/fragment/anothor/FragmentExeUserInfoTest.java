/*
 * Robolectric tests of the settings page. They check that opening the user tab loads the user's
 * details into SharedPreferences, and that the page shows them. Edits to the name, email and phone
 * must update the server's user record, the preferences and the static FragmentExeUser.userInfo,
 * while invalid input is rejected with a toast and never sent. reset takes the server-side record
 * for student1 and keeps a copy of its fields, which restoreUser writes back, so one test's edits
 * don't reach the next. The last test calls ZentavexManagerByXml.getUserInfo directly on full,
 * empty and truncated XML.
 */
package com.zentavex.fragment.anothor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.entity.UserInfo;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.fragment.FragmentExeUserTest;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.manager.ZentavexManagerByXml;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubservice.QuestionBankServer;

/** 设置页：用户信息的载入、显示和修改 */
@RunWith(RobolectricTestRunner.class)
public class FragmentExeUserInfoTest {
	/**
	 * The server-side record for student1; the tests read its fields to see what the app actually
	 * sent.
	 */
	private QuestionBankServer.User user;
	private String[] saved;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void reset() {
		FragmentExeUserTest.appState();
		user = TestSupport.server().getUser("student1");
		// The copy made here is written back in restoreUser after each test.
		saved = new String[] { user.truename, user.tel, user.email };
	}

	@After
	public void restoreUser() {
		user.truename = saved[0];
		user.tel = saved[1];
		user.email = saved[2];
	}

	/** 打开“我的”→“设置” */
	private View openSetting(MainTabActivity activity) {
		// Row 0 of the user tab is the settings page; the pending transaction is run so that the
		// page's view can be looked up.
		FragmentExeUserTest.clickRow(activity, 0);
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** 填入 value，点修改按钮，等提示 */
	private static String modify(View page, int etId, String value, int btnId, boolean waitForReply) {
		// Clears earlier toasts, so the text returned below belongs to this click.
		ShadowToast.reset();
		((EditText) page.findViewById(etId)).setText(value);
		page.findViewById(btnId).performClick();
		// Format errors are shown at once, while a server reply has to be waited for.
		if (waitForReply) {
			TestSupport.waitFor("reply", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void userInfoLoadedShownAndNameSaved() {
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// These preference values come from the load done when the user tab opens.
		assertEquals("张明", prefs.getString("truename", null));
		assertEquals("13800000001", prefs.getString("telphone", null));
		assertEquals("2099-12-31", prefs.getString("end_time", null));

		View page = openSetting(activity);
		assertEquals("student1", text(page, R.id.tv_userinfo_name));
		assertEquals("张明", text(page, R.id.et_userinfo_truename));
		assertEquals("student1@example.com", text(page, R.id.et_userinfo_email));
		assertEquals("13800000001", text(page, R.id.et_userinfo_phone));

		// One successful save updates all three places: the server, the preferences and
		// FragmentExeUser.userInfo.
		assertEquals("修改成功", modify(page, R.id.et_userinfo_truename, "王强", R.id.btn_modify_truename, true));
		assertEquals("王强", user.truename);
		assertEquals("王强", prefs.getString("truename", null));
		assertEquals("王强", FragmentExeUser.userInfo.getTruename());
	}

	@Test
	public void badEmailOrPhoneIsNeverSent() throws Exception {
		MainTabActivity activity = FragmentExeUserTest.openUserTab();
		View page = openSetting(activity);
		// Each of these emails must be refused before any request is made.
		for (String bad : new String[] { "abc", "a@b", "a b@c.com", "a@b.c" }) {
			assertEquals(bad, "邮箱格式不正确", modify(page, R.id.et_userinfo_email, bad, R.id.btn_modify_email, false));
		}
		// Refused phone numbers: second digit 2, only ten digits, a leading 2, and a letter.
		for (String bad : new String[] { "12800000000", "1380000000", "23800000000", "1380000000a" }) {
			assertEquals(bad, "手机号码格式不正确", modify(page, R.id.et_userinfo_phone, bad, R.id.btn_modify_phone, false));
		}
		// 之后修改姓名：被拒的邮箱和手机号不会随之发出
		assertEquals("修改成功", modify(page, R.id.et_userinfo_truename, "王强", R.id.btn_modify_truename, true));
		// The server still has the old email and phone, so the refused values were not sent along
		// with the later name change.
		assertEquals("student1@example.com", user.email);
		assertEquals("13800000001", user.tel);

		assertEquals("修改成功", modify(page, R.id.et_userinfo_email, "wang.q@mail.example.cn", R.id.btn_modify_email, true));
		assertEquals("wang.q@mail.example.cn", user.email);
		try (AutoCloseable off = TestSupport.unreachable("video1.service.example")) {
			// With the host unreachable, the change shows the network error and the server keeps
			// the old number.
			assertEquals("网络异常", modify(page, R.id.et_userinfo_phone, "15912345678", R.id.btn_modify_phone, true));
		}
		assertEquals("13800000001", user.tel);
		assertEquals("修改成功", modify(page, R.id.et_userinfo_phone, "15912345678", R.id.btn_modify_phone, true));
		assertEquals("15912345678", user.tel);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("15912345678", prefs.getString("telphone", null));
	}

	@Test
	public void getUserInfoReadsFieldsIntoPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		// getUserInfo reads the first record into a UserInfo and writes fields into the given
		// editor, which the caller commits.
		UserInfo info = ZentavexManagerByXml.getUserInfo("<records><record><truename>张明</truename><tel>13800000001</tel>"
				+ "<email>s@example.com</email><intime>2013-09-01</intime><validate>2099-12-31</validate></record></records>",
				editor);
		editor.commit();
		assertEquals("张明", info.getTruename());
		assertEquals("13800000001", info.getTel());
		assertEquals("s@example.com", info.getEmail());
		assertEquals("2013-09-01", info.getRegist_time());
		assertEquals("2099-12-31", info.getValidate_time());
		assertEquals("13800000001", prefs.getString("telphone", null));
		assertEquals("2013-09-01", prefs.getString("start_time", null));
		assertEquals("2099-12-31", prefs.getString("end_time", null));
		assertEquals("s@example.com", prefs.getString("email", null));

		// 服务无此用户（空结果）或应答残缺：空的 UserInfo，不抛异常
		prefs.edit().clear().commit();
		SharedPreferences.Editor e2 = prefs.edit();
		// The empty result "anyType{}" gives a UserInfo with null fields and does not throw.
		assertNull(ZentavexManagerByXml.getUserInfo("anyType{}", e2).getTruename());
		// In the truncated XML the name is read, and tel, cut off, stays null.
		UserInfo part = ZentavexManagerByXml.getUserInfo("<records><record><truename>李华</truename><tel>", e2);
		assertEquals("李华", part.getTruename());
		assertNull(part.getTel());
		e2.commit();
		// After the failed parse, nothing has been written for telphone.
		assertTrue(prefs.getString("telphone", null) == null);
	}
}
