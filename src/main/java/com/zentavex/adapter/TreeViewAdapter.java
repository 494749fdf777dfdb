/*
 * Turns a flat list of knowledge points, each with a tree level, into list rows that show
 * indentation, expand or collapse icons, a question count and, for points without children, a
 * cache control with progress. Tapping the count opens QuestionShowActivity for that point.
 * Tapping the cache control starts a DownAsyncTask and DownloadQuestionServie, after a
 * confirmation dialog when Wi-Fi is off. The task fetches the point's question list over SOAP,
 * then loads up to 100 question pages one after another in an offscreen WebView so they land in
 * its cache. Progress is shared through mDownloadMap, which getView reads, and the finished state
 * is saved through QuestionShowDao; calling onPause ends the page chain at the next finished page.
 */
package com.zentavex.adapter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentavex.database.QuestionShowDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.service.DownloadQuestionServie;
import com.zentavex.util.NetUtil;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

// 带下载功能
public class TreeViewAdapter extends BaseAdapter {
	private static final String TAG = "TreeViewAdapter";
	private LayoutInflater mInflater;

	private List<QuestionKnowpoint> mKnowpoints;

	private Bitmap mIconCollapse;

	private Bitmap mIconExpand;

	private Context mContext;
	
	private NotificationManager mNM; // 通知管理类
	private Notification mNotification;
	private int notification_id = 10000;
	/**
	 * Holds each point id's download state for this adapter's lifetime: 1 right after a tap, the
	 * index of the page last started while loading, and 100 when done. getView uses this value in
	 * place of the stored getDownload100 value when it is present.
	 */
	private Map<String,Integer> mDownloadMap = new HashMap<String,Integer>(); //键值对用于下载map处理
	/**
	 * Set by onPause and cleared by onResume; the WebViewClient checks it before loading each next
	 * page.
	 */
	private boolean isPause;
	
