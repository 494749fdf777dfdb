/*
 * Builds the account tab as a list of eleven fixed rows. Each row position maps to an action that
 * stacks another fragment into R.id.realtabcontent, opens a dialog, or starts background work.
 * Results from worker threads come back through mHandler: message 1 carries the SOAP user-info
 * reply, which is parsed and saved through the shared preferences editor, and message 2 carries a
 * shortened download link, which opens the share panel. initShared must run before any share
 * message is handled, because openShare uses mController and shared() reads loadUrl.
 */
package com.zentavex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionShowDao;
import com.zentavex.entity.UserInfo;
import com.zentavex.fragment.anothor.FragmentExeError;
import com.zentavex.fragment.anothor.FragmentExeUserAbout;
import com.zentavex.fragment.anothor.FragmentExeUserApprecommend;
import com.zentavex.fragment.anothor.FragmentExeUserFavorite;
import com.zentavex.fragment.anothor.FragmentExeUserInfo;
import com.zentavex.fragment.anothor.FragmentExeUserPlayrecord;
import com.zentavex.fragment.anothor.FragmentExeUserVipbuy;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.UserLoginActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManagerByXml;
import com.zentavex.manager.UpdateManager;
import com.zentavex.util.ZentavexUtil;
import com.zentavex.util.SoapUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUser extends Fragment {
	private Context mContext;
	private Activity mActivity;
	/**
	 * Static, so it outlives this fragment instance; a non-null value with no stored "truename"
	 * makes initView skip the network fetch.
	 */
	public static UserInfo userInfo = null;
	private ProgressDialog pd;
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;
	private String loadUrl;
	private UMSocialService mController;// 分享model
	private FeedbackAgent agent;
	private ListView lvExamUser;
	private ArrayList<Map<String, Integer>> list;
	/**
	 * Parallel to ITEM_TEXT_IDS: index i gives the icon and label of row i. Both arrays must have
	 * the same length and follow the case order in addListener, because initData loops over this
	 * array's length and indexes both.
	 */
	private static final int[] ITEM_IMAGE_IDS = { R.drawable.setting_new,
			R.drawable.error_new, R.drawable.play_record_new,
			R.drawable.favorite_new, R.drawable.social_new,
			R.drawable.clearcache_new, R.drawable.comment_new,
			R.drawable.checkupdate_new, R.drawable.app_recommand_new,
			R.drawable.about_new, R.drawable.exit_new };
	private static final int[] ITEM_TEXT_IDS = { R.string.examuser_msg5,
			R.string.examuser_msg0, R.string.examuser_msg8,
			R.string.examuser_msg7, R.string.examuser_msg6,
			R.string.examuser_msg9, R.string.examuser_msg10,
			R.string.examuser_msg12, R.string.examuser_msg13,
			R.string.examuser_msg11, R.string.examuser_msg30 };

	private static final String ITEM_KEY_IMAGE = "image";
	private static final String ITEM_KEY_TEXT = "text";

	/**
	 * Ten entries, where index i selects time_0i, so a single digit from 0 to 9 picks its
	 * drawable.
	 */
	public static final int[] IMG_TIME_IDS = { R.drawable.time_00,
			R.drawable.time_01, R.drawable.time_02, R.drawable.time_03,
			R.drawable.time_04, R.drawable.time_05, R.drawable.time_06,
			R.drawable.time_07, R.drawable.time_08, R.drawable.time_09 };

	/**
	 * Bound to the looper of the thread that builds the fragment, so both worker threads hand
	 * their results back to that thread through here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getUserInfo(msg);
				break;
			case 2:
				openShare(msg);
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread started by initView. The request carries the current user id and the
	 * class and subject constants, and the reply is read from the property named after the method
	 * plus "Result", here "GetAppUserInfoResult".
	 */
	private Runnable getAppUserInfo = new Runnable() {

		@Override
		public void run() {
			String methodname = "GetAppUserInfo";
			String url = "http://api.example:881/service1.asmx";
			String s = "http://203.0.113.10/" + methodname;
			String resultName = methodname + "Result";
			SoapObject so = new SoapObject("http://203.0.113.10/", methodname);
			so.addProperty("userid", MainTabActivity.username);
			so.addProperty("classname", Constants.CLASSNAME);
			so.addProperty("subjectname", Constants.SUBJECTNAME);
			so = SoapUtil.callWebService(so, url, s);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = so.getProperty(resultName);
			mHandler.sendMessage(msg);

		}
	};

	/**
	 * Also sets loadUrl, the concatenation of two string resources, which shared() later shortens
	 * off the UI thread.
	 */
	private void initShared() {

		loadUrl = mContext.getResources().getString(R.string.download_apk_path_head)
				+ mContext.getResources().getString(R.string.download_apk_name);
		System.out.println(loadUrl);
		Bitmap shareImage = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.my_circle);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);

		String appID = getResources().getString(R.string.app_id);

		mController.getConfig().supportWXPlatform(mContext, appID, loadUrl)
				.setWXTitle("问酷APP");

		mController.getConfig()
				.supportWXCirclePlatform(mContext, appID, loadUrl)
				.setCircleTitle("问酷APP");

		// Fixes the order of the platforms in the share panel and drops four others, so only the
		// listed targets are offered.
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.SMS, SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE);
		mController.getConfig().removePlatform(SHARE_MEDIA.QZONE,
				SHARE_MEDIA.EMAIL, SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);

		mController.setShareImage(new UMImage(mContext, shareImage));
	}

	/**
	 * The shortened link in msg.obj is appended on its own line after the fixed promotional text,
	 * and that text becomes the share content.
	 */
	private void openShare(Message msg) {
		StringBuffer buf = new StringBuffer();
		buf.append("问酷移动学习助手，是掌上学习不错的工具，可以利用闲暇碎片化的时间来充足自己的知识量，里面包含海量试题、视频、试题解析等等。。。\n");
		buf.append("点击下方的链接，即可下载安装包，在安卓手机上使用！");
		buf.append("\n");
		buf.append(msg.obj.toString());
		mController.setShareContent(buf.toString());
		mController.openShare(mActivity, false);
	}

	/**
	 * Dismisses the progress dialog that initView showed before starting the fetch. The parser
	 * writes fields into the editor, and commit persists them, so the next initView can take the
	 * preferences branch.
	 */
	private void getUserInfo(Message msg) {
		pd.dismiss();
		String str = msg.obj.toString();
		userInfo = ZentavexManagerByXml.getUserInfo(str, editor);
		editor.commit();
	}

	/**
	 * One map per row, holding the icon and label resource ids under ITEM_KEY_IMAGE and ITEM_KEY_TEXT.
	 */
	private void initData() {
		list = new ArrayList<Map<String, Integer>>();
		for (int i = 0; i < ITEM_IMAGE_IDS.length; i++) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			map.put(ITEM_KEY_IMAGE, ITEM_IMAGE_IDS[i]);
			map.put(ITEM_KEY_TEXT, ITEM_TEXT_IDS[i]);
			list.add(map);
		}
		// The adapter keeps a reference to the same list, so row data comes straight from these
		// maps.
		MyAdapter adapter = new MyAdapter(mContext, list);
		lvExamUser.setAdapter(adapter);
	}

	private void initDialog() {
		pd = new ProgressDialog(mContext);
		pd.setMessage("正在载入中...");
	}

	private void setupView(View view) {
		lvExamUser = (ListView) view.findViewById(R.id.lv_examuser);
	}

	private void addListener() {
		lvExamUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position matches the index in the two item arrays; for example, position 4
				// is the social_new / examuser_msg6 row, which triggers shared().
				switch (position) {
				case 0:
					setting();
					break;
				case 1:
					error();
					break;
				case 2:
					playrecord();
					break;
				case 3:
					favorite();
					break;
				case 4:
					shared();
					break;
				case 5:
					clearCache();
					break;
				case 6:
					comment();
					break;
				case 7:
					checkUpdateApp();
					break;
				case 8:
					appRecommend();
					break;
				case 9:
					about();
					break;
				case 10:
					logout();
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * The order matters: setupView must run before addListener and initData, which both use
	 * lvExamUser. initDialog must come before pd.show(), and initShared sets loadUrl and
	 * mController before any share can start.
	 */
	private void initView(View view) {
		mContext = ContextManager.getContextManager().getContext();
		mActivity = ContextManager.getContextManager().getActivity();
		preference = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = preference.edit();// 为SharedPreferences内部接口

		agent = new FeedbackAgent(mContext);

		setupView(view);
		addListener();
		initDialog();
		initData();
		initShared();
		// A stored "truename" is taken to mean the profile was saved earlier, so it is rebuilt
		// locally and no request is made.
		if (preference.getString("truename", null) == null) {
			if (userInfo == null) {
				pd.show();
				new Thread(getAppUserInfo).start();
			}
		} else {
			// The preference keys differ from the setter names: "telphone" fills tel, "start_time"
			// fills the registration time and "end_time" fills the validity time.
			userInfo = new UserInfo();
			userInfo.setEmail(preference.getString("email", null));
			userInfo.setTel(preference.getString("telphone", null));
			userInfo.setTruename(preference.getString("truename", null));
			userInfo.setRegist_time(preference.getString("start_time", null));
			userInfo.setValidate_time(preference.getString("end_time", null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_examuser, null);

		initView(view);

		return view;
	}

	/**
	 * Sums file lengths recursively; for example, a folder holding a 100-byte file and a subfolder
	 * with a 50-byte file gives 150.
	 */
	private long getFileSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size = size + getFileSize(files[i]);
			} else {
				size = size + files[i].length();
			}
		}
		return size;
	}

	/**
	 * Uses add, not replace, so the new fragment is drawn over the existing content, and nothing
	 * is put on the back stack. The other navigation methods follow the same pattern with a
	 * different fragment class.
	 */
	private void error() {
		Fragment fragment = new FragmentExeError();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/**
	 * Empties the app cache directory, deletes the two WebView databases by name, clears the table
	 * owned by QuestionShowDao, then shows a toast.
	 */
	private void clearAllCache() {
		File dir = mContext.getCacheDir();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteFile(dir);
			} else {
				files[i].delete();
			}
		}
		mContext.deleteDatabase("WebView.db");
		mContext.deleteDatabase("WebViewCache.db");
		QuestionShowDao qsDao = new QuestionShowDao(mContext);
		qsDao.clearTable();
		Toast.makeText(mContext, "清理完毕", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Deletes only files, descending into subfolders; the folders themselves are left in place.
	 */
	private void deleteFile(File dir) {
		File[] fs = dir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isDirectory()) {
				deleteFile(fs[i]);
			} else {
				fs[i].delete();
			}
		}
	}

	/**
	 * Clearing happens only on the positive button; the negative button has no listener, so it
	 * just closes the dialog.
	 */
	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("是否清理该应用的所有缓存?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAllCache();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("否", null);
		builder.create().show();
	}

	private void clearCache() {

		showClearDialog();
	}

	private void playrecord() {
		Fragment fragment = new FragmentExeUserPlayrecord();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/**
	 * Public, unlike the other navigation methods, so code holding this fragment can open the
	 * purchase screen in the same container.
	 */
	public void buyRenew() {
		Fragment fragment = new FragmentExeUserVipbuy();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/**
	 * The short link is fetched off the UI thread. When getShortUrl returns null, nothing is posted
	 * and the share sheet does not open.
	 */
	private void shared() {
		new Thread() {

			@Override
			public void run() {
				// Needs loadUrl, which is set by initShared during initView.
				String result = ZentavexUtil.getShortUrl(loadUrl);

				if (result != null) {
					Message msg = Message.obtain();
					msg.what = 2;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void favorite() {
		Fragment fragment = new FragmentExeUserFavorite();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	private void setting() {
		Fragment fragment = new FragmentExeUserInfo();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	private void comment() {
		agent.startFeedbackActivity();

	}

	private void about() {
		Fragment fragment = new FragmentExeUserAbout();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	private void checkUpdateApp() {
		// This global flag is set before the check starts, presumably so UpdateManager treats this
		// as a user-requested check, which may differ from the automatic one.
		Constants.isNeedCheckUpdate = true;
		UpdateManager updateManager = new UpdateManager(mContext);
		updateManager.checkUpdate();
	}

	private void appRecommend() {
		Fragment fragment = new FragmentExeUserApprecommend();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.realtabcontent, fragment);
		ft.commit();
	}

	private static final String[] ITEMS = new String[] { "退出账号", "取消" };

	/**
	 * Offers two items: index 0 logs out and index 1 only closes the dialog.
	 */
	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setItems(ITEMS, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent();
					intent.setClass(mContext, UserLoginActivity.class);
					// The flag is committed synchronously before the login activity starts, so
					// that screen already sees the user as logged out. The hosting activity is
					// then finished, so back does not return here.
					editor.putBoolean("user_login_success", false);
					editor.commit();
					mContext.startActivity(intent);
					dialog.dismiss();
					mActivity.finish();
					break;
				case 1:
					dialog.dismiss();
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Draws each row from its map of resource ids and reuses recycled row views through
	 * ViewHolder.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Map<String, Integer>> data;
		private Context mContext;

		public MyAdapter(Context context, ArrayList<Map<String, Integer>> data) {

			super();
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when none is recycled; otherwise the holder stored
			// in the view's tag avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_user_item,
						null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_examuser_image);
				holder.text = (TextView) convertView
						.findViewById(R.id.item_examuser_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 获取list中每一行记录的图片和文字资源id
			Map<String, Integer> map = data.get(position);
			// The map values are Integer resource ids and are unboxed here; both keys are filled
			// for every row by initData.
			holder.image.setImageResource(map.get(ITEM_KEY_IMAGE));
			holder.text.setText(mContext.getResources().getString(
					map.get(ITEM_KEY_TEXT)));

			return convertView;
		}

		class ViewHolder {
			private ImageView image;
			private TextView text;
		}
	}
}
