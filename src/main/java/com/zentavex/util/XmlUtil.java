/*
 * Wraps an XML string in a new pull parser that is not namespace aware, returning null instead of
 * throwing when the factory fails.
 */
package com.zentavex.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML解析工具
 */
public class XmlUtil {

	/**
	 * 得到以xml文本为输入的解析器
	 * @param xml
	 * @return 解析器，出错时返回null
	 */
	public static XmlPullParser getXmlPullParser(String xml) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			return parser;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
