/*
 * Lists the purchase price options, fetched from a SOAP web service the first time they are
 * needed. initView reuses the static prices list if it holds entries. Otherwise it shows a
 * progress dialog and runs the getAppPrice Runnable on a new thread. That Runnable calls
 * GetAppPrice with the class and subject constants, then posts either the result string as what 1
 * or an empty what 2. The handler answers what 1 with the method also named getAppPrice, which
 * parses the string into prices and sets the list adapter. What 2 dismisses the dialog and shows a
 * network error.
 */
package com.zentavex.fragment.anothor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentavex.adapter.UserOnlinePayAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.AppPrice;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUserVipbuy extends Fragment{
	private Context mContext;
	private Activity mActivity;
	private ProgressDialog pDialog;
	/**
	 * Static, so once filled it serves later instances without another network call.
	 */
	private static ArrayList<AppPrice> prices;
	private ImageButton btnBack;
	private ListView lvBuy;
	private UserOnlinePayAdapter adapter;
	
	/**
	 * Code 1 carries the result string in obj, and code 2 means the call returned nothing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					getAppPrice(msg);
					break;
				case 2:
					// The dialog is dismissed on failure as well, so it never stays on screen.
					pDialog.dismiss();
					ZentavexUtil.showText(mContext, "网络异常");
					break;

				default:
					break;
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_vipbuy, null);
		initView(view);
		return view;
	}
	
	private void initDialog(){
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage("正在加载...");
	}
	
	private void getAppPrice(Message msg){
		pDialog.dismiss();
		// msg.obj is the GetAppPriceResult string, and ZentavexManager turns it into the list
		// cached for later instances.
		prices = ZentavexManager.getAppPrice(msg.obj.toString(), mContext);
		adapter = new UserOnlinePayAdapter(mContext, prices, mActivity);
		lvBuy.setAdapter(adapter);
	}

	private Runnable getAppPrice = new Runnable() {

		@Override
		public void run() {
			String methodname = "GetAppPrice";
			String URL = "http://video1.studyapp.example:881/service1.asmx";
			String NAMESPACE = "http://203.0.113.10/";
			String SOAP_ACTION = "http://203.0.113.10/" + methodname;
			String resultlog = "GetAppPriceResult";
			// The request names the method and carries two properties, classname and subjectname.
			SoapObject soapObject = new SoapObject(NAMESPACE, methodname);
			soapObject.addProperty("classname", Constants.CLASSNAME);
			soapObject.addProperty("subjectname", Constants.SUBJECTNAME);
			SoapObject result = SoapUtil.callWebService(soapObject, URL,SOAP_ACTION);
			if (result != null) {
				// Reads the service's answer by its result property name and hands it to the
				// handler for parsing.
				String appprice = result.getPropertyAsString(resultlog);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = appprice;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	private void initView(View view){
		mContext = ContextManager.getContextManager().getContext();
		mActivity = ContextManager.getContextManager().getActivity();
		initDialog();
		btnBack = (ImageButton) view.findViewById(R.id.btn_vipbuy_back);
		lvBuy = (ListView) view.findViewById(R.id.lv_examuser_vipbuy);
		addListener();
		// A null or empty cache triggers the network fetch, and any filled cache is shown at once.
		if(prices == null || prices.isEmpty()){
			pDialog.show();
			new Thread(getAppPrice).start();
		}else{
			adapter = new UserOnlinePayAdapter(mContext, prices, mActivity);
			lvBuy.setAdapter(adapter);
		}
	}
	
	private void addListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back removes this fragment directly rather than popping the back stack.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FragmentExeUserVipbuy.this);
				ft.commit();
			}
		});
	}

}
