/*
 * Builds a tabbed, tree-shaped browser of the user's favorite questions. Favorites are read from
 * the local DAO, and one worker thread per favorite asks the web service which bank and knowpoint
 * the question belongs to. The replies come back through mHandler and are counted until every
 * favorite has answered. Then the bank tabs are built, the selected bank's knowpoint tree is
 * fetched, matching favorites are attached to knowpoints, and the ListView shows the top-level
 * nodes, which expand and collapse on tap. TYPE and Qbank_String are static, so the selected bank
 * and the fetched tab text outlive this instance.
 */
package com.zentavex.fragment.anothor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentavex.adapter.TreeViewAdapter2;
import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.iaskujuniormath.R;
import com.zentavex.iaskuseniormath.QuestionShowFavoriteActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ContextManager;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.util.SoapUtil;
import com.zentavex.util.ZentavexUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

public class FragmentExeUserFavorite extends Fragment {
	private LinearLayout layout_addbtn;
	private ImageButton btnBack;
	private Button[] btnExes;
	private LinearLayout.LayoutParams params;
	private static final String KEY_QBANKS="qbanks";
	private static final String KEY_QUESTIONNO="questionno";
	private static final String KEY_ISHASVIDEO="ishasvideo";
	/**
	 * Each button id is BTN_ID plus its tab index, so tab 2 gets id 2103; the click handler relies
	 * on this to find which tab was pressed.
	 */
	private static final int BTN_ID=2101;
	/**
	 * BTN_COLOR is a base code: setBtnBackground receives BTN_COLOR plus a tab index to learn
	 * which tab to highlight.
	 */
	private static final int BTN_COLOR=2201;
	/**
	 * Bank type of the selected tab; it is sent to GetAllKnownpoint1 and compared with the first
	 * field of each banks entry.
	 */
	public static String TYPE;
	private ListView lvQueFavorite;
	/**
	 * Cached tab text in the form type:label;type:label; once it is non-empty, later loads build
	 * their tabs from it without calling GetAppQbank.
	 */
	private static String Qbank_String;
	private Context mContext;
	/**
	 * One entry per bank/knowpoint pair of each favorite, as
	 * bankType:knowpointId:questionno:ishasvideo, so a favorite listed under two knowpoints adds
	 * two entries.
	 */
	private ArrayList<String> banks=new ArrayList<String>();
	/**
	 * Rows currently shown in the list, in display order; expanding inserts children after their
	 * parent and collapsing removes them.
	 */
	private ArrayList<QuestionKnowpoint> mVisibleKnowpoints= new ArrayList<QuestionKnowpoint>();
	/**
	 * Every knowpoint of the selected bank, visible or not; expand takes the children it inserts
	 * from this list.
	 */
	private ArrayList<QuestionKnowpoint> mKnowpoints = new ArrayList<QuestionKnowpoint>(); 
	private TreeViewAdapter2 adapter;
	private ArrayList<Question> favoriteQues;
	private QuestionFavoriteDao dao;
	private int text_color;
	private int text_color2;
	/**
	 * Counts the GetKnowpointByQno replies received so far; the tabs are built once it equals the
	 * number of favorites.
	 */
	private int index;
	/**
	 * Bank type for each tab, indexed in step with btnExes.
	 */
	private String[] types;
	private ProgressDialog pd;
	
	private void initDialog(){
		pd=new ProgressDialog(mContext);
		pd.setMessage("正在加载...");
	}
	
