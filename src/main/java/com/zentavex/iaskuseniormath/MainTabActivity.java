/*
 * Main screen with five bottom tab buttons. Tapping a different tab replaces the fragment in
 * realtabcontent with a new one and recolours the buttons. onCreate registers this activity in
 * ContextManager, stores the "userid" intent extra in a static field and opens tab 0. buyRenew
 * switches to the user tab and forwards to FragmentExeUser.buyRenew, but it only runs while
 * isResumedTab is true. onPostResume sets that flag and onPause clears it; a call made between the
 * two is recorded in isPendingBuyRenew and replayed on the next onPostResume.
 */
package com.zentavex.iaskuseniormath;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zentavex.fragment.FragmentExeExcellent;
import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.manager.ContextManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面 底部五个标签：首页 练习 试卷 名师 我的
 */
public class MainTabActivity extends FragmentActivity {
	/** 当前登录的用户名 */
	public static String username;

	/**
	 * Index 4 is the fifth button, btn_tab_user, and the case in newTabFragment that builds
	 * FragmentExeUser.
	 */
	private static final int TAB_USER = 4;
	/**
	 * One tag is shared by whichever tab fragment is current, so buyRenew can find it with
	 * findFragmentByTag.
	 */
	private static final String TAB_TAG = "main_tab";

	private Button[] tabButtons;
	/** 当前标签 */
	private int currentTab = -1;
	/** 界面在前台，可以提交Fragment事务 */
	private boolean isResumedTab;
	/** 界面不在前台时收到的续费请求，回到前台后执行 */
	private boolean isPendingBuyRenew;

	private void setupView() {
		tabButtons = new Button[] { (Button) findViewById(R.id.btn_tab_home),
				(Button) findViewById(R.id.btn_tab_que),
				(Button) findViewById(R.id.btn_tab_paper),
				(Button) findViewById(R.id.btn_tab_excellent),
				(Button) findViewById(R.id.btn_tab_user) };
	}

	private void addListener() {
		for (int i = 0; i < tabButtons.length; i++) {
			final int index = i;
			tabButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already shown does nothing, so its fragment is not
					// rebuilt.
					if (index != currentTab) {
						showTab(index);
					}
				}
			});
		}
	}

	private Fragment newTabFragment(int index) {
		// Index 0, and any index not listed here, gives the home fragment.
		switch (index) {
		case 1:
			return new FragmentExeQue();
		case 2:
			return new FragmentExePaper();
		case 3:
			return new FragmentExeExcellent();
		case TAB_USER:
			return new FragmentExeUser();
		default:
			return new FragmentExeHome();
		}
	}

	// replace 同时移走子页面用 add 加在 realtabcontent 中的 Fragment
	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A new fragment is built on every switch, so the previous tab's fragment and its state
		// are dropped.
		ft.replace(R.id.realtabcontent, newTabFragment(index), TAB_TAG);
		ft.commit();
		// commit() is asynchronous, so currentTab already names the new tab before its fragment is
		// attached.
		currentTab = index;
		for (int i = 0; i < tabButtons.length; i++) {
			if (i == index) {
				tabButtons[i].setBackgroundColor(0xFF3F8FD2);
				tabButtons[i].setTextColor(Color.WHITE);
			} else {
				tabButtons[i].setBackgroundColor(0xFFF2F2F2);
				tabButtons[i].setTextColor(0xFF555555);
			}
		}
	}

	/**
	 * 购买VIP：切换到“我的”并打开续费页面
	 */
	public void buyRenew() {
		if (!isResumedTab) {
			// 保存状态之后不能提交事务，等回到前台再打开
			isPendingBuyRenew = true;
			return;
		}
		isPendingBuyRenew = false;
		if (currentTab != TAB_USER) {
			showTab(TAB_USER);
		}
		FragmentManager fm = getSupportFragmentManager();
		// This runs the commit from showTab immediately, so the lookup by tag returns the user
		// fragment and not the previous tab's fragment.
		fm.executePendingTransactions();
		FragmentExeUser fragment = (FragmentExeUser) fm.findFragmentByTag(TAB_TAG);
		fragment.buyRenew();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		ContextManager.getContextManager().setContext(this);
		ContextManager.getContextManager().setActivity(this);
		// The extra is null if the starting intent did not carry "userid".
		username = getIntent().getStringExtra("userid");

		setupView();
		addListener();
		showTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The flag is set here rather than in onResume, and a pending request is replayed only
		// from this point on.
		isResumedTab = true;
		if (isPendingBuyRenew) {
			buyRenew();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After this, buyRenew stores the request instead of committing a transaction.
		isResumedTab = false;
		MobclickAgent.onPause(this);
	}
}
