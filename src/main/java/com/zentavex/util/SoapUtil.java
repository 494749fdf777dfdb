/*
 * A small SOAP 1.1 client over HttpURLConnection that uses SoapObject only to hold a method name,
 * a namespace and properties. callWebService builds the envelope with buildEnvelope, POSTs it as
 * UTF-8 with a SOAPAction header and reads the whole reply. parseResponse then turns the first
 * element inside Body into a SoapObject whose properties are the texts of its direct children. Any
 * exception or non-200 status yields null.
 */
package com.zentavex.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SOAP 1.1 调用：请求按方法名和参数拼成信封，POST 到服务地址，
 * 应答中 <方法名Response> 的子元素成为返回对象的属性。
 */
public class SoapUtil {
	private static final int TIMEOUT = 15000;

	/**
	 * 调用Web Service
	 * @param request 方法及参数
	 * @param url 服务地址
	 * @param soapAction SOAPAction头
	 * @return 应答对象，失败时返回null
	 */
	public static SoapObject callWebService(SoapObject request, String url, String soapAction) {
		HttpURLConnection con = null;
		try {
			// The body is encoded first so that its exact byte count can be given to fixed-length
			// streaming mode below.
			byte[] body = buildEnvelope(request).getBytes("UTF-8");
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction);
			// The declared length must equal the bytes written next; a mismatch makes the write or
			// the request fail.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = in.read(b)) != -1) {
				buf.write(b, 0, len);
			}
			in.close();
			return parseResponse(new String(buf.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static String buildEnvelope(SoapObject request) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
				.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<soap:Body>");
		// Example: a method M with namespace N and property userid=u becomes <M
		// xmlns="N"><userid>u</userid></M>.
		sb.append('<').append(request.getName()).append(" xmlns=\"")
				.append(escape(request.getNamespace())).append("\">");
		// Property values are escaped but names are written as given; a null value becomes an
		// empty element such as <x></x>.
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			sb.append('<').append(name).append('>');
			if (value != null) {
				sb.append(escape(value.toString()));
			}
			sb.append("</").append(name).append('>');
		}
		sb.append("</").append(request.getName()).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities; for example a&b becomes a&amp;b.
	 */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Body的第一个子元素为<方法名Response>，其子元素按名称和文本成为属性，
	 * 没有文本的元素读作"anyType{}"。
	 */
	private static SoapObject parseResponse(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness makes getName return the local name "Body" without the soap: prefix,
		// which the check for Body relies on.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		SoapObject result = null;
		// Properties are the elements one level below this depth; the text of elements nested
		// deeper inside a property is appended to that property's value.
		int responseDepth = -1;
		String propName = null;
		StringBuilder text = null;
		boolean inBody = false;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if (result == null) {
					if (inBody) {
						// The first start tag after Body, such as the <MethodResponse> element,
						// becomes the result object.
						result = new SoapObject(parser.getNamespace(), parser.getName());
						responseDepth = parser.getDepth();
					} else if ("Body".equals(parser.getName())) {
						inBody = true;
					}
				} else if (parser.getDepth() == responseDepth + 1) {
					propName = parser.getName();
					text = new StringBuilder();
				}
			} else if (event == XmlPullParser.TEXT) {
				// Whitespace between property elements is not collected, because text is null
				// outside a property.
				if (text != null) {
					text.append(parser.getText());
				}
			} else if (event == XmlPullParser.END_TAG) {
				if (result != null && parser.getDepth() == responseDepth + 1 && propName != null) {
					String value = text.toString();
					// An element with no text, such as <x/>, gets SoapObject.EMPTY instead of an
					// empty string.
					result.addProperty(propName, value.length() == 0 ? SoapObject.EMPTY : value);
					propName = null;
					text = null;
				} else if (result != null && parser.getDepth() == responseDepth) {
					// Parsing stops at the response element's end tag, so anything after it is
					// ignored.
					break;
				}
			}
			event = parser.next();
		}
		// The result is null when the reply has no Body or Body contains no element.
		return result;
	}
}
