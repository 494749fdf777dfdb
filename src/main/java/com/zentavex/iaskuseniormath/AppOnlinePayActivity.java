/*
 * Runs the payment page in a WebView, then records the paid validity period. init reads the price,
 * month count and order id from the intent extras and loads the payment page with the price as a
 * query parameter. The exit button stays hidden until a page finishes loading. The WebViewClient
 * keeps navigation inside the view, and when a URL contains the callback page it calls
 * addValidateTime. That method passes months, price and order id to
 * MobileSecurePayCommit.addValidate along with mHandler and the codes 2 and 291. mHandler sends
 * code 2 to isAddValidateOk and code 291 to a failure toast.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.aliay.MobileSecurePayCommit;
import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.util.ZentavexUtil;

public class AppOnlinePayActivity extends Activity{
	private WebView wvOnline;
	private Button btnBack;
	private ProgressDialog pd;
	private String price;
	private int months;
	private String orderid;
	/**
	 * Checked on every resume. While false, resuming the activity calls addValidateTime again.
	 */
	public static boolean isAddValidate = true;
	
	/**
	 * The codes 2 and 291 are the ones passed to addValidate, for success and failure.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				isAddValidateOk(msg);
				break;
			case 291:
				addValidateFail(msg);
				break;
			}
		}
	};
	
	private void addValidateFail(Message msg){
		ZentavexUtil.showText(this, "检测到网络异常，有效期添加尚未成功，你可以尝试重新打开后添加");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!AppOnlinePayActivity.isAddValidate){
			addValidateTime();
		}
	}
	
	private void init(){
		pd = new ProgressDialog(this);
		pd.setMessage("载入中...");
		btnBack = (Button) findViewById(R.id.btn_onlinepay_exit);
		// Kept hidden so the exit dialog cannot be reached before the payment page has loaded.
		btnBack.setVisibility(View.GONE);
		
		wvOnline = (WebView) findViewById(R.id.wv_onlinepay);
		wvOnline.getSettings().setJavaScriptEnabled(true);
		wvOnline.getSettings().setSupportZoom(true);
		wvOnline.getSettings().setBuiltInZoomControls(true);
		wvOnline.getSettings().setPluginState(WebSettings.PluginState.ON);
		Bundle extras = getIntent().getExtras();
		// The activity expects the extras app_price, app_months and app_orderid from whatever
		// starts it.
		price = extras.getString("app_price");
		months = extras.getInt("app_months");
		orderid = extras.getString("app_orderid");
		
		// The price goes into the je query parameter, so the page charges that amount.
		String loadUrl = "http://video1.studyapp.example/allipay.aspx?je=" + price;
		wvOnline.loadUrl(loadUrl);

		wvOnline.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				btnBack.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the payment page redirects to the callback page once paid
				if (url.contains("call_back_url.aspx")) {
					addValidateTime();
				} else {
					// Returning true after loading the URL by hand keeps every page inside this
					// WebView. The callback URL itself is never loaded and only triggers saving.
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(AppOnlinePayActivity.this);
				builder.setTitle("提示");
				builder.setMessage("请在支付完成后点击返回商户，否则将给您的操作带来不便。\n 或者您可以取消支付，立即退出");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving this way finishes without recording any validity period.
						finish();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_pay_active);
		init();
	}
	
	private void isAddValidateOk(Message msg){
		String value = msg.obj.toString();
		// A "0" from the service means no period was added, so PAY_OFF is cleared and the activity
		// stays open.
		if("0".equals(value)){
			Constants.PAY_OFF = false;
			Toast.makeText(this, "没有成功添加有效期，请检测是否支付成功", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// The returned end time, e.g. whatever date string the service sends, is saved under
			// end_time and copied to the adapter and cached user info, so other screens show it.
			editor.putString("end_time", value);
			editor.commit();
			UserOnlinePayAdapter.NEW_VALIDATE_TIME = value;
			if(FragmentExeUser.userInfo != null){
				FragmentExeUser.userInfo.setValidate_time(value);
			}
			Constants.PAY_OFF = true;
			Constants.USER_IS_VIP = true;
			finish();
		}
	}
	
	private void addValidateTime(){
		Toast.makeText(this, "支付成功，正在保存信息...", Toast.LENGTH_SHORT).show();
		MobileSecurePayCommit mspc = new MobileSecurePayCommit(AppOnlinePayActivity.this);
		// The two trailing arguments are the message codes mHandler switches on.
		mspc.addValidate(months, price, orderid, mHandler, 2, 291);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is swallowed; leaving goes through the exit button
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
