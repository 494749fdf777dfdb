/*
 * Shows the welcome screen, then runs a chain of SOAP calls on background threads before opening
 * either the login screen or the main tab screen. Each worker thread reports to mHandler with a
 * message code, and the handler, on the UI thread, starts the next step. onResume fetches the
 * question path (code 12), which starts the banner fetch (code 2), which then starts either the
 * saved-credential login (code 3) or a three-second delay (code 1). A failure posts code 0, which
 * clears isStarting and shows the no-network dialog, so the next onResume runs the chain again; a
 * pending payment record is resubmitted separately at startup.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.manager.ZentavexManagerByXml;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * 欢迎页广告首页
 */
public class WelcomeActivity extends Activity {
	private static final String mPageName = "WelcomeActivity";
	private static final String BTM_IMG_NAME = "images/welcome_btm.png";// 底部图片名称
	
	/** 屏幕宽度 */
	public static int screenWidth;
	/** 屏幕高度 */
	public static int screenHeight;
	/** Preferences */
	private SharedPreferences preferences;
	/** PRIVATE FILE 保存用户名、密码和登陆状态 */
	private String username;
	private String password;
	/** 登陆状态 是否已登陆 */
	private boolean userIsLogin;
	/** 底部图片 控件 */
	private ImageView ivBtm;
	/** PRIVATE FILE 编辑 用户信息 */
	public static SharedPreferences.Editor myEditor;
	/** 保存本地缓存的题目地址 */
	public static String QUE_PATH;
	/** APK启动图的图片地址列表 */
	public static ArrayList<Map<String, Object>> banners;
	/** 启动流程（题目地址、启动图、登录）是否正在进行 */
	private boolean isStarting;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may start
	 * activities and show dialogs. Codes 4, 5, 6 and 101 start the matching runnable on a new
	 * thread; codes 2, 3, 12 and 100 pass the reply to the step that follows; other codes are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 请求失败：提示开启网络，从网络设置回来时 onResume 重新开始
				isStarting = false;
				showNoConDialog();
				break;
			case 1:
				openLoginView();
				break;
			case 2:
				getBanner(msg);
				break;
			case 3:
				loginIsOk(msg);
				break;
			case 4:
				new Thread(login).start();
				break;
			case 5:
				new Thread(getAppHotPic).start();
				break;
			case 6:
				new Thread(getApkQuestionUrl).start();
				break;
			case 12:
				getApkQueUrl(msg);
				break;
			case 100:
				addValidateOk(msg);
				break;
			case 101:
				new Thread(addValidate).start();
				break;
			default:
				break;
			}
		}
	};
	
	// 获取保存的APK题目地址
	private Runnable getApkQuestionUrl = new Runnable() {
		String methodname = "GetApkQuestionUrl";// 方法名
		String url = "http://video1.service.example:881/service1.asmx";
		String soapAction = "http://203.0.113.10/" + methodname;
		String resultLog = methodname + "Result";

		@Override
		public void run() {
			try {
				SoapObject request = new SoapObject("http://203.0.113.10/",
						methodname);
				SoapObject soapResult = SoapUtil.callWebService(request, url,
						soapAction);
				// Message.obtain() starts with what set to 0, so a null SOAP result is posted as
				// code 0 and handled as a network failure, the same as a thrown exception.
				Message msg = Message.obtain();
				if (null != soapResult) {
					msg.what = 12;
					msg.obj = soapResult.getProperty(resultLog);
				}
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	// 第一次登陆 记住密码后登录 不需要验证
	private Runnable login = new Runnable() {
		String METHOD_NAME = "AppUserLog1";// 方法名
		String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
		String RESULT_LOG = METHOD_NAME + "Result";

		public void run() {
			try {
				SoapObject request = new SoapObject("http://203.0.113.10/", METHOD_NAME);
				// 书籍代码 学科代码
				request.addProperty("userid", username);
				request.addProperty("classname", Constants.CLASSNAME);
				request.addProperty("subjectname", Constants.SUBJECTNAME);
				request.addProperty("password", password);

				// Uses the credentials read from preferences in initView; getBanner starts this
				// runnable when user_login_success is true.
				SoapObject soapResult = SoapUtil.callWebService(request, "http://video1.service.example:881/service1.asmx", SOAP_ACTION);
				try {
					// Pauses three seconds after the call returns, so with saved credentials the
					// welcome screen stays up about as long as on the delayOpenLogin path.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A null result is posted as code 0; a missing result property makes toString()
				// throw, which also ends in code 0.
				if (null != soapResult) {
					String result = soapResult.getProperty(RESULT_LOG)
							.toString();
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	// 获取APK启动时的banner
	private Runnable getAppHotPic = new Runnable() {
		String methodname = "GetAppHotPic";// 方法名
		String soapAction = "http://203.0.113.10/" + methodname;
		String resultLog = methodname + "Result";

		@Override
		public void run() {
			try {
				SoapObject request = new SoapObject("http://203.0.113.10/",
						methodname);
				request.addProperty("classname", Constants.CLASSNAME);
				request.addProperty("subjectname", Constants.SUBJECTNAME);
				SoapObject soapResult = SoapUtil.callWebService(request, "http://video1.service.example:881/service1.asmx", soapAction);

				// With no null check, a null call result throws here and the catch posts code 0.
				String result = soapResult.getProperty(resultLog).toString();
				// banners is assigned before code 2 is posted, so it is set by the time the
				// handler moves on.
				banners = ZentavexManagerByXml.getHomeBanner(result, WelcomeActivity.this);
				Message msg = Message.obtain();
				msg.what = 2;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	// 欢迎页面显示三秒关闭
	private Runnable delayOpenLogin = new Runnable() {
		public void run() {
			try {
				// If the sleep is interrupted, code 1 is never sent and the welcome screen stays
				// open.
				Thread.sleep(3000);
				mHandler.sendEmptyMessage(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	/** 更新线上支付用户信息 */
	private Runnable addValidate = new Runnable() {
		String methodname = "AddAppUserValidate";
		String url = "http://video1.service.example:881/service1.asmx";
		String soapAction = "http://203.0.113.10/" + methodname;
		String resultLog = methodname + "Result";

		@Override
		public void run() {
			try {
				SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
				// Sends the payment record saved under user_pay_info, or an empty string if none
				// is stored.
				request.addProperty("subss", preferences.getString("user_pay_info", ""));

				SoapObject soapResult = SoapUtil.callWebService(request, url, soapAction);
				// If the call returns null, nothing is posted and the stored record is kept for
				// the next start.
				if (null != soapResult) {
					AppOnlinePayActivity.isAddValidate = true;
					Message msg = Message.obtain();
					msg.what = 100;
					msg.obj = soapResult.getProperty(resultLog);
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception posts code 101, which starts this runnable again on a new thread,
				// so submission repeats until a call finishes without throwing.
				mHandler.sendEmptyMessage(101);
			}
		}
	};
	
	// 展示网络配置界面，供3G上网
	private void showSettingView() {
		Intent intent;  
        // Above API 10 the public wireless settings action is used; older releases open the
        // settings app's WirelessSettings screen by explicit component.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {  
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);  
        } else {  
            intent = new Intent();  
            ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");    
            intent.setComponent(component);    
            intent.setAction(Intent.ACTION_VIEW);  
        }  
		startActivity(intent);
	}

	// 设置当前手机无网络的提示框
	private void showNoConDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("没有可用的网络");
		builder.setMessage("现在开启GPRS或Wifi网络连接");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSettingView();
			}
		});
		// Cancel just closes the dialog; nothing is retried until onResume runs with isStarting
		// false.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	// 更新线上支付用户信息，成功
	private void addValidateOk(Message msg) {
		// The pending record and its flag are cleared before the reply is inspected, so whatever
		// the reply, it is not resubmitted at the next start.
		myEditor.remove("user_pay_failed");
		myEditor.remove("user_pay_info");
		myEditor.commit();
	
		String value = msg.obj.toString();
		// A reply of "0" turns PAY_OFF off; any other reply is taken as the new validate time,
		// e.g. a reply V is stored under end_time, in NEW_VALIDATE_TIME and in the loaded user
		// info, and marks the user as VIP.
		if ("0".equals(value)) {
			Constants.PAY_OFF = false;
		} else {
			ZentavexUtil.showText(this, "上次未完成的订单，现已提交成功");
			UserOnlinePayAdapter.NEW_VALIDATE_TIME = value;
			myEditor.putString("end_time", value);
			myEditor.commit();
			if (FragmentExeUser.userInfo != null) {
				FragmentExeUser.userInfo.setValidate_time(value);
			}
			Constants.PAY_OFF = true;
			Constants.USER_IS_VIP = true;
		}

	}

	// 获取本地缓存题目地址成功
	private void getApkQueUrl(Message msg) {
		// Stored before the banner fetch starts, so it is set before any later screen is opened.
		QUE_PATH = msg.obj.toString();
		// 获取APK启动图
		new Thread(getAppHotPic).start();
	}
	// 第一次登陆验证成功
	private void loginIsOk(Message msg) {
		String value = msg.obj.toString();
		// Only "0", "1" and "2" are acted on; any other reply leaves the welcome screen open with
		// no further step.
		if ("0".equals(value)) {// 登陆名或密码错误
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			finish();
		} else if ("2".equals(value)) {// 登陆名或密码正确，但未正版验证
			// Codes 2 and 1 do the same work: both pass the saved credentials as extras, set
			// USER_ISLOGIN and USER_IS_VIP, and close this screen.
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			startActivity(intent);
			Constants.USER_ISLOGIN = true;
			Constants.USER_IS_VIP = true;
			finish();
		} else if ("1".equals(value)) {// 登陆名和密码正确 信息一致
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			Constants.USER_IS_VIP = true;
			Constants.USER_ISLOGIN = true;
			startActivity(intent);
			finish();
		}
	}

	// 获取启动APK时的banner 之后
	private void getBanner(Message msg) {
		// getBanner is only called from the handler's case 2, so this switch always takes its
		// first branch.
		switch (msg.what) {
		case 2:// 第一次登陆 记住密码后登录 不需要验证
			if (userIsLogin) {
				new Thread(login).start();
			} else {
				new Thread(delayOpenLogin).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * finish() removes the welcome screen so Back from the login screen does not return here.
	 */
	private void openLoginView() {
		Intent intent = new Intent();
		intent.setClass(this, UserLoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void setupView() {
		ivBtm = (ImageView) findViewById(R.id.iv_welcome_btm);
	}

	private void initView() {
		try {
			VideoPlayActivity.class.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		setupView();
		// 获得客户端头文件夹中的配置数据
		Constants.CLASSNAME = getResources().getString(R.string.classname);
		Constants.SUBJECTNAME = getResources().getString(R.string.subjectname);
		// 银行
		Constants.BANK_TEXT = getResources().getString(R.string.bank_text);
		// 推荐按钮文字大小
		Constants.BTN_TEXT_SIZE = Integer.parseInt(getResources().getString(
				R.string.btn_text_size));

		Constants.XMLNAME = getResources().getString(R.string.xmlname);
		Constants.PACKAGENAME = getResources().getString(R.string.packagename);

		try {
			// 将底部位图显示到界面
			InputStream is = getAssets().open(BTM_IMG_NAME);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			ivBtm.setImageBitmap(ZentavexUtil.getScaledBitmap(bmp, screenWidth));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 记住密码相关信息配置
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		username = preferences.getString("user_login_username", null);
		password = preferences.getString("user_login_password", null);
		userIsLogin = preferences.getBoolean("user_login_success", false);
		// PRIVATE FILE 编辑 用户信息
		myEditor = preferences.edit();
		// 是否需要发送更新线上用户信息给服务器
		if (preferences.getBoolean("user_pay_failed", false)) {
			// 没有更新成功，发送更新给服务器
			new Thread(addValidate).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the window feature cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设定屏幕尺寸相关信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		setContentView(R.layout.welcome_loading);

		// 检查网络连通是否正常
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network the dialog is shown, but initialisation continues and the chain
		// is still started in onResume.
		if (null == netInfo) {
			// 当前网络无连接
			showNoConDialog();
		}
		MobclickAgent.updateOnlineConfig(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 获取保存的APK题目地址（启动流程已在进行时不再启动）
		if (!isStarting) {
			isStarting = true;
			new Thread(getApkQuestionUrl).start();
		}
	}
}
