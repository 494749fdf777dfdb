/*
 * Tests of parsing service XML into course and home-video lists. course() and homeVideos() build
 * record strings field by field. The last test calls the GetHotVideo1 web service through SoapUtil
 * and checks that the position-based parser in ZentavexManager agrees with the name-based one in
 * ZentavexManagerByXml.
 */
package com.zentavex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentavex.TestSupport;
import com.zentavex.entity.ExcellentCourse;
import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.util.SoapUtil;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.ksoap2.serialization.SoapObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 名师课程与首页视频的解析规则 */
@RunWith(RobolectricTestRunner.class)
public class VideoListRulesTest {

	@BeforeClass
	public static void startService() {
		TestSupport.server();
	}

	/**
	 * Field order matters because the parser reads fields by position, so names and values must
	 * stay aligned index by index. The last three values are the same for every record.
	 */
	private static String course(String maker, String no, String pic, int len, int clicks) {
		String[] names = { "制作人", "试题编号", "缩略图链接", "视频时长", "点击次数", "评价次数", "评价总分", "视频链接" };
		String[] values = { maker, no, pic, String.valueOf(len), String.valueOf(clicks), "3", "12.0", "videos/x.mp4" };
		StringBuilder sb = new StringBuilder("<record>");
		for (int i = 0; i < names.length; i++) {
			sb.append("<field name=\"").append(names[i]).append("\">").append(values[i]).append("</field>");
		}
		return sb.append("</record>").toString();
	}

	@Test
	public void excellentCoursesReadFieldsByPosition() {
		WelcomeActivity.screenWidth = 480;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A total element is followed by two records for makers "wang" and "li".
		String xml = "<records><total>2</total>" + course("wang", "30001", "u/cms/video/c30001.jpg", 125, 1747)
				+ course("li", "30002", "u/cms/video/c30002.jpg", 3725, 1260) + "</records>";
		// The activity is passed both as context and as the third argument, which the parser call
		// requires.
		ArrayList<ExcellentCourse> list = ZentavexManager.getExcellentCourses(activity, xml, activity);
		assertEquals(2, list.size());
		ExcellentCourse c = list.get(0);
		assertEquals("30001", c.getCourseno());
		assertEquals("wang", c.getCourseProduct());
		assertEquals("u/cms/video/c30001.jpg", c.getCourseUrl());
		assertNotNull(c.getCourseBitmap()); // www.learnsite.example/ + 链接
		// 时长：分、秒各补足两位，分不进位到小时
		assertEquals("时长  02:05", c.getVideoLengthString());
		// 3725 s is 62 min 5 s and is shown as 62:05, not carried into hours; 125 s is 2 min 5 s
		// and is shown as 02:05.
		assertEquals("时长  62:05", list.get(1).getVideoLengthString());
		assertEquals("li", list.get(1).getCourseProduct());
		// 没有记录
		assertTrue(ZentavexManager.getExcellentCourses(activity, "<records><total>0</total></records>", activity)
				.isEmpty());
	}

	/**
	 * Record i gets questionno 10000+i and maker "m"+i, so homeVideos(8) runs 10001 to 10008 and
	 * m1 to m8.
	 */
	private static String homeVideos(int n) {
		StringBuilder sb = new StringBuilder("<records>");
		for (int i = 1; i <= n; i++) {
			sb.append("<record><field name=\"questionno\">").append(10000 + i)
					.append("</field><field name=\"maker\">m").append(i).append("</field></record>");
		}
		return sb.append("</records>").toString();
	}

	@Test
	public void homeVideosKeepFirstSix() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<QuestionHomeVideo> list = ZentavexManagerByXml.getAllHomeVideos(homeVideos(8), activity);
		// Of eight records only the first six are kept, in document order, so the last one kept is
		// 10006 with maker "m6".
		assertEquals(6, list.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(String.valueOf(10001 + i), list.get(i).getQuestionno());
		}
		assertEquals("m6", list.get(5).getMaker());
		// With fewer than six records all are kept; with none the list is empty.
		assertEquals(3, ZentavexManagerByXml.getAllHomeVideos(homeVideos(3), activity).size());
		assertTrue(ZentavexManagerByXml.getAllHomeVideos("<records></records>", activity).isEmpty());
	}

	@Test
	public void homeVideosByPositionReadTheServiceOrder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The request sends class name, subject name and a single space as qbank.
		SoapObject request = new SoapObject("http://203.0.113.10/", "GetHotVideo1");
		request.addProperty("classname", "高中");
		request.addProperty("subjectname", "数学");
		request.addProperty("qbank", " ");
		// The result XML is read from the GetHotVideo1Result property of the SOAP response.
		String xml = SoapUtil.callWebService(request, "http://video1.quizservice.example:881/service1.asmx",
				"http://203.0.113.10/GetHotVideo1").getProperty("GetHotVideo1Result").toString();
		// 按位置读的解析与按字段名读的一致：questionno qname maker purl describe ...
		ArrayList<QuestionHomeVideo> byName = ZentavexManagerByXml.getAllHomeVideos(xml, activity);
		ArrayList<QuestionHomeVideo> byPos = ZentavexManager.getAllHomeVideos(xml, activity);
		assertEquals(6, byPos.size());
		assertEquals("li", byPos.get(0).getMaker());
		// The two parsers must agree entry by entry on question number and maker.
		for (int i = 0; i < 6; i++) {
			assertEquals(byName.get(i).getQuestionno(), byPos.get(i).getQuestionno());
			assertEquals(byName.get(i).getMaker(), byPos.get(i).getMaker());
		}
	}
}