	/**
	 * Keeps a reference to the given list, so changes to it appear after notifyDataSetChanged; the
	 * two level-0 bitmaps are decoded once here rather than per row.
	 */
	public TreeViewAdapter(Context context, List<QuestionKnowpoint> objects) {
		mContext = context;
		mInflater = LayoutInflater.from(context); // 渲染器
		mKnowpoints = objects;
		mIconCollapse = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.jia);
		mIconExpand = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.jian);
	}

	@Override
	public int getCount() {
		return mKnowpoints.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the QuestionKnowpoint, so callers must look the item up
		// in mKnowpoints.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each visible field is set again below; otherwise a reused row
		// would keep the previous point's texts, icons and bar.
		ViewHolder holder ;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_exeque_category, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
			holder.text2 = (TextView) convertView.findViewById(R.id.text_total);
			holder.downloadTv = (TextView) convertView.findViewById(R.id.text_download100);
			holder.bar = (ProgressBar) convertView.findViewById(R.id.process_bar);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Records which point this row currently shows; DownAsyncTask compares it with its own id
		// to tell whether the row still belongs to its download.
		holder.id = mKnowpoints.get(position).getId();
		
		int level = mKnowpoints.get(position).getLevel();

		// Indents 15 pixels per level plus one, e.g. 15 for level 0 and 45 for level 2.
		holder.icon.setPadding((level + 1) * 15, holder.icon.getPaddingTop(),
				0, holder.icon.getPaddingBottom());
		String name = mKnowpoints.get(position).getOutlineTitle();
		int count = mKnowpoints.get(position).getCategoryCount();
		holder.text1.setTextSize(mKnowpoints.get(position).getTextSize());
		holder.text1.setText(name);
		holder.text2.setTextSize(mKnowpoints.get(position).getTextSize());
		// Level-0 rows never show a count or the question icon. Deeper rows with no questions show
		// no count and hide icon2 but keep its space.
		if (mKnowpoints.get(position).getLevel() == 0) {
			holder.text2.setText("");
			holder.icon2.setVisibility(View.GONE);
		} else if (count == 0) {
			holder.text2.setText("");
			holder.icon2.setVisibility(View.INVISIBLE);
		} else {
			holder.text2.setText(count+"道题");
			holder.icon2.setVisibility(View.VISIBLE);
		}

		// Level 0 uses the plus and minus bitmaps and level 1 the arrow drawables; childless rows
		// keep the icon invisible so the text stays aligned. The download text visibility set in
		// these branches is overridden by the progress block below.
		if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == false && level == 0) {
			holder.icon.setImageBitmap(mIconCollapse);
			holder.icon.setVisibility(View.VISIBLE);
		
			holder.downloadTv.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == true && level == 0) {
			holder.icon.setImageBitmap(mIconExpand);
			holder.icon.setVisibility(View.VISIBLE);
		
			holder.downloadTv.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).isMhasChild() == false && level == 0) {
			holder.icon.setImageBitmap(mIconCollapse);
			holder.icon.setVisibility(View.INVISIBLE);
		
			holder.downloadTv.setVisibility(View.GONE);
		}

		else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == false && level == 1) {
			holder.icon.setImageResource(R.drawable.j_left);
			holder.icon.setVisibility(View.VISIBLE);
			
			holder.downloadTv.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).isMhasChild()
				&& mKnowpoints.get(position).isExpanded() == true && level == 1) {
			holder.icon.setImageResource(R.drawable.j_xia);
			holder.icon.setVisibility(View.VISIBLE);
			
			holder.downloadTv.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).isMhasChild() == false && level == 1) {
			holder.icon.setImageResource(R.drawable.j_left);
			holder.icon.setVisibility(View.INVISIBLE);
			
			holder.downloadTv.setVisibility(View.GONE);
		} else if (mKnowpoints.get(position).isMhasChild() == false && level == 2) {
			holder.icon.setVisibility(View.INVISIBLE);
			
			holder.downloadTv.setVisibility(View.VISIBLE);
		}
		
		// 控制进度条
		if (!mKnowpoints.get(position).isMhasChild()) {
			String id = mKnowpoints.get(position).getId();
			int index = mDownloadMap.get(id) != null ? mDownloadMap.get(id) : mKnowpoints.get(position).getDownload100();		
			if (index >= 100){
				holder.bar.setVisibility(View.GONE);
				holder.downloadTv.setVisibility(View.VISIBLE);
				holder.downloadTv.setText("已缓存");
			}
			else if(index <= 0 ) {
				holder.bar.setVisibility(View.GONE);
				holder.downloadTv.setVisibility(View.VISIBLE);
				holder.downloadTv.setText("缓存100题");
				holder.bar.setProgress(index);
			}else{
				holder.bar.setVisibility(View.VISIBLE);
				holder.downloadTv.setVisibility(View.VISIBLE);
				holder.downloadTv.setText("继续 ");
				holder.bar.setProgress(index);
			}
		}else{
			holder.bar.setVisibility(View.GONE);
			holder.downloadTv.setVisibility(View.GONE);
		}
		
		// 点击下载
		holder.downloadTv.setOnClickListener(new DownOnClickListener(holder,position));

		// 点击题的个数跳转到习题界面
		holder.icon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionShowActivity.class);
				Bundle bd = new Bundle();
				// Level-1 rows pass their own title as the second bank name, deeper rows their
				// parent's name.
				if (mKnowpoints.get(position).getLevel() == 1) {
					bd.putString("question_bank2", mKnowpoints.get(position)
							.getOutlineTitle());
				} else {
					bd.putString("question_bank2", mKnowpoints.get(position)
							.getParentName());
				}
				bd.putString("question_bank", FragmentExeQue.TYPE);
				bd.putString("question_kpoint", mKnowpoints.get(position).getId());
				bd.putString("question_title", mKnowpoints.get(position)
						.getOutlineTitle());
				bd.putInt("question_count", mKnowpoints.get(position)
						.getCategoryCount());

				intent.putExtras(bd);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * 保存进度条进度
	 * @param id
	 * @param schedule
	 */
	public void saveProgressBarSchedule(String id,int schedule){
		// Creates a DAO per call; the task's completion paths call this with 100.
		QuestionShowDao questionShowDao = new QuestionShowDao(mContext);
		questionShowDao.saveProgressBarSchedule(id, schedule);
	}
	
	/**
	 * 显示通知管理类
	 */
	public void showNotification(){
		mNM.notify(notification_id, mNotification);
	}
	
	/**
	 * Caches a row's child views in the row's tag so getView skips findViewById when the row is
	 * reused.
	 */
	class ViewHolder {
		// 当前显示的知识点 id
		String id;
		TextView text1;
		TextView text2;
		ImageView icon;
		// 习题的个数
		ImageView icon2;
		// 下载
		TextView downloadTv;
		// 进度条
		ProgressBar bar;
	}
	
	class DownOnClickListener implements View.OnClickListener {
		private ViewHolder holder;
		private int position;

		public DownOnClickListener(ViewHolder holder,int position) {
			this.holder = holder;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Off Wi-Fi the user must confirm first; choosing no only dismisses the dialog, and no
			// task or service is started.
			if (!NetUtil.isWifiConnected(mContext)) {
				new AlertDialog.Builder(mContext)
				.setTitle("没有连接wifi网络")
				.setMessage("建议在wifi网络下下载，请确定是否继续？")
				.setPositiveButton(
						mContext.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								startDownload();
							}
						})
				.setNegativeButton(
						mContext.getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				startDownload();
			}
		}
		
		/**
		 * Builds the same bundle as the count click, plus the saved download count, which the task
		 * uses as its first page index. Putting 1 into mDownloadMap places the point in the
		 * in-between range, so later binds draw the bar rather than the cache offer.
		 */
		private void startDownload(){
			Toast.makeText(mContext, "开始缓存！", Toast.LENGTH_SHORT).show();
			
			Bundle bd = new Bundle();
			QuestionKnowpoint qKnowpoint = mKnowpoints.get(position);
			if (mKnowpoints.get(position).getLevel() == 1) {
				bd.putString("question_bank2", qKnowpoint.getOutlineTitle());
			} else {
				bd.putString("question_bank2", qKnowpoint.getParentName());
			}
			bd.putString("question_bank", FragmentExeQue.TYPE);
			bd.putString("question_kpoint", qKnowpoint.getId());
			bd.putString("question_title", qKnowpoint.getOutlineTitle());
			bd.putInt("question_count", qKnowpoint.getCategoryCount());
			bd.putInt("question_down_num",qKnowpoint.getDownload100());
			new DownAsyncTask(holder,qKnowpoint.getId()).execute(bd);
			mContext.startService(new Intent(mContext, DownloadQuestionServie.class));
			
			mDownloadMap.put(qKnowpoint.getId(), 1);
			
			// Swaps the label for the bar on the tapped row at once, before any progress is
			// published.
			holder.downloadTv.setVisibility(View.GONE);
			holder.bar.setVisibility(View.VISIBLE);
		}
	}

	public Map<String, Integer> getDownloadMap() {
		return mDownloadMap;
	}
	public void onPause() {
		isPause = true;
	}
	public void onResume() {
		isPause = false;
	}
	
	/**
	 * Runs the SOAP search on a background thread, then drives the WebView page chain from
	 * onPostExecute; index, urlList and maxNum are shared with the WebViewClient callbacks.
	 */
	class DownAsyncTask extends AsyncTask<Bundle, Integer, ArrayList<Question>> {
		private int index;   // url数 index
		private ArrayList<String> urlList = new ArrayList<String>();
		private int downNum;
		private String catId;
		private ViewHolder holder;
		private int maxNum;
		
		public DownAsyncTask(ViewHolder holder,String catId){
			this.catId = catId;
			this.holder = holder;
		}
		
		@Override
		protected ArrayList<Question> doInBackground(Bundle... params) {			
			// The saved count becomes the first page index, so a partly cached point resumes
			// instead of starting over.
			downNum = params[0].getInt("question_down_num");
			String methodName = "AppQuestionSearch";
			String soapAction = "http://203.0.113.1/" + methodName;
			String result = methodName + "Result";
			// 1.创建SoapObject对象
			SoapObject request = new SoapObject("http://203.0.113.1/",
													methodName);
			// 2.SoapObject对象添加请求参数
			request.addProperty("iPage", 0);
			// Requests page 0 with up to 2000 rows in a single call; the 100-page cap below then
			// trims the result.
			request.addProperty("pageSize", 2000);
			request.addProperty("type", params[0].getString("question_bank"));			
			request.addProperty("kpoint", params[0].getString("question_kpoint"));
			request.addProperty("sortname", "");
			// 3.获取SoapObject响应数据
			SoapObject response = SoapUtil.callWebService(request,
					"http://video1.questions.example:881/service1.asmx", soapAction);
			// With no response the result is null, and onPostExecute then loads nothing and restores
			// the row.
			if (response != null) {
				// 3.1 得到响应数据
				String value = response.getProperty(result).toString();
				// The property named after the method plus Result holds the payload that
				// ZentavexManager turns into the question list.
				return ZentavexManager.getQuestionById(mContext,value);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			// Only even percentages move the bar. Once the row's view is reused for another point,
			// the list is redrawn from mDownloadMap instead.
			if(progress % 2 == 0){
				if(holder != null && catId.equals(holder.id)){
					holder.bar.setProgress(progress);
				} else {
					notifyDataSetChanged();
				}
			}
			super.onProgressUpdate(values);
		}


		@Override
		protected void onPostExecute(ArrayList<Question> result) {
			if (result != null) {
				// 下载题
				final WebView webview = new WebView(mContext);
				
				webview.getSettings().setSupportZoom(true);
				webview.getSettings().setAppCacheEnabled(true);			
				webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				
				// 加载页面，最多缓存100题
				maxNum = (result.size() <= 100) ? result.size() : 100;
				for (int i = 0; i < maxNum; i++) {
					// count is the 1-based question number, so the first URL ends with count=1.
					String urlStr = WelcomeActivity.QUE_PATH
							+ "appquestion1.aspx?questionno="
							+ result.get(i).getQuestionno()
							+ "&button=0&count=" + (i + 1);
					urlList.add(urlStr);
				}
				// 每页加载完成后依次加载下一题
				webview.setWebViewClient(new WebViewClient() {
					boolean isError;
					@Override
					public void onPageFinished(WebView view, String url) {
						// Each finished page triggers the next load, so pages load one at a time
						// in list order.
						if(!isError && !isPause){
							if(index < maxNum){
								String urlStr = urlList.get(index);
								if (urlStr != null && !"".equals(urlStr)) {
									view.loadUrl(urlStr);
									mDownloadMap.put(catId, index);
									// Progress is the started index over maxNum: index 25 of 100
									// publishes 25, and index 15 of 30 publishes 50.
									publishProgress((int) ((index / (float) maxNum) * 100));
								} 
								// Moves past the entry just started, so the next finish reads the
								// following URL.
								index ++;
							}else{
								if(index >= maxNum){
									// Reached on the finish after the last page has been started:
									// the point is saved as fully cached and marked 100 so getView
									// shows the cached label.
									saveProgressBarSchedule(catId, 100);
									mDownloadMap.put(catId, 100);
									if(holder != null && catId.equals(holder.id)){
										holder.downloadTv.setVisibility(View.VISIBLE);			
										holder.downloadTv.setText("已缓存");
										holder.bar.setVisibility(View.GONE);
									} else {
										notifyDataSetChanged();
									}
									// Destroying the WebView ends the chain for this point.
									view.destroy();
								}
							}
						}else{
							// On pause or error, the reached index is kept so the row shows
							// partial progress for this session. The chain ends here.
							mDownloadMap.put(catId, index);
							view.destroy();
						}

						super.onPageFinished(view, url);
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
						// Once set, the next finish callback takes the stop branch instead of
						// loading further pages.
						isError = true;
						Toast.makeText(mContext, "网络异常", Toast.LENGTH_LONG).show();
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
				
				// Resumes from the stored count. If that is already at or above maxNum, no page is
				// loaded and the point counts as cached, as when the last page finishes.
				index=downNum;
				// With a saved count of 40 and maxNum 100 the chain starts at urlList.get(40), the
				// 41st question; a saved count of 100 goes to the else branch.
				if (index < maxNum) {
					String urlStr = urlList.get(index);
					webview.loadUrl(urlStr);
				} else {
					saveProgressBarSchedule(catId, 100);
					mDownloadMap.put(catId, 100);
					webview.destroy();
					notifyDataSetChanged();
				}
			} else {
				// 取题失败：恢复点击前的进度
				mDownloadMap.put(catId, downNum);
				notifyDataSetChanged();
				ZentavexUtil.showText(mContext, "网络异常");
			}
			super.onPostExecute(result);
		}
	}
}