	/**
	 * Worker threads only post messages here, so the views change on the thread that created the
	 * fragment. what 1 is tab text, 2 the knowpoint tree, 3 one favorite's knowpoints and 4 a
	 * network failure.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getAppQbank(msg);
				break;
            case 2:
            	getAllKnowpoint(msg);
                break;   
            case 3:
				getKnowpointByQueno(msg);
              break;
            case 4:
            	// Closes the loading dialog opened by setSubKnownpoint, so a failed tree request
            	// does not leave it on screen.
            	pd.dismiss();
            	ZentavexUtil.showText(mContext, "网络异常");
            	break;
			}
		}
	};
	
	/**
	 * Fetches the bank tab text for Constants.CLASSNAME and SUBJECTNAME; the result property goes
	 * to addBtn through what 1, and a null reply sends what 4.
	 */
	private Runnable getAppQbank=new Runnable() {
		
		@Override
		public void run() {
			String methodname="GetAppQbank";
			String soapAction="http://203.0.113.10/"+methodname;
			String resultLog="GetAppQbankResult";
			SoapObject request = new SoapObject("http://203.0.113.10/",methodname);
			request.addProperty("classname", Constants.CLASSNAME);
			request.addProperty("subjectname", Constants.SUBJECTNAME);
			SoapObject soapObject=SoapUtil.callWebService(request,"http://video1.service.example:881/service1.asmx",soapAction);
			if(soapObject!=null){
				Message msg=Message.obtain();
				msg.what=1;
				msg.obj=soapObject.getProperty(resultLog);
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	/**
	 * Handles one favorite's reply. The semicolon list is split, and each element, itself
	 * bankType:knowpointId, gets the question number and video flag appended. Example: reply
	 * A:121;B:305 for question Q7 with flag 1 adds A:121:Q7:1 and B:305:Q7:1.
	 */
	private void getKnowpointByQueno(Message msg) {
		Bundle data=(Bundle) msg.obj;
		String value=data.getString(KEY_QBANKS);
		String questionno=data.getString(KEY_QUESTIONNO);
		String ishasvideo=data.getString(KEY_ISHASVIDEO);
		index++;
		if(value==null){// 请求失败也计数，使页签照常建立
			ZentavexUtil.showText(mContext, "网络异常");
		}
		String[] arr=value==null ? new String[0] : value.split(";");
		for(int i=0;i<arr.length;i++){
			banks.add(arr[i]+":"+questionno+":"+ishasvideo);
		}
		// Replies arrive in any order, so only the count shows when all favorites are in; the tabs
		// then come from the cache or from a GetAppQbank call.
		if(index==favoriteQues.size()){
			if(Qbank_String!=null && !"".equals(Qbank_String)){
				addBtn(Qbank_String);
			}else{
				new Thread(getAppQbank).start();
			}
		}
	}
	
	
	/**
	 * Fetches every knowpoint of bank TYPE. TYPE is read when the thread runs, so it must be set
	 * before setSubKnownpoint starts the thread.
	 */
	private Runnable getAllKnownpoint1=new Runnable() {
		
		@Override
		public void run() {
			String methodname="GetAllKnownpoint1";
			String soapAction="http://203.0.113.10/"+methodname;
			String resultLog=methodname+"Result";
			SoapObject request = new SoapObject("http://203.0.113.10/",methodname);
			request.addProperty("type", TYPE);
			SoapObject soapObject=SoapUtil.callWebService(request,"http://video1.service.example:881/service1.asmx",soapAction);
			if(soapObject!=null){
				Message msg=Message.obtain();
				msg.what=2;
				msg.obj=soapObject.getProperty(resultLog);
				mHandler.sendMessage(msg);
			}else{
				mHandler.sendEmptyMessage(4);
			}
		}
	};
	
	
	/** 获得子知识点 */
	private void getAllKnowpoint(Message msg) {
		pd.dismiss();
		String value=msg.obj.toString();
		// Replaces the whole knowpoint list, while mVisibleKnowpoints below is only appended to,
		// so the visible list must be emptied beforehand, as the tab click does.
		mKnowpoints = ZentavexManager.getQueCategoriesWithoutCount(value);
		 int c=0;
		  for (int i = 0; i < mKnowpoints.size(); i++) {  
              QuestionKnowpoint qc = mKnowpoints.get(i);  
              qc.initQuestions();
              // Favorites go only to non-root knowpoints. An entry matches on bank type plus
              // either its exact knowpoint id or a parent id built from the id's first two
              // characters and '0'. Example: A:123:Q7:1 with TYPE A is added under knowpoints 123
              // and 120.
              if(qc.getLevel()!=0){
            	  String id=qc.getId();
            	  for(int j=0;j<banks.size();j++){
            		 String[] arr=banks.get(j).split(":");
            		 String bankType=arr[0];
            		 String parentId=arr[1].substring(0, 2)+"0";
            		 String knowpointId=arr[1];
            		 if(bankType.equals(TYPE) && (parentId.equals(id) || knowpointId.equals(id))){
            			 Question que=new Question();
            			 que.setQuestionno(arr[2]);
            			 que.setIsHasVideo(arr[3]);
            			 qc.addQuestion(que);
            			 c++;
            		 }
            	  }
            	  // c holds this knowpoint's match count and is reset for the next one; root
            	  // knowpoints get no count here.
            	  qc.setCategoryCount(c);
            	  c=0;
              }
		  }
		  
		  // Only roots start out visible, in the order the service returned them.
		  for(int i=0;i<mKnowpoints.size();i++){
			  if(mKnowpoints.get(i).getLevel()==0){
				  mVisibleKnowpoints.add(mKnowpoints.get(i));
			  }
		  }
		  
		  // The sort runs after the roots are copied, so it orders only the children that a later
		  // expand inserts.
		  Collections.sort(mKnowpoints); 
		  adapter = new TreeViewAdapter2(mContext, mVisibleKnowpoints);
		  lvQueFavorite.setAdapter(adapter);
	}
	
	/**
	 * Asks GetKnowpointByQno for one favorite's knowpoints and always posts what 3, with a null
	 * bank string when the call fails.
	 */
	private class MyThread extends Thread{
		private Question question;
		public MyThread(Question question) {
			this.question=question;
		}
		@Override
		public void run() {
			String questionno=question.getQuestionno();
			String methodname="GetKnowpointByQno";
			String soapAction="http://203.0.113.10/"+methodname;
			String resultLog=methodname+"Result";
			SoapObject request = new SoapObject("http://203.0.113.10/",methodname);
			request.addProperty("questionno", questionno);
			SoapObject soapObject=SoapUtil.callWebService(request,"http://video1.service.example:881/service1.asmx",soapAction);
			Message msg=Message.obtain();
			msg.what=3;
			Bundle data=new Bundle();
			data.putString(KEY_QBANKS, soapObject==null ? null : soapObject.getProperty(resultLog).toString());
			data.putString(KEY_QUESTIONNO, questionno);
			data.putString(KEY_ISHASVIDEO, question.getIsHasVideo());
			msg.obj=data;
			mHandler.sendMessage(msg);
		}
		
	}
	
	
	/**
	 * Starts all lookups at once; nothing here waits for them.
	 */
	private void addFavoriteQuestion(){
		for(int i=0;i<favoriteQues.size();i++){
			new MyThread(favoriteQues.get(i)).start();
		}
	}
	
	/**
	 * Stores the tab text in the static cache before building tabs, so later instances can skip
	 * the request.
	 */
	private void getAppQbank(Message msg){
		Qbank_String=msg.obj.toString();
		addBtn(Qbank_String);
	}
	
	private void showNoFavoriteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("收藏夹为空");
		builder.setNegativeButton("确定", null);
		builder.create().show();
	}
	
	
	/**
	 * Turns type:label entries into equally weighted tab buttons. The tab whose label equals
	 * Constants.BANK_TEXT is selected at once and its tree is requested.
	 */
	private void addBtn(String Qbank_String) {
		String[] arr=Qbank_String.split(";");
		
		int length=arr.length;
		// When the text contains this marker, the last entry gets no tab. Example: three entries
		// give length 2, so each tab is screenWidth/2 wide, 360 on a 720-pixel screen.
		if(Qbank_String.contains("专题")){
			length=arr.length-1;
		}
		
		params = new LinearLayout.LayoutParams(
				WelcomeActivity.screenWidth/length, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		btnExes=new Button[length];
		types=new String[length];
		for (int i = 0; i < length; i++) {
			LinearLayout layout=new LinearLayout(mContext);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.CENTER);
			Button btn=new Button(mContext);
			String[] arr2=arr[i].split(":");
			types[i]=arr2[0];
			btn.setText(arr2[1]);
			btn.setTextSize(Constants.BTN_TEXT_SIZE);
			btn.setTextColor(text_color2);
			btn.setBackgroundResource(R.drawable.white);
			btn.setId(BTN_ID+i);
			layout.addView(btn);
			layout_addbtn.addView(layout);
			btnExes[i]=btn;
			if(Constants.BANK_TEXT.equals(arr2[1])){
				btn.setTextColor(text_color);
				btn.setBackgroundResource(R.drawable.tab_bg01);
				TYPE=arr2[0];
				setSubKnownpoint();
			}
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Finds this button's index from its id, then highlights it, switches TYPE and
					// requests the new tree. The lists are cleared after the request starts, but
					// mHandler handles the reply only after this click returns, so the new tree
					// never mixes with the old one.
					for(int i=0;i<btnExes.length;i++){
						if(btn.getId()==BTN_ID+i){
							setBtnBackground(BTN_COLOR+i);
							TYPE=types[i];
							setSubKnownpoint();
							mVisibleKnowpoints.clear();
							mKnowpoints.clear();
							if(adapter!=null){
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * color is BTN_COLOR plus the index to highlight, and every other tab gets the plain look; for
	 * example, 2203 highlights index 2.
	 */
	private void setBtnBackground(int color) {
		// 设置背景颜色
		if (btnExes != null) {
			for (int i = 0; i < btnExes.length; i++) {
				if (color==BTN_COLOR+i) {
					btnExes[i].setBackgroundResource(R.drawable.tab_bg01);
					btnExes[i].setTextColor(text_color);
				} else {
					btnExes[i].setBackgroundResource(R.drawable.white);
					btnExes[i].setTextColor(text_color2);
				}
			}
		}
	}

	private void setupView(View view) {
		btnBack=(ImageButton) view.findViewById(R.id.btn_examuser_favorite_back);
		layout_addbtn=(LinearLayout) view.findViewById(R.id.llayout_examuser_favorite_addbtn);
		lvQueFavorite=(ListView) view.findViewById(R.id.lv_examuser_favorite);
	}


	private void addListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes only this fragment; the screen underneath is left as it is.
				FragmentManager fm=getFragmentManager();
				FragmentTransaction ft=fm.beginTransaction();
				ft.remove(FragmentExeUserFavorite.this);
				ft.commit();
			}
		});
		
		lvQueFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with children toggle open or closed; leaf rows open their favorites.
				if (mVisibleKnowpoints.get(position).isMhasChild()) {
                    // Collapsing removes the run of following rows deeper than this one, up to the
                    // first row at the same or a higher level, so any open descendants go too.
                    if (mVisibleKnowpoints.get(position).isExpanded()) {
                        mVisibleKnowpoints.get(position).setExpanded(false);
                        QuestionKnowpoint knowpoint = mVisibleKnowpoints.get(position);
                        ArrayList<QuestionKnowpoint> temp = new ArrayList<QuestionKnowpoint>();
                        for (int i = position+1; i < mVisibleKnowpoints.size(); i++) {
                            if (knowpoint.getLevel() < mVisibleKnowpoints.get(i).getLevel()) {
                                temp.add(mVisibleKnowpoints.get(i));
                            } else {
                                break;
                            }
                        }
                        mVisibleKnowpoints.removeAll(temp);         
                        adapter.notifyDataSetChanged();
                    } else {
                        // Expanding inserts each direct child right after the row, in mKnowpoints
                        // order, one level deeper and collapsed; addNum keeps them in that order.
                        mVisibleKnowpoints.get(position).setExpanded(true);       
                        int level = mVisibleKnowpoints.get(position).getLevel();
                        int addNum = 1;
                        for (QuestionKnowpoint knowpoint : mKnowpoints) {
                            if (knowpoint.getParent() == mVisibleKnowpoints.get(position).getId()) {                          
                                knowpoint.setLevel(level + 1);
                                knowpoint.setExpanded(false);
                                mVisibleKnowpoints.add(position + addNum, knowpoint);
                                addNum++;
                            }
                        }    
                        adapter.notifyDataSetChanged();
                    }
				}else{
					// A leaf with no attached favorites does nothing; otherwise its id, title,
					// count and question list go to QuestionShowFavoriteActivity.
					if (mVisibleKnowpoints.get(position).getCategoryCount() != 0) {
						Intent intent = new Intent();
						intent.setClass(mContext, QuestionShowFavoriteActivity.class);
						Bundle extras = new Bundle();
						extras.putString("questionid", mVisibleKnowpoints.get(position).getId());
						extras.putString("question_title", mVisibleKnowpoints.get(position).getOutlineTitle());
						extras.putInt("question_count", mVisibleKnowpoints.get(position).getCategoryCount());
						extras.putSerializable("question_list",mVisibleKnowpoints.get(position).getQuestions());
						intent.putExtras(extras);
						mContext.startActivity(intent);
					}
				}
			}
		});
		
	}

	private void initView(View view) {
		// Fields outlive the view, so the reply counter and all lists are reset before new lookups
		// start.
		index=0;
		mContext=ContextManager.getContextManager().getContext();
		dao=new QuestionFavoriteDao(mContext);
		setupView(view);
		addListener();
		// The dialog has to exist before any reply can reach setSubKnownpoint, which shows it.
		initDialog();
		text_color=mContext.getResources().getColor(R.color.welcome_load);
		text_color2=mContext.getResources().getColor(R.color.gray0);
		banks.clear();
		mKnowpoints.clear();
		mVisibleKnowpoints.clear();
		favoriteQues=dao.getQuestions();
		// With no favorites no lookup runs, so no tabs are built and only the empty-favorites
		// dialog appears.
		if(favoriteQues!=null && !favoriteQues.isEmpty()){
			addFavoriteQuestion();
		}else{
			showNoFavoriteDialog();
		}
	}
	
	/**
	 * Shows the loading dialog and fetches the tree for the current TYPE; getAllKnowpoint or the
	 * failure message dismisses it.
	 */
	private void setSubKnownpoint() {
		pd.show();
		new Thread(getAllKnownpoint1).start();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_examuser_favorite, null);
		initView(view);
		return view;
	}
	
	
}
