/*
 * Login screen. It checks that both fields are non-blank, shows a progress dialog and runs a SOAP
 * login call on a new thread. The worker posts its outcome to mHandler on the main thread: what 1
 * carries the result string, and what 2 means no response or an exception. For a result of "1" or
 * "2", loginIsOk sets the login and VIP flags, saves the credentials in default shared
 * preferences, opens MainTabActivity and closes this screen. For "0" it shows an error.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zentavex.constant.Constants;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import org.ksoap2.serialization.SoapObject;

/**
 * 用户登录
 */
public class UserLoginActivity extends Activity {
	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;
	private ProgressDialog pd;
	private String username;
	private String password;

	/**
	 * The handler is created during activity construction on the main thread, so handleMessage
	 * runs there and can dismiss the dialog and show toasts.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loginIsOk(msg);
				break;
			case 2:
				pd.dismiss();
				ZentavexUtil.showText(UserLoginActivity.this, "网络连接失败");
				break;
			default:
				break;
			}
		}
	};

	// 登录验证
	private Runnable login = new Runnable() {
		String METHOD_NAME = "AppUserLog1";// 方法名
		String SOAP_ACTION = "http://203.0.113.10/" + METHOD_NAME;
		// The reply's result property is named after the method plus "Result".
		String RESULT_LOG = METHOD_NAME + "Result";

		public void run() {
			try {
				SoapObject request = new SoapObject("http://203.0.113.10/", METHOD_NAME);
				// The four properties are sent in this order, and SoapUtil writes them as child
				// elements in the same order.
				request.addProperty("userid", username);
				request.addProperty("classname", Constants.CLASSNAME);
				request.addProperty("subjectname", Constants.SUBJECTNAME);
				request.addProperty("password", password);

				SoapObject soapResult = SoapUtil.callWebService(request, "http://video1.service.example:881/service1.asmx", SOAP_ACTION);
				if (null != soapResult) {
					Message msg = Message.obtain();
					msg.what = 1;
					// Any exception while building, sending or reading the result goes to the
					// catch below and is reported as message 2, the same as a null reply.
					msg.obj = soapResult.getProperty(RESULT_LOG).toString();
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	// 登录结果 与WelcomeActivity.loginIsOk相同
	private void loginIsOk(Message msg) {
		pd.dismiss();
		String value = msg.obj.toString();
		// A value other than "0", "1" or "2" only dismisses the dialog, with no message.
		if ("1".equals(value) || "2".equals(value)) {// 登陆名和密码正确
			Constants.USER_ISLOGIN = true;
			Constants.USER_IS_VIP = true;
			// 记住密码 下次启动直接登录
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("user_login_username", username);
			editor.putString("user_login_password", password);
			editor.putBoolean("user_login_success", true);
			// commit() writes the preferences synchronously before the next screen starts.
			editor.commit();

			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.putExtra("userid", username);
			intent.putExtra("user_login_password", password);
			startActivity(intent);
			// Finishing means the back key on the main screen does not return to the login form.
			finish();
		} else if ("0".equals(value)) {// 登陆名或密码错误
			ZentavexUtil.showText(this, "用户名或密码错误");
		}
	}

	private void login() {
		if (ZentavexUtil.isEmptyEt(etUsername) || ZentavexUtil.isEmptyEt(etPassword)) {
			ZentavexUtil.showText(this, "用户名和密码不能为空");
			return;
		}
		// Trimmed values go into fields that the worker thread reads, so they are set before the
		// thread starts.
		username = etUsername.getText().toString().trim();
		password = etPassword.getText().toString().trim();
		pd.show();
		new Thread(login).start();
	}

	private void setupView() {
		etUsername = (EditText) findViewById(R.id.et_login_username);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
	}

	private void addListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login);
		setupView();
		addListener();
		pd = new ProgressDialog(this);
		pd.setMessage("正在登录...");
	}
}
