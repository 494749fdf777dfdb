/*
 * Parses server XML replies with a pull parser into home-screen data: banner records as maps, home
 * video records as QuestionHomeVideo objects, and user details as a UserInfo that are also written
 * into a SharedPreferences editor. The banner and video parsers start a new holder on each
 * "record" start tag and fill it from "field" tags, keyed by their first attribute. They append
 * the holder on the matching end tag. Pictures named in records are fetched through MyImageLoader
 * or the assets and scaled from WelcomeActivity.screenWidth. The banner parser also writes the
 * shared Constants.BANNER_HEIGHT.
 */
package com.zentavex.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.entity.UserInfo;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.service.MyImageLoader;
import com.zentavex.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZentavexManagerByXml {
	/** 要显示的视频个数 */
	private static int VIDEO_NUM = 6;
	
	/**
	 * 解析服务器返回的数据--在Banner上加载的动态内容
	 * @param xml
	 * @return
	 */
	public static ArrayList<Map<String, Object>> getHomeBanner(String xml,Activity activity) {
		// Stays empty when no parser could be made from the xml.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		XmlPullParser xmlPullParser = XmlUtil.getXmlPullParser(xml);
		// Always refers to the most recently opened record, so each field is written into the
		// record whose start tag came last.
		Map<String, Object> map = null;
		if (xmlPullParser != null) {
			int event;
			try {
				event = xmlPullParser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						if ("record".equals(xmlPullParser.getName())){
							map = new HashMap<String, Object>();
						}else if ("field".equals(xmlPullParser.getName())) {
							// The field's name is its first attribute; nextText returns the
							// element text and leaves the parser on the field's end tag, so the
							// next() at the bottom of the loop moves past it.
							if ("type".equals(xmlPullParser.getAttributeValue(0))) {
								map.put("type", xmlPullParser.nextText());
							} else if ("knwpoint".equals(xmlPullParser.getAttributeValue(0))) {
								// The attribute is "knwpoint" but the map key is "knowpoint", so
								// map readers must use the latter.
								map.put("knowpoint", xmlPullParser.nextText());
							} else if ("describe".equals(xmlPullParser.getAttributeValue(0))) {
								map.put("describe", xmlPullParser.nextText());
							} else if ("picurl".equals(xmlPullParser.getAttributeValue(0))) {
								// A new loader is made for each picture, so its memory cache is
								// not shared between records; only the file cache under "/banner/"
								// carries over, and pictures are scaled to the full screen width.
								MyImageLoader imageLoader = new MyImageLoader(activity);
								imageLoader.setSaveDir("/banner/");
								imageLoader.setNewBmpWidth(WelcomeActivity.screenWidth);
								String loadPath = "http://video1.mathvideo.example:88/img/banner/"+xmlPullParser.nextText();
								// When no cached file exists this downloads on the calling thread,
								// so parsing blocks until each picture arrives.
								Bitmap bitmap = imageLoader.loadImage(loadPath);
								if (bitmap != null) {
									// Each loaded banner overwrites the shared height, so the
									// value kept is that of the last banner whose picture loaded;
									// the bitmap is already scaled to screen width, so this is the
									// scaled height.
									Constants.BANNER_HEIGHT = getBannerHeight(bitmap);
									// A record whose picture fails to load has no "bitmap" key.
									map.put("bitmap", bitmap);
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("record".equals(xmlPullParser.getName())) {
							// Records are added in document order, one per "record" end tag.
							list.add(map);
						}
						break;
					}
					event = xmlPullParser.next();
				}
			} catch (Exception e) {
				// 解析出错时返回已解析的数据
			}
		}
		return list;
	}
	
	/**
	 * 获取banner高度
	 * @param bitmap
	 * @return
	 */
	private static int getBannerHeight(Bitmap bitmap ){
		return bitmap.getHeight();
	}
	/**
	 * 获取要显示的视频
	 * @param xml
	 * @param activity 
	 * @return
	 */
	public static ArrayList<QuestionHomeVideo> getAllHomeVideos(String xml, Activity activity) {
		// Holds every parsed record before the VIDEO_NUM cap is applied.
		ArrayList<QuestionHomeVideo> list = new ArrayList<QuestionHomeVideo>();
		XmlPullParser xmlPullParser = XmlUtil.getXmlPullParser(xml);
		QuestionHomeVideo questionHomeVideo = null;
		if (xmlPullParser != null) {
			int event;
			try {
				event = xmlPullParser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						if ("record".equals(xmlPullParser.getName())){
							questionHomeVideo = new QuestionHomeVideo();
						}else if ("field".equals(xmlPullParser.getName())) {
							if ("questionno".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setQuestionno(xmlPullParser.nextText());
							} else if ("qname".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setQname(xmlPullParser.nextText());
							} else if ("purl".equals(xmlPullParser.getAttributeValue(0))) {
								// The url is kept for both the asset lookup and the network
								// fallback.
								String url = xmlPullParser.nextText();
								//先读取assets中的图片，读取不到时再从网络加载
								try {
									// Only the part after the last '/' is looked up under "img/"
									// in the assets, e.g. "pics/q12.png" becomes "img/q12.png"; a
									// url without '/' gives index -1, so the whole string is used.
									InputStream in = activity.getAssets().open("img/" + url.substring(url.lastIndexOf("/") + 1));
									Bitmap bmpHead = BitmapFactory.decodeStream(in);
									in.close();
									// Asset pictures go through getBitmap, which scales them to
									// half the screen width.
									questionHomeVideo.setBmp(getBitmap(bmpHead));
								}catch (IOException e) {
									// A missing asset throws IOException, and the picture is then
									// loaded from the server by appending the relative url to the
									// server root. It is cached under "/iaskuexe/icon/" and scaled
									// to half the screen width.
									MyImageLoader imageLoader = new MyImageLoader(activity);
									imageLoader.setSaveDir("/iaskuexe/icon/");
									imageLoader.setNewBmpWidth(WelcomeActivity.screenWidth / 2);
									String loadPath = "http://video1.mathvideo.example:88/" + url;
									Bitmap bitmap = imageLoader.loadImage(loadPath);
									// If neither source yields a picture, the video keeps no
									// bitmap.
									if (bitmap != null) {
										questionHomeVideo.setBmp(bitmap);
									}
								}
							} else if ("describe".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setDescribe(xmlPullParser.nextText());
							} else if ("maker".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setMaker(xmlPullParser.nextText());
							} else if ("duration".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setDuration(xmlPullParser.nextText());
							} else if ("clickno".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setClickno(xmlPullParser.nextText());
							} else if ("evaluationno".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setEvaluationno(xmlPullParser.nextText());
							} else if ("evaluation".equals(xmlPullParser.getAttributeValue(0))) {
								questionHomeVideo.setEvaluation(xmlPullParser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("record".equals(xmlPullParser.getName()))
							list.add(questionHomeVideo);
						break;
					}
					event = xmlPullParser.next();
				}
			}catch (XmlPullParserException e) {
				// Parse errors are printed, and the records collected so far still go through the
				// filtering below.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 对 List进行筛选
		ArrayList<QuestionHomeVideo> videoList = new ArrayList<QuestionHomeVideo>();
		if (!list.isEmpty()) {
			// Takes the smaller of the size and VIDEO_NUM: 4 records give 4, 10 records give 6.
			int videoNum = list.size() < VIDEO_NUM ? list.size() : VIDEO_NUM;
			for (int i = 0; i < videoNum; i++) {
				videoList.add(list.get(i));
			}
		}else{
			// An empty result is passed back as the same list object.
			videoList = list;
		}
		return videoList;
	}
	
	/**
	 * 获取listView 中HomePage中的Image
	 * @param bitmap
	 * @return
	 */
	private static Bitmap getBitmap(Bitmap bitmap){
		// Keeps the aspect ratio at half the screen width, e.g. a 400x300 source on a 1080-wide
		// screen gives newW 540, ratio 0.75 and newH 405.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float ratio = h / (float)w;
		int newW = WelcomeActivity.screenWidth/2;
		int newH = (int) (newW * ratio);
		// The copy gives an immutable ARGB_8888 bitmap, and the source is recycled next, so
		// callers must not use the argument after this call.
		Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false).copy(Bitmap.Config.ARGB_8888, false);
		bitmap.recycle();
		return thumbBitmap;
	}
	
	/**
	 * 解析用户信息-普通用户//开放用户
	 * @param xml
	 * @param editor
	 * @return
	 */
	public static UserInfo getUserInfo(String xml,SharedPreferences.Editor editor) {
		// Unlike the other parsers, this one matches elements by tag name, and only start tags are
		// handled. Tags tel, intime and validate are stored under editor keys "telphone",
		// "start_time" and "end_time". The editor is neither committed nor applied here, so the
		// caller must do that for the values to persist.
		UserInfo userInfo = new UserInfo();
		XmlPullParser xmlPullParser = XmlUtil.getXmlPullParser(xml);
		if (xmlPullParser != null) {
			 int event;
		    try {
				event = xmlPullParser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					   case XmlPullParser.START_TAG:
					     System.out.println(xmlPullParser.getName());
						if ("truename".equals(xmlPullParser.getName())){
							String name = xmlPullParser.nextText();
							userInfo.setTruename(name);
							editor.putString("truename", name);
						} else if ("tel".equals(xmlPullParser.getName())){
							String tel = xmlPullParser.nextText();
							userInfo.setTel(tel);
							editor.putString("telphone",tel);
						} else if ("email".equals(xmlPullParser.getName())){
							String email = xmlPullParser.nextText();
							userInfo.setEmail(email);
							editor.putString("email", email);
						} else if ("intime".equals(xmlPullParser.getName())){
							String reg_time = xmlPullParser.nextText();
							userInfo.setRegist_time(reg_time);
							editor.putString("start_time", reg_time);
						}  else if ("validate".equals(xmlPullParser.getName())){
							String end_time = xmlPullParser.nextText();
							userInfo.setValidate_time(end_time);
							editor.putString("end_time", end_time);
						}
						break;
					}
					event = xmlPullParser.next();
				}
			}catch (Exception e) {
				// After an exception, the returned UserInfo holds only the fields read before it.
				e.printStackTrace();
			}
		}
		System.out.println("userInfo=>"+userInfo);
		return userInfo;
	}
}
