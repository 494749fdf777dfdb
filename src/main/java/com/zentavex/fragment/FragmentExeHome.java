/*
 * Builds the home screen: an auto-scrolling image banner, a grid of videos and a search button.
 * The video list comes from the GetHotVideo1 SOAP call on a worker thread; mHandler receives the
 * reply on the UI thread, parses it and fills the grid. The parsed list is kept in a static field,
 * so later creations reuse it without a network call. Banner images come from the list held by
 * WelcomeActivity.
 */
package com.zentavex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavex.adapter.QuestionHomeVideoAdapter;
import com.zentavex.banner.ImageAdapter;
import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManagerByXml;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 首页面
 * 
 */
public class FragmentExeHome extends Fragment {
	
	private GridView gvHomeVideo;
	private ImageButton btnSearch;
	/**
	 * Static cache of parsed videos. initView calls the service only when it is null or empty.
	 */
	private static ArrayList<QuestionHomeVideo> qhvs;
	private BaseAdapter videoAdapter;
	
	private LinearLayout layoutBanner;
	private ViewFlow viewFlow;
	
	/**
	 * Public and static, so other classes can reach it. It is reassigned each time a view is
	 * created.
	 */
	public static TextView tvBannerTitle;//图片Banner上的标题
	
	private Activity mActivity;
	private Context mContext;
	private ProgressDialog pd;
	
	/**
	 * Message 1 carries the reply; message 2 means the call returned null.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				showHomeVideo(msg);
				break;
			case 2:
				pd.dismiss();
				ZentavexUtil.showText(mContext, "网络异常");
				break;

			default:
				break;
			}
		}
	};
		
	private Runnable getHomeVideo = new Runnable() {
		
		@Override
		public void run() {
			String methodname = "GetHotVideo1";
			String soapAction = "http://203.0.113.10/" + methodname;
			String resultlog = methodname + "Result";
			
			// 填充查询参数
			SoapObject request = new SoapObject("http://203.0.113.10/", methodname);
			request.addProperty("classname", Constants.CLASSNAME);
			request.addProperty("subjectname", Constants.SUBJECTNAME);
			// The qbank parameter is a single space rather than a bank id.
			request.addProperty("qbank", " ");
			
			SoapObject result = SoapUtil.callWebService(request, "http://video1.quizservice.example:881/service1.asmx", soapAction);
			if (result != null) {
				Message msg = Message.obtain();
				msg.obj = result.getProperty(resultlog);
				msg.what = 1;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(2);
			}
		}
	};
	
	private void initDialog() {

		pd = new ProgressDialog(mContext);
		pd.setMessage("正在载入...");
	}
	
	private void showHomeVideo(Message msg){
		pd.dismiss();
		String value = msg.obj.toString();
		// Parsing needs the activity from ContextManager. The result replaces the static cache for
		// later creations.
		qhvs = ZentavexManagerByXml.getAllHomeVideos(value, mActivity);
		videoAdapter = new QuestionHomeVideoAdapter(mContext, qhvs);
		gvHomeVideo.setAdapter(videoAdapter);
	}

	private void setupView(View view){
		this.gvHomeVideo = (GridView) view.findViewById(R.id.gv_home_video);
		this.btnSearch = (ImageButton) view.findViewById(R.id.btn_examhome_search);
		
		tvBannerTitle = (TextView) view.findViewById(R.id.tv_banner_title);
		layoutBanner = (LinearLayout) view.findViewById(R.id.llayout_banner);
		// The banner fills the width, and its height is fixed by Constants.BANNER_HEIGHT.
		layoutBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Constants.BANNER_HEIGHT));
		viewFlow = (ViewFlow) view.findViewById(R.id.viewflow);
		viewFlow.setAdapter(new ImageAdapter(mContext, WelcomeActivity.banners));
		// The side buffer is set to the number of banners.
		viewFlow.setmSideBuffer(WelcomeActivity.banners.size());
		CircleFlowIndicator indic = (CircleFlowIndicator) view.findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		// Waits 3000 ms between automatic advances.
		viewFlow.setTimeSpan(3000);
		// Starts at a large multiple of the banner count, for example 4000 for 4 banners, which
		// leaves many positions on either side of the start.
		viewFlow.setSelection(WelcomeActivity.banners.size() * 1000);
		viewFlow.startAutoFlowTimer(); // 启动自动播放
	}
	
	private void initView(View view){
		mContext = ContextManager.getContextManager().getContext();
		// The activity is kept only for parsing the video reply.
		mActivity = ContextManager.getContextManager().getActivity();
		setupView(view);
		addListener();
		initDialog();
		
		// An empty cached list counts as missing, so a failed parse is retried on the next
		// creation.
		if (qhvs == null || qhvs.isEmpty()) {
			pd.show();
			new Thread(getHomeVideo).start();
		} else {
			videoAdapter = new QuestionHomeVideoAdapter(mContext, qhvs);
			gvHomeVideo.setAdapter(videoAdapter);
		}
	}
	
	private void addListener(){
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionSearchActivity.class);
				// Starts the search screen through the stored context rather than through the
				// fragment.
				mContext.startActivity(intent);
				
			}
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examhome, null);
		initView(view);
		return view;
	}
}
