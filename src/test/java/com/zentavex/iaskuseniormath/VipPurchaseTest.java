/*
 * Robolectric tests of buying VIP membership. They cover the full path from a locked course video
 * through the price cards and the pay page to the payment callback, the parsing of price records
 * into cards, a callback the service refuses, and a callback that cannot be submitted and is
 * resent when WelcomeActivity next starts. setUp resets the static fields that the activities and
 * fragments read: constants, WelcomeActivity fields, cached user info and cached prices. resetUser
 * restores the user's validity after each test, so expected dates always count from the same
 * start.
 */
package com.zentavex.iaskuseniormath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.TestSupport;
import com.zentavex.constant.Constants;
import com.zentavex.entity.AppPrice;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.fragment.anothor.FragmentExeUserVipbuy;
import com.zentavex.manager.ZentavexManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubservice.QuestionBankServer;

@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {
	/**
	 * Handed to shouldOverrideUrlLoading to stand for the payment page's return address.
	 */
	private static final String CALLBACK = "http://video1.studyapp.example/call_back_url.aspx?out_trade_no=1";
	/**
	 * Kept so tests can read, and afterwards restore, the user records held by the service.
	 */
	private QuestionBankServer server;

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	@Before
	public void setUp() {
		server = TestSupport.server();
		Constants.CLASSNAME = "高中";
		Constants.SUBJECTNAME = "数学";
		Constants.BANK_TEXT = "同步";
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		Constants.PAY_OFF = false;
		AppOnlinePayActivity.isAddValidate = true;
		WelcomeActivity.QUE_PATH = "http://video1.service.example:881/que/";
		WelcomeActivity.banners = new ArrayList<>();
		WelcomeActivity.screenWidth = 480;
		FragmentExeUser.userInfo = null;
		// Cleared through reflection so the buy fragment cannot reuse a price list from an earlier
		// test.
		ReflectionHelpers.setStaticField(FragmentExeUserVipbuy.class, "prices", null);
	}

	@After
	public void resetUser() {
		// Every expected date counts from this value: six months later is 2100-06-30 and three
		// months later is 2100-03-31.
		server.getUser("student1").validate = "2099-12-31";
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the pay page directly from price, months and order id extras. The username is set
	 * first because it becomes the first part of the saved order info, as in
	 * "student1&高中&数学&3&30&...".
	 */
	private AppOnlinePayActivity payPage(String price, int months) {
		MainTabActivity.username = "student1";
		return Robolectric.buildActivity(AppOnlinePayActivity.class, new Intent().putExtra("app_price", price)
				.putExtra("app_months", months).putExtra("app_orderid", "20990101000000student1")).setup().get();
	}

	// 非VIP点名师视频 → 付费提示 → 购买页三张卡 → 支付页 → （测试模拟）支付回调 → 有效期保存，成为VIP
	@Test
	public void buyVipFromCourseVideo() {
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("userid", "student1")).setup();
		// The main tab is paused while the course screen is in front and resumed only after that
		// screen finishes, the same order a real return would give.
		main.pause();
		final QuestionExcellentActivity courses = Robolectric.buildActivity(QuestionExcellentActivity.class,
				new Intent().putExtra("question_bank", "zt").putExtra("question_kpoint", "8101")
						.putExtra("question_title", "函数的图像")).setup().get();
		final GridView grid = (GridView) courses.findViewById(R.id.gv_excellent_videos);
		TestSupport.waitFor("courses", 10000, () -> grid.getAdapter() != null);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.excellent_data_img).performClick();
		// A non-VIP click starts no video activity and shows the pay prompt dialog instead.
		assertNull(shadowOf(courses).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() runs pending main-looper work, so the dialog's effect, finishing the course
		// screen, is visible before the assert.
		TestSupport.idle();
		assertTrue(courses.isFinishing());
		main.resume();

		final MainTabActivity tab = main.get();
		// The condition holds only once the resumed tab shows the VIP buy fragment and its card
		// list has an adapter.
		TestSupport.waitFor("vip cards", 10000, () -> {
			Fragment f = tab.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
			return f instanceof FragmentExeUserVipbuy && ((ListView) f.getView().findViewById(R.id.lv_examuser_vipbuy))
					.getAdapter() != null;
		});
		ListView cards = (ListView) tab.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView()
				.findViewById(R.id.lv_examuser_vipbuy);
		// Three cards are shown, and the second (index 1) is the half-year card that is bought
		// here.
		assertEquals(3, cards.getAdapter().getCount());
		View card = cards.getAdapter().getView(1, null, cards);
		assertEquals("半年", ((TextView) card.findViewById(R.id.tv_online_pay_name)).getText().toString());
		card.findViewById(R.id.btn_online_pay_buy).performClick();
		Intent pay = shadowOf(tab).getNextStartedActivity();
		assertEquals(AppOnlinePayActivity.class.getName(), pay.getComponent().getClassName());

		// Built from the captured intent, so the pay page gets exactly the extras the card click
		// set.
		AppOnlinePayActivity page = Robolectric.buildActivity(AppOnlinePayActivity.class, pay).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv_onlinepay);
		// The loaded address carries the chosen card's price in its query, 50 for this card.
		assertEquals("http://video1.studyapp.example/allipay.aspx?je=50", shadowOf(wv).getLastLoadedUrl());
		// 返回键无效；退出按钮先询问
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		// The shadow WebView loads nothing by itself, so the page-finished callback is fired by
		// hand before the exit button is tried.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		page.findViewById(R.id.btn_onlinepay_exit).performClick();
		// The exit button does not finish the page; it opens a confirm dialog titled "提示".
		assertFalse(page.isFinishing());
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, CALLBACK);
		// The page finishes only after the callback's order has been accepted and the validity
		// saved.
		TestSupport.waitFor("validity saved", 10000, page::isFinishing);
		// The six months bought are added to 2099-12-31, giving 2100-06-30 in the service record,
		// in preferences and as the VIP flag.
		assertEquals("2100-06-30", server.getUser("student1").validate);
		assertEquals("2100-06-30", prefs().getString("end_time", null));
		assertTrue(Constants.USER_IS_VIP);
	}

	// 卡片：服务的 月数,价格 交替成对，按序命名 季卡/半年/年卡；空结果提示失败
	@Test
	public void appPricePairsAndCardNames() {
		// One record holds three pairs: describeN is the month count and priceN the price of card
		// N.
		List<AppPrice> list = ZentavexManager.getAppPrice("<records><record><field name=\"describe1\">3</field>"
				+ "<field name=\"price1\">30</field><field name=\"describe2\">6</field><field name=\"price2\">50</field>"
				+ "<field name=\"describe3\">12</field><field name=\"price3\">88</field></record></records>",
				RuntimeEnvironment.getApplication());
		assertEquals(3, list.size());
		// Card names depend only on position (first, second, third), not on any field in the
		// record.
		String[] names = { "季卡", "半年", "年卡" };
		String[][] pairs = { { "3", "30" }, { "6", "50" }, { "12", "88" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], list.get(i).getCardName());
			assertEquals(pairs[i][0], list.get(i).getUseTime());
			assertEquals(pairs[i][1], list.get(i).getPrice());
			assertTrue(list.get(i).getBuyImg() != null);
		}
		// A record with no fields gives an empty list and also shows a failure toast, which is
		// checked next.
		assertTrue(ZentavexManager.getAppPrice("<records><record></record></records>",
				RuntimeEnvironment.getApplication()).isEmpty());
		assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
	}

	// 服务回复"0"：不加有效期，不成为VIP，留在支付页
	@Test
	public void refusedOrderAddsNoValidity() {
		// For this order, priced 1 for three months, the service answers with a refusal, which the
		// test waits for as a toast.
		AppOnlinePayActivity page = payPage("1", 3);
		WebView wv = (WebView) page.findViewById(R.id.wv_onlinepay);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, CALLBACK);
		TestSupport.waitFor("refusal", 10000,
				() -> "没有成功添加有效期，请检测是否支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal the page stays open, no end time is stored and the service's validity is
		// still the value reset after each test.
		assertFalse(page.isFinishing());
		assertFalse(Constants.USER_IS_VIP);
		assertNull(prefs().getString("end_time", null));
		assertEquals("2099-12-31", server.getUser("student1").validate);
	}

	// 提交时服务不可达：订单保存；下次启动 WelcomeActivity 重新提交并清除
	@Test
	public void unreachableSubmitIsResentAtNextStart() throws Exception {
		// 提交地址不可达
		try (AutoCloseable off = TestSupport.unreachable("video1.service.example")) {
			// Only inside this try block is the host unreachable, so the callback's submission
			// fails here and the later resend can succeed.
			AppOnlinePayActivity page = payPage("30", 3);
			WebView wv = (WebView) page.findViewById(R.id.wv_onlinepay);
			shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, CALLBACK);
			TestSupport.waitFor("failure", 10000, () -> ShadowToast.getTextOfLatestToast().startsWith("检测到网络异常"));
		}
		assertTrue(prefs().getBoolean("user_pay_failed", false));
		// The saved order joins username, class name, subject name, months, price and order id
		// with "&", in that order.
		assertEquals("student1&高中&数学&3&30&20990101000000student1", prefs().getString("user_pay_info", null));
		assertFalse(Constants.USER_IS_VIP);

		// Starting WelcomeActivity triggers the resend; the condition is that the failure flag has
		// been removed from preferences.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		TestSupport.waitFor("resent", 10000, () -> !prefs().contains("user_pay_failed"));
		assertFalse(prefs().contains("user_pay_info"));
		// Three months added to 2099-12-31 gives 2100-03-31.
		assertEquals("2100-03-31", server.getUser("student1").validate);
		assertEquals("2100-03-31", prefs().getString("end_time", null));
		assertTrue(Constants.USER_IS_VIP);
	}
}
