/*
 * Turns text returned by a server into lists of entities for the app's screens. Most methods strip
 * known XML-like tags with plain string replacement, mark record ends with ';' and field ends with
 * ':' or '&', then split and read fields by position, so field values must not contain those
 * separators. Some methods also attach images, taken from bundled assets, a blocking loader, a
 * direct URL read, or an asynchronous loader whose callback fills the entity in later. Every
 * method is static. The only shared mutable state they write is Constants.BANNER_HEIGHT, and
 * getQuestionById also reads the local store through QuestionErrorDao.
 */
package com.zentavex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.AppPrice;
import com.zentavex.entity.ExamPaper;
import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.entity.ExamQuestion;
import com.zentavex.entity.ExcellentCourse;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.entity.QuestionKnowpoint;
import com.zentavex.entity.QuestionVideoItem;
import com.zentavex.entity.UserInfo;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.service.AsyncImageLoader;
import com.zentavex.service.MyImageLoader;
import com.zentavex.util.ZentavexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ZentavexManager {

	/**
	 * Upper bound on how many records getAllHomeVideos turns into entities; shorter responses are
	 * taken whole.
	 */
	private static int VIDEO_NUM = 6;  //显示最新的 视频数量
	/**
	 * The three text sizes are given to category entries by tree level (0, 1, 2) in both category
	 * parsers.
	 */
	private static final int TEXT_SIZE1 = 14;//一级菜单文字的大小
	private static final int TEXT_SIZE2 = 13;//二级菜单文字的大小
	private static final int TEXT_SIZE3 = 12;//三级菜单文字的大小

	/**
	 * Indexed by price pair position in getAppPrice, so a response may carry at most three
	 * use-time/price pairs.
	 */
	private static final String[] cardNames = {"季卡","半年","年卡"};

	//从服务器请求的数据中取得优秀课程  字段：
	//<field name="制作人"></field><field name="试题编号"><field name="缩略图链接"><field name="视频时长"><field name="点击次数"><field name="评价次数"><field name="评价总分"><field name="视频链接">
	public static ArrayList<ExcellentCourse> getExcellentCourses(Context mContext, String data, Activity activity) {
		// Returns an empty list when the response's total (its first ';'-separated segment) starts
		// with "0".
		ArrayList<ExcellentCourse> list = new ArrayList<ExcellentCourse>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<result>", "");
		data = data.replace("</result>", "");
		data = data.replace("<total>", "");
		// The total becomes the first ';' segment, which is why the loop below starts at index 1.
		data = data.replace("</total>", ";"); 
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("</field>", ":");
		data = data.replace("<field name=\"制作人\">", "");
		data = data.replace("<field name=\"试题编号\">", "");
		data = data.replace("<field name=\"缩略图链接\">", "");
		data = data.replace("<field name=\"视频时长\">", "");
		data = data.replace("<field name=\"点击次数\">", "");
		data = data.replace("<field name=\"评价次数\">", "");
		data = data.replace("<field name=\"评价总分\">", "");
		data = data.replace("<field name=\"视频链接\">", "");
		if(!data.startsWith("0")) {
			// Dropping the ':' before each ';' removes the empty trailing field. Empty fields
			// inside a record stay as empty strings, because String.split keeps leading and middle
			// empties, so the positional indexes below still line up.
			data = data.replace(":;", ";");
			String[] arr1 = data.split(";");
			for(int i=1; i<arr1.length; i++) {
				// Fields are read strictly by position: index 1 is the course number, 0 the
				// producer, 2 the image path, 3 the length (must parse as int or the whole call
				// throws), 4 the name.
				String[] arr2 = arr1[i].split(":");
				ExcellentCourse ec = new ExcellentCourse();
				ec.setCourseno(arr2[1]);
				ec.setCourseProduct(arr2[0]);
				ec.setCourseUrl(arr2[2]);
				ec.setCourseVideoLen(Integer.parseInt(arr2[3]));
				ec.setCourseName(arr2[4]);
				// A new loader is made per course and loads synchronously. A null bitmap just
				// leaves the course without an image.
				MyImageLoader loader = new MyImageLoader(activity);
				loader.setSaveDir("/playrecord/");
				loader.setNewBmpWidth(WelcomeActivity.screenWidth/2);
				Bitmap bitmap = loader.loadImage("http://www.learnsite.example/" + arr2[2]);
				if(bitmap != null) {
					ec.setCourseBitmap(bitmap);
				}
				list.add(ec);
			} 
		}
		return list;
	}

	/**
	 * Builds an initial string by taking the first letter of the first pinyin reading of each
	 * Chinese character and copying other characters unchanged. For example, "北京" gives "b" from
	 * "bei3" and "j" from "jing1", so the result is "bj". pinyin4j returns null for non-Chinese
	 * characters, which is what routes "A1" to the else branch unchanged.
	 */
	public static String  getPinYinHeadChar(String str){
		String convert = "";
		for(int j = 0; j < str.length(); j++){
			char word = str.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if(pinyinArray != null){
				convert += pinyinArray[0].charAt(0);
			}else{
				convert += word;
			}
		}
		return convert;
	}

	//按省份解析试题
	public static ArrayList<ExamPaperProvince> getAllExamByProvince(String data) {
		ArrayList<ExamPaperProvince> list = new ArrayList<ExamPaperProvince>();
		// Input is "total,province|total,province|...". Each entry must have at least two comma
		// parts.
		String[] arr1 = data.split("\\|");
		for(int i=0; i<arr1.length; i++){
			String[] arr2 = arr1[i].split(",");
			// The first pass collects every province except the one named "其他", so it can be added
			// after sorting.
			if(!"其他".equals(arr2[1])) {
				ExamPaperProvince province = new ExamPaperProvince();
				province.setTotal(arr2[0]);  
				province.setProvince(arr2[1]);  //省份
				province.setFirstLetter(getPinYinHeadChar(arr2[1]));//省份首字母
				list.add(province);
			}
		}
		//看省份 首字母进行排序
		Collections.sort(list);
		// A second pass appends the "其他" entries after the sorted ones, so they always sit at the
		// end.
		for(int i=0; i<arr1.length; i++){
			String[] arr2 = arr1[i].split(",");
			if("其他".equals(arr2[1])) {
				ExamPaperProvince province = new ExamPaperProvince();
				province.setTotal(arr2[0]);  
				province.setProvince(arr2[1]);  //省份
				province.setFirstLetter(getPinYinHeadChar(arr2[1]));//省份首字母
				list.add(province);
			}
		}
		return list;
	}

	//首页banner
	public static ArrayList<Map<String, Object>> getHomeBanner(String data, final Activity activity) {
		final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<field name=\"type\">", "");
		data = data.replace("</field>", ":");
		data = data.replace("<field name=\"knwpoint\">", "");
		data = data.replace("<field name=\"describe\">", "");
		data = data.replace("<field name=\"picurl\">", "");
		// After this step each record reads "type:knowpoint:describe:picurl" and records are split
		// on ';'.
		data = data.replace(":;", ";");
		String[] arr1 = data.split(";");

		for(int i=0; i<arr1.length; i++){
			String[] arr2 = arr1[i].split(":");
			// Final so the load callback can still write into this same map after it has been
			// added to the returned list.
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", arr2[0]);  
			map.put("knowpoint", arr2[1]);  
			map.put("describe", arr2[2]);  
			map.put("picurl", arr2[3]);

			// 解析图片
			AsyncImageLoader loader = new AsyncImageLoader(activity);
			loader.setSaveDir("/banner/");
			loader.setNewBmpWidth(WelcomeActivity.screenWidth);
			final String path = "http://video1.learnsite-media.example:88/img/banner/"+arr2[3];
			// The bitmap may arrive through the returned value or later through the callback.
			// Either path stores it under "bitmap" and sets the shared Constants.BANNER_HEIGHT, so
			// with several banners the last one loaded decides the height.
			Bitmap bm = loader.loadImage(path, new AsyncImageLoader.Callback(){
				@Override
				public void imageLoaded(String imagePath, Bitmap bitmap) {
					if(bitmap!=null){
						Constants.BANNER_HEIGHT = getBannerHeight(bitmap);
						map.put("bitmap", bitmap);
					}
				}
			});
			if(bm != null){
				Constants.BANNER_HEIGHT = getBannerHeight(bm);
				map.put("bitmap", bm);
			}
			list.add(map);
		}
		return list;
	}



	//价格解析
	//  max
	//<records><record><field name="describe1">?</field><field name="describe2">?</field><field name="describe3">?</field>
	// <field name="price1">?</field><field name="price2">?</field><field name="price3">?</field></record></records> 
	//  正常
	//  abc,def,abc,def,abc,def,
	public static ArrayList<AppPrice> getAppPrice(String data, Context context) {
		ArrayList<AppPrice> list = new ArrayList<AppPrice>();

		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", "");
		data = data.replace("<field name=\"describe1\">", "");
		data = data.replace("<field name=\"describe2\">", "");
		data = data.replace("<field name=\"describe3\">", "");
		data = data.replace("<field name=\"price1\">", "");
		data = data.replace("<field name=\"price2\">", "");
		data = data.replace("<field name=\"price3\">", "");
		data = data.replace("</field>", ":"); 
		// An empty response shows a toast and returns an empty list rather than throwing.
		if("".equals(data)) {
			Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
		} else {
			// Drops the trailing ':' left by the last "</field>". For example,
			// "90:30:180:50:365:88:" becomes three pairs: (90,30), (180,50) and (365,88).
			data = data.substring(0, data.length()-1);
			String arr1[] = data.split(":");//使用时长,价格
			// Integer division ignores an odd leftover value. Pair i gets card name cardNames[i]
			// and asset image img/card0i.png.
			for(int i = 0; i < arr1.length/2; i++) {
				AppPrice appPrice = new AppPrice();
				appPrice.setUseTime(arr1[i*2]);
				appPrice.setPrice(arr1[i*2+1]);
				appPrice.setCardName(cardNames[i]); //季卡， 半年， 年卡
				try {
					InputStream in = context.getAssets().open("img/card0"+i+".png");
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if(bmp != null) {
						appPrice.setBuyImg(ZentavexUtil.getScaledBitmap(bmp,WelcomeActivity.screenWidth));
					}
				} catch (IOException e) {e.printStackTrace();}	
				list.add(appPrice);
			}
		}
		return list;
	}



	//获取 首页 最新视频
	//<records><record><field name="questionno">SKYX01001002000007</field><field name="qname">视频讲解</field><field name="maker"></field><field name="purl">/u/cms/video/201304/08180032imo.jpg</field><field name="describe">这是高中数学第10讲高圆，集合完全归纳法的讲解第二节课正余弦定理</field><field name="duration">2649</field><field name="clickno">1650</field><field name="evaluationno">40</field><field name="evaluation">200.0</field>
	public static ArrayList<QuestionHomeVideo> getAllHomeVideos(String data, final Activity activity) {
		ArrayList<QuestionHomeVideo> list = new ArrayList<QuestionHomeVideo>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<field name=\"questionno\">", "");
		data = data.replace("</field>", ":");
		data = data.replace("<field name=\"qname\">", "");
		data = data.replace("<field name=\"maker\">", "");
		data = data.replace("<field name=\"purl\">", "");
		data = data.replace("<field name=\"describe\">", "");
		data = data.replace("<field name=\"duration\">", "");
		data = data.replace("<field name=\"clickno\">", "");
		data = data.replace("<field name=\"evaluationno\">", "");
		data = data.replace("<field name=\"evaluation\">", "");
		data = data.replace(":;", ";");

		// Strips the final ';' before splitting. The response must be non-empty, or substring gets
		// a negative end and throws.
		String arr[] = data.substring(0, data.length()-1).split(";");
		int size;
		if(arr.length<VIDEO_NUM) {
			size = arr.length;
		}else{
			size = VIDEO_NUM;
		}
		for(int i=0; i<size; i++) {
			String arr2[] = arr[i].split(":");
			final QuestionHomeVideo qhv = new QuestionHomeVideo();
			qhv.setQuestionno(arr2[0]);  		//编号
			qhv.setQname(arr2[1]);
			qhv.setPurl(arr2[3]);

			// The thumbnail's file name (text after the last '/') is first looked up among bundled
			// assets under img/.
			String fileName = arr2[3].substring(arr2[3].lastIndexOf("/")+1);
			try {
				InputStream in = activity.getAssets().open("img/" + fileName);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				// getBitmap recycles bmp, so bmp must not be used after this call.
				qhv.setBmp(getBitmap(bmp));
			} catch (IOException e) {
				// 本地没有图片时从网络加载
				AsyncImageLoader loader = new AsyncImageLoader(activity);
				loader.setSaveDir("/iaskuexe/icon/");
				loader.setNewBmpWidth(WelcomeActivity.screenWidth/2);
				Bitmap  bm = loader.loadImage("http://video1.learnsite-media.example:88/"+arr2[3], new AsyncImageLoader.Callback() {
					@Override
					public void imageLoaded(String imagePath, Bitmap bitmap) {
						if(bitmap!=null) qhv.setBmp(bitmap);
					}
				});
				if(bm != null) {
					qhv.setBmp(bm);
				}
			}

			qhv.setDescribe(arr2[4]);
			qhv.setMaker(arr2[2]);
			qhv.setDuration(arr2[5]);
			qhv.setClickno(arr2[6]);
			qhv.setEvaluationno(arr2[7]);
			qhv.setEvaluation(arr2[8]);
			list.add(qhv);
		}
		return list;
	}

	/**
	 * The banner height is taken as the raw bitmap height, whatever width the loader scaled it to.
	 */
	private static int getBannerHeight(Bitmap bmp) {
		return bmp.getHeight();
	}

	/**
	 * Scales to half the screen width and keeps the aspect ratio. For example, 400x300 on a
	 * 720-pixel screen gives a scale of 0.75, a width of 360 and a height of 270. The scaled copy
	 * is made as an immutable ARGB_8888 bitmap before the source is recycled.
	 */
	private static Bitmap getBitmap(Bitmap bmp) {
		int oldWidth = bmp.getWidth();
		int oldHeight = bmp.getHeight();
		float scale = ((float)oldHeight)/oldWidth;
		int newWidth = WelcomeActivity.screenWidth/2;
		int newHeight = (int) (newWidth*scale);
		Bitmap thumb_bm = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false).copy(Bitmap.Config.ARGB_8888, false); //非常重要
		bmp.recycle();
		return thumb_bm;
	}

	//获取用户信息
	public static UserInfo getUserInfo(String data, SharedPreferences.Editor editor) {
		UserInfo info = new UserInfo();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", "");
		data = data.replace("<truename>", "");			
		data = data.replace("</truename>", "&");
		data = data.replace("<tel>", "");
		data = data.replace("</tel>", "&");
		data = data.replace("<email>", "");
		data = data.replace("</email>", "&");		
		data = data.replace("<intime>", "");		
		data = data.replace("</intime>", "&");		
		data = data.replace("<validate>", "");
		data = data.replace("</validate>", "");
		// The four closing tags become '&' and the last value has none, so the split yields name,
		// tel, email, register time and validity, in that order.
		String[] arr = data.split("&");

		info.setTruename(arr[0]);
		info.setTel(arr[1]);
		info.setEmail(arr[2]);
		info.setRegist_time(arr[3]);
		info.setValidate_time(arr[4]);

		// Only the editor is filled, and it is never committed here, so the caller must commit or
		// apply it. The email is not stored.
		editor.putString("truename", arr[0]);
		editor.putString("telphone", arr[1]);
		editor.putString("start_time", arr[3]);
		editor.putString("end_time", arr[4]);

		return info;

	}

	//默认题目解析（number）
	public static ArrayList<Question> getDefaultQuestions(String data, Handler handler) {
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<field name=\"试题id\">", "");
		data = data.replace("</field>", ":");
		// These tags carry a space before '>', and only tags written exactly like this are
		// removed.
		data = data.replace("<field name=\"题目类型\" >", "");
		data = data.replace("<field name=\"视频解答\" >", "");
		data = data.replace("<field name=\"附件\" >", "");
		data = data.replace(":;", ";");
		// Removes the trailing ';' of the last record. An empty response makes substring throw.
		data = data.substring(0, data.length()-1);

		ArrayList<Question> questionIds = new ArrayList<Question>();
		String[] arr1 = data.split(";");
		for(String str:arr1) {
			// Only the id and type are used; any further fields in the record are ignored.
			String[] arr2 = str.split(":");	
			Question que = new Question();
			que.setQuestionno(arr2[0]);//题目id
			que.setQuestiontype(arr2[1]);//题目类型
			questionIds.add(que);
		}
		return questionIds;
	}

	//题目条目解析    编号:内容:试题数量
	public static ArrayList<QuestionKnowpoint> getQueCategories(String data) {
		ArrayList<QuestionKnowpoint> list = new ArrayList<QuestionKnowpoint>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<field name=\"编号\">", "");
		data = data.replace("<field name=\"试题数量\">", "");
		data = data.replace("</field>", ":");
		data = data.replace("<field name=\"内容\">", "");
		data = data.replace(":;", ";");
		// An empty response returns an empty list. Level comes from the id's ending: "00" is level
		// 0, any other "0" is level 1, and everything else is level 2.
		if(!"".equals(data)) {
			data = data.substring(0, data.length()-1);
			String[] arr1 = data.split(";");
			// These hold the most recent level-0 and level-1 entries and become the parents of the
			// entries that follow. The input must therefore list each parent before its children.
			String parentId1 = "";
			String parentId2 = "";
			String parentName1 = "";
			String parentName2 = "";		

			for(int i=0; i<arr1.length; i++) {
				QuestionKnowpoint category = new QuestionKnowpoint();
				String[] arr2 = arr1[i].split(":");
				category.setId(arr2[0]);//编号
				category.setOutlineTitle(arr2[1]);
				// Each record needs a third field that parses as an int, or the call throws
				// NumberFormatException.
				category.setCategoryCount(Integer.parseInt(arr2[2]));//试题数量
				if(arr2[0].endsWith("00")) {
					category.setLevel(0);//第1级
					parentId1 = arr2[0];
					parentName1 = arr2[1];
					category.setParent("");
					category.setParentName("");
					category.setExpanded(false);
					category.setMhasChild(true);
					category.setMhasParent(false);
					category.setTextSize(TEXT_SIZE1);
					list.add(category);
				} else if(arr2[0].endsWith("0")) {
					category.setLevel(1);//第2级
					parentId2 = arr2[0];
					parentName2 = arr2[1];
					category.setParent(parentId1);
					category.setParentName(parentName1);
					category.setExpanded(false);
					category.setMhasChild(true);
					category.setMhasParent(true);
					category.setParentName(arr2[1]);
					category.setTextSize(TEXT_SIZE2);
					// A level-1 entry is marked childless when it is the last record or when the
					// next id starts with different first two characters.
					if((i+1)<arr1.length) {
						String[] arr3 = arr1[i+1].split(":");
						if(!arr2[0].substring(0, 2).equals(arr3[0].substring(0, 2))) {
							category.setMhasChild(false);
						}
					}else if(i == (arr1.length-1)) {
						category.setMhasChild(false);
					}
					list.add(category);
				} else{
					category.setLevel(2);//第3级
					category.setParent(parentId2);
					category.setParentName(parentName2);
					category.setExpanded(false);
					category.setMhasChild(false);
					category.setMhasParent(true);
					category.setTextSize(TEXT_SIZE3);
					list.add(category);
				}
			}
		}
		return list;
	}

	//根据 id 获取 question  
	public static ArrayList<Question> getQuestionById(Context context, String data) {
		ArrayList<Question> questions = new ArrayList<Question>();
		// A response starting with "anyType" yields an empty list. Otherwise each ';' record must
		// be "questionno:type:hasVideo".
		if(!data.startsWith("anyType")) {
			String[] arr1 = data.split(";");
			for(int i=0; i<arr1.length; i++) {
				String[] arr2 = arr1[i].split(":");
				Question que = new Question();
				que.setQue_Index(i);
				que.setQuestionno(arr2[0]);
				que.setQuestiontype(arr2[1]);
				que.setIsHasVideo(arr2[2]);
				questions.add(que);
			}
			//将 已做对 的 题目放到最底部
			ArrayList<Question> originalOrder = (ArrayList<Question>) questions.clone();
			for(int i=0; i<originalOrder.size(); i++) {
				if(isRight(originalOrder.get(i).getQuestionno(), context)) {
					Question que = questions.remove(i);//如果正确 题目移到末尾
					questions.add(que);
					questions.add(i, null);//补上空缺的题目
				}
			}

			ArrayList<Question> ordered = new ArrayList<Question>();
			for(int i=0; i<questions.size(); i++) {
				if(questions.get(i) != null) {
					ordered.add(questions.get(i));
				}
			}
			return ordered;
		}
		return questions;
	}

	/**
	 *		 还要看是否做对
	 * @param questionno
	 * @param context
	 * @return
	 */
	private static boolean isRight(String questionno, Context context) {
		// A new DAO is opened for each lookup, once per question in getQuestionById.
		QuestionErrorDao dao = new QuestionErrorDao(context);
		return dao.isRight(questionno);
	}

	//根据搜索后 返回 的结果解析
	public static ArrayList<Question> getSearchQuestions(String data) {
		ArrayList<Question> searchQuestions = new ArrayList<Question>();
		// Input is plain "questionno:type:hasVideo;" records. Que_Index records each one's
		// position in the response.
		String[] arr1 = data.split(";");
		for(int i=0; i<arr1.length; i++) {
			String[] arr2 = arr1[i].split(":");
			Question que = new Question();
			que.setQue_Index(i);
			que.setQuestionno(arr2[0]);
			que.setQuestiontype(arr2[1]);
			que.setIsHasVideo(arr2[2]);
			searchQuestions.add(que);
		}
		return searchQuestions;
	}

	//解析所有试题
	public static ArrayList<ExamPaper> getAllExam(String data) {
		ArrayList<ExamPaper> exams = new ArrayList<ExamPaper>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		// This response uses single-quoted attribute tags and '&' as the field separator.
		data = data.replace("<field name='eid'>", "");
		data = data.replace("</field>", "&");
		data = data.replace("<field name='examname'>", "");
		data = data.replace("<field name='questionno'>", "");
		// Each question-type tag is replaced by its type name and ':', so its field reads
		// "type:value:no1,no2".
		data = data.replace("<field name='单选题'>", "单选题:");
		data = data.replace("<field name='多选题'>", "多选题:");
		data = data.replace("<field name='填空题'>", "填空题:");
		data = data.replace("<field name='解答题'>", "解答题:");
		// Removes the comma left after the last number in a list, then the '&' before each record
		// end.
		data = data.replace(",&", "&");
		data = data.replace("&;", ";");
		if(!"".equals(data)) {
			String[] arr1 = data.split(";");
			for(int i=0; i<arr1.length; i++) {
				ExamPaper exam = new ExamPaper();
				String[] arr2 = arr1[i].split("&");
				exam.setExamid(arr2[0]);
				exam.setExamname(arr2[1]);
				ArrayList<ExamQuestion> examQues = new ArrayList<ExamQuestion>();
				//每次一循环都是一种题目的编号
				for(int j=2; j<arr2.length; j++) {
					ExamQuestion examQue = new ExamQuestion();
					String[] arr3 = arr2[j].split(":");
					examQue.setQuestionType(arr3[0]);
					examQue.setQuestionValue(arr3[1]);
					String[] queArr = arr3[2].split(",");
					examQue.setQuestionnos(queArr);
					examQues.add(examQue);
				}
				exam.setExamQuestions(examQues);
				exams.add(exam);
			}
		}
		return exams;
	}


	//解析查询视频题目结果
	//<records><result><field name="制作人"></field><field name="试题编号">SKYX01001002000075</field><field name="缩略图链接">/u/cms/video/201304/17133500jjac.jpg</field><field name="视频时长">3120</field><field name="点击次数">1747</field><field name="评价次数">45</field><field name="评价总分">180.0</field></result><total>3</total></records>
	public static ArrayList<QuestionVideoItem> getVideoList(String data) {
		ArrayList<QuestionVideoItem> list = new ArrayList<QuestionVideoItem>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<result>", "");
		// Both result and total end up as ';'-separated segments, and the total's closing tag
		// becomes ':'.
		data = data.replace("</result>", ";");
		data = data.replace("<field name=\"制作人\">", "");
		data = data.replace("<total>", "");
		data = data.replace("</total>", ":");
		data = data.replace("<field name=\"试题编号\">", "");
		data = data.replace("<field name=\"缩略图链接\">", "");
		data = data.replace("<field name=\"视频时长\">", "");
		data = data.replace("<field name=\"点击次数\">", "");
		data = data.replace("<field name=\"评价次数\">", "");
		data = data.replace("<field name=\"评价总分\">", "");
		data = data.replace("</field>", ":");
		data = data.replace(":;", ";");
		String[] arr1 = data.split(";");

		// The loop starts at 1, leaving the first ';' segment out.
		for(int i=1; i<arr1.length; i++) {
			String[] arr2 = arr1[i].split(":");
			QuestionVideoItem qvi = new QuestionVideoItem();
			qvi.queVideoProducer = arr2[0];
			qvi.queId = arr2[1];
			qvi.queVideoImgPath = arr2[2];
			URL url;
			try {
				// Reads the thumbnail with a blocking network request for every item, on whatever
				// thread calls this method.
				url = new URL("http://www.learnsite-media.example"+arr2[2]);
				URLConnection con = url.openConnection();
				InputStream in = con.getInputStream();
				// Any failure in the fetch or decode is only logged and leaves the bitmap unset
				// for that item. The stream is closed either way.
				try {
					qvi.queVideoBm = Bitmap.createBitmap(BitmapFactory.decodeStream(in));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The fourth field is the duration, converted by ZentavexUtil.parseTime.
			qvi.queVideoTime = ZentavexUtil.parseTime(arr2[3]);
			list.add(qvi);
		}
		return list;
	}

	//解析热门试题
	//TZ00001000000010:SKYX01001001000001;TZ00001000000022:SKYX01001002000001;TZ00001000000003:SKYX01001003000003;
	public static ArrayList<Question> getHotQuestions(String data) {
		ArrayList<Question> hotQues = new ArrayList<Question>();
		String[] arr1 = data.split(";");
		for(int i=0; i<arr1.length; i++) {
			// Records are "type:questionno". The type comes first, the reverse of the other
			// question formats.
			String[] arr2 = arr1[i].split(":");
			Question que = new Question();
			que.setQuestionno(arr2[1]);
			que.setQuestiontype(arr2[0]);
			hotQues.add(que);
		}
		return hotQues;
	}

	//题目条目解析    编号:内容:试题数量
	public static ArrayList<QuestionKnowpoint> getQueCategoriesWithoutCount(String data) {
		ArrayList<QuestionKnowpoint> list = new ArrayList<QuestionKnowpoint>();
		data = data.replace("<records>", "");
		data = data.replace("</records>", "");
		data = data.replace("<record>", "");
		data = data.replace("</record>", ";");
		data = data.replace("<field name=\"编号\">", "");
		// The count tag is still removed, so responses that include counts parse too; the count
		// ends up as an ignored third field.
		data = data.replace("<field name=\"试题数量\">", "");
		data = data.replace("</field>", ":");
		data = data.replace("<field name=\"内容\">", "");
		data = data.replace(":;", ";");
		if(!"".equals(data)) {
			data = data.substring(0, data.length()-1);
			String[] arr1 = data.split(";");
			String parentId1 = "";
			String parentId2 = "";

			for(int i=0; i<arr1.length; i++) {
				QuestionKnowpoint category = new QuestionKnowpoint();
				String[] arr2 = arr1[i].split(":");
				category.setId(arr2[0]);//编号
				category.setOutlineTitle(arr2[1]);
				if(arr2[0].endsWith("00")) {
					category.setLevel(0);//第1级
					parentId1 = arr2[0];
					category.setParent("");
					category.setExpanded(false);
					category.setMhasChild(true);
					category.setMhasParent(false);
					category.setTextSize(TEXT_SIZE1);
					list.add(category);
				} else if(arr2[0].endsWith("0")) {
					category.setLevel(1);//第2级
					parentId2 = arr2[0];
					category.setParent(parentId1);
					category.setExpanded(false);
					category.setMhasChild(true);
					category.setMhasParent(true);
					category.setTextSize(TEXT_SIZE2);
					// A level-1 entry is marked childless when it is the last record or when the
					// next id starts with different first two characters.
					if((i+1)<arr1.length) {
						String[] arr3 = arr1[i+1].split(":");
						if(!arr2[0].substring(0, 2).equals(arr3[0].substring(0, 2))) {
							category.setMhasChild(false);
						}
					}else if(i == (arr1.length-1)) {
						category.setMhasChild(false);
					}
					list.add(category);
				} else{
					category.setLevel(2);//第3级
					category.setParent(parentId2);
					category.setExpanded(false);
					category.setMhasChild(false);
					category.setMhasParent(true);
					category.setTextSize(TEXT_SIZE3);
					list.add(category);
				}
			}
		}
		return list;
	}



}
