/*
 * Shows a list of recommended apps and, when one is tapped, opens a download address for it; the
 * back button removes this fragment from its manager. onCreateView hands the inflated layout to
 * initView. initView takes the context from ContextManager and loads two parallel string arrays,
 * then binds the views, attaches listeners and sets the adapter. The list displays the names
 * array, and the click handler reads the packages array at the same position, so both arrays are
 * loaded before any click can arrive.
 */
package com.zentavex.fragment.anothor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zentavex.iaskujuniormath.R;
import com.zentavex.manager.ContextManager;

/**
 * 应用推荐：点击打开该应用的下载地址
 */
public class FragmentExeUserApprecommend extends Fragment {
	private Context mContext;
	private Button btnBack;
	private ListView lvApp;
	/** 应用名称，与 packages 一一对应 */
	private String[] names;
	private String[] packages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser_apprecommend, null);
		initView(view);
		return view;
	}

	private void setupView(View view) {
		btnBack = (Button) view.findViewById(R.id.btn_apprecommend_back);
		lvApp = (ListView) view.findViewById(R.id.lv_apprecommend);
	}

	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The fragment removes itself by reference, so nothing needs to know the container
				// or tag it was added with.
				ft.remove(FragmentExeUserApprecommend.this);
				ft.commit();
			}
		});
		lvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 下载地址：下载路径 + 包名 + ".apk"
				String url = mContext.getResources().getString(R.string.download_apk_path_head)
						+ packages[position] + ".apk";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(intent);
			}
		});
	}

	private void initView(View view) {
		// The context comes from the shared ContextManager, which MainTabActivity fills in its
		// onCreate; until then getContext() returns null.
		mContext = ContextManager.getContextManager().getContext();
		names = mContext.getResources().getStringArray(R.array.app_recommend_names);
		packages = mContext.getResources().getStringArray(R.array.app_recommend_packages);
		setupView(view);
		addListener();
		// Each row inflates item_app_recommend and puts one entry of names into its
		// tv_app_recommend_name view.
		lvApp.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_app_recommend,
				R.id.tv_app_recommend_name, names));
	}
}
