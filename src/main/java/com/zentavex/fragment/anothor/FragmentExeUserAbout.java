/*
 * Shows the app's label and version, read from the package manager for the app's own package, and
 * removes itself when back is tapped.
 */
package com.zentavex.fragment.anothor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentavex.iaskujuniormath.R;
import com.zentavex.manager.ContextManager;

/**
 * 关于：应用名称和版本
 */
public class FragmentExeUserAbout extends Fragment {
	private Context mContext;
	private Button btnBack;
	private TextView tvAppname;
	private TextView tvVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_about, null);
		initView(view);
		return view;
	}

	private void setupView(View view) {
		btnBack = (Button) view.findViewById(R.id.btn_about_back);
		tvAppname = (TextView) view.findViewById(R.id.tv_about_appname);
		tvVersion = (TextView) view.findViewById(R.id.tv_about_version);
	}

	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The fragment removes itself in a new transaction; nothing is added to the back
				// stack.
				ft.remove(FragmentExeUserAbout.this);
				ft.commit();
			}
		});
	}

	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		setupView(view);
		addListener();
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			tvAppname.setText(info.applicationInfo.loadLabel(pm));
			// versionName can be null, in which case the numeric versionCode is shown, so
			// versionCode 12 gives 版本：12.
			String version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
			tvVersion.setText("版本：" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
