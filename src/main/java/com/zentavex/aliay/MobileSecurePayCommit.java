/*
 * Sends a finished purchase to a SOAP web service on a background thread and reports the outcome
 * to the caller's Handler. The outcome is also written to the static
 * AppOnlinePayActivity.isAddValidate flag. A failed send is saved to default shared preferences so
 * it can be submitted again later.
 */
package com.zentavex.aliay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zentavex.constant.Constants;
import com.zentavex.iaskuseniormath.AppOnlinePayActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

/**
 * 支付完成后向服务器提交订单，为用户添加有效期
 */
public class MobileSecurePayCommit {
	private static final String METHOD_NAME = "AddAppUserValidate";
	private static final String NAMESPACE = "http://203.0.113.10/";
	private static final String URL = "http://video1.service.example:881/service1.asmx";
	/**
	 * The SOAP action is the namespace followed by the method name, and the reply is read from the
	 * property named after the method plus Result.
	 */
	private static final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
	private static final String RESULT_LOG = METHOD_NAME + "Result";

	private Activity activity;

	public MobileSecurePayCommit(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 提交订单：subss 为 用户名&年级&学科&月数&价格&订单号。
	 * 成功时发送 okWhat（obj 为服务器返回值："0" 未添加，否则为新的有效期）；
	 * 失败时保存 user_pay_failed 和 user_pay_info，下次启动时由 WelcomeActivity 重新提交，并发送 failWhat。
	 */
	public void addValidate(int months, String price, String orderid, final Handler handler, final int okWhat,
			final int failWhat) {
		// Built on the calling thread before the worker starts, so the user name and grade and
		// subject constants are read at call time; 3 months at price 30 gives a string ending
		// &3&30& followed by the order ID.
		final String subss = MainTabActivity.username + "&" + Constants.CLASSNAME + "&" + Constants.SUBJECTNAME
				+ "&" + months + "&" + price + "&" + orderid;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SoapObject soapResult = null;
				try {
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty("subss", subss);
					soapResult = SoapUtil.callWebService(request, URL, SOAP_ACTION);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null result covers both a thrown exception and a null return from the call;
				// the flag is set before the message is sent so the handler already sees it.
				if (null != soapResult) {
					AppOnlinePayActivity.isAddValidate = true;
					Message msg = Message.obtain();
					msg.what = okWhat;
					msg.obj = soapResult.getProperty(RESULT_LOG);
					handler.sendMessage(msg);
				} else {
					// 提交失败，保存订单信息以便重新提交
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putBoolean("user_pay_failed", true);
					editor.putString("user_pay_info", subss);
					editor.commit();
					AppOnlinePayActivity.isAddValidate = false;
					handler.sendEmptyMessage(failWhat);
				}
			}
		}).start();
	}
}
