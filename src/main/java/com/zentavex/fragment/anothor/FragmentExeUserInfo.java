/*
 * Shows the signed-in user's name with an editable true name, email and phone, and saves one field
 * at a time. Each modify button records its field in the static MODIFY_FIELD, checks only that
 * field, and starts UpdateAppUserInfo on a worker thread with all three current values. The reply
 * comes back through mHandler; on '1' the changed field is written to the shared
 * FragmentExeUser.userInfo and to the default SharedPreferences.
 */
package com.zentavex.fragment.anothor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUserInfo extends Fragment {
	private ImageButton btnBack;
	private TextView tvUsername;
	private EditText etTruename;
	private EditText etEmail;
	private EditText etPhone;
	private String truename;
	private String phone;
	private String email;
	private Context mContext;
	private Button btnModifyTruename;
	private Button btnModifyEmail;
	private Button btnModifyPhone;
	/**
	 * 1 is true name, 2 email and 3 phone; it is read again when the reply arrives to decide which
	 * field to store.
	 */
	private static int MODIFY_FIELD;
	private SharedPreferences preference;
	
	/**
	 * what 1 carries the service result; what 2 means the call returned nothing.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				modifyUserInfoIsOk(msg);
				break;
			case 2:
				ZentavexUtil.showText(mContext, "网络异常");
				break;
			}
		};
	};
	
	private Runnable updateAppUserInfo=new Runnable() {
		
		@Override
		public void run() {
			String methodname="UpdateAppUserInfo";
			String soapAction="http://203.0.113.10/"+methodname;
			String resultLog=methodname+"Result";
			SoapObject request = new SoapObject("http://203.0.113.10/",methodname);
			// All three values are sent each time; the two not being edited still hold what
			// initView loaded or what an earlier save set.
			request.addProperty("userid", MainTabActivity.username);
			request.addProperty("truename", truename);
			request.addProperty("tel", phone);
			request.addProperty("email", email);
			SoapObject soapObject=SoapUtil.callWebService(request,"http://video1.service.example:881/service1.asmx",soapAction);
			if(soapObject==null){
				mHandler.sendEmptyMessage(2);
				return;
			}
			Message msg=Message.obtain();
			msg.what=1;
			msg.obj=soapObject.getProperty(resultLog);
			mHandler.sendMessage(msg);
		}
	};
	
	private void modifyUserInfoIsOk(Message msg){
		String value=msg.obj.toString();
		// Only the exact string '1' counts as success; anything else shows the failure toast and
		// stores nothing.
		if("1".equals(value)){
			Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=preference.edit();
			switch (MODIFY_FIELD) {
			case 1:
				FragmentExeUser.userInfo.setTruename(truename);
				editor.putString("truename", truename);
				break;
			case 2:
				FragmentExeUser.userInfo.setEmail(email);
				editor.putString("email", email);
				break;
			case 3:
				FragmentExeUser.userInfo.setTel(phone);
				editor.putString("telphone", phone);
				break;
			}
			// Preferences are written only on success, and only for the key that matches
			// MODIFY_FIELD.
			editor.commit();
		}else{
			Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
		}
	}

	
	private void setupView(View view) {
		btnBack=(ImageButton) view.findViewById(R.id.btn_userinfo_back);
		tvUsername=(TextView) view.findViewById(R.id.tv_userinfo_name);
		etTruename=(EditText) view.findViewById(R.id.et_userinfo_truename);
		etEmail=(EditText) view.findViewById(R.id.et_userinfo_email);
		etPhone=(EditText) view.findViewById(R.id.et_userinfo_phone);
		btnModifyTruename=(Button) view.findViewById(R.id.btn_modify_truename);
		btnModifyEmail=(Button) view.findViewById(R.id.btn_modify_email);
		btnModifyPhone=(Button) view.findViewById(R.id.btn_modify_phone);
	}
	
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_userinfo_back:
				back();
				break;
			case R.id.btn_modify_truename:
				MODIFY_FIELD=1;
				modifyUserInfo();
				break;
			case R.id.btn_modify_email:
				MODIFY_FIELD=2;
				modifyUserInfo();
				break;
			case R.id.btn_modify_phone:
				MODIFY_FIELD=3;
				modifyUserInfo();
				break;
			}
		}
	}

	private void addListener() {
		MyOnClickListener listener=new MyOnClickListener();
		btnBack.setOnClickListener(listener);
		btnModifyTruename.setOnClickListener(listener);
		btnModifyEmail.setOnClickListener(listener);
		btnModifyPhone.setOnClickListener(listener);
	}
	
	private void initView(View view) {
		mContext=ContextManager.getContextManager().getContext();
		preference=PreferenceManager.getDefaultSharedPreferences(mContext);
		// Starting values come from the shared userInfo, so the EditTexts and the first request
		// begin with the same data.
		truename=FragmentExeUser.userInfo.getTruename();
		phone=FragmentExeUser.userInfo.getTel();
		email=FragmentExeUser.userInfo.getEmail();
		setupView(view);
		tvUsername.setText(MainTabActivity.username);
		etTruename.setText(truename);
		etEmail.setText(email);
		etPhone.setText(phone);
		addListener();
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_examuser_info, null);
		initView(view);
		return view;
	}
	
	private void back(){
		FragmentManager fm=getFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		ft.remove(this);
		ft.commit();
	}
	
	private void modifyUserInfo(){
		switch (MODIFY_FIELD) {
		case 1:
			// The true name is only trimmed, with no other check, so even an empty value is sent.
			truename= etTruename.getText().toString().trim();
			break;
		case 2:
			String e=etEmail.getText().toString().trim();
			if(!e.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")){
				Toast.makeText(mContext, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			email=e;
			break;
		case 3:
			String p=etPhone.getText().toString().trim();
			// Requires eleven digits, a 1 and then 3 to 8: 13812345678 passes and 12812345678
			// fails.
			if(!p.matches("^[1][3-8]\\d{9}")){
				Toast.makeText(mContext, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			phone=p;
			break;
		}
		// The request runs off the UI thread, and its result comes back through mHandler.
		new Thread(updateAppUserInfo).start();
	}
}
