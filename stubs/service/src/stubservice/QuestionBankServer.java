// Stand-in for the question-bank server (题库服务), which can't be had: tests and the start launch it
// in-process. It listens on 127.0.0.1 ports 881, 88 and 80, answers by path whatever the host name, and
// computes every reply from stubs/service/data/questionbank.txt and the request.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QuestionBankServer {
	private static final int[] PORTS = {881, 88, 80};
	private static QuestionBankServer instance;

	/** 用户 */
	public static class User {
		public String userid, password, truename, tel, email, intime, validate;
	}

	/** 知识点：level 与 parent 按应用的规则由编号和顺序得出 */
	public static class Point {
		public String bank, id, title, parent;
		public int level;
	}

	/** 试题：places 为 {题库, 知识点} */
	public static class Question {
		public String qno, type, video, text, answer, analysis;
		public List<String[]> places = new ArrayList<String[]>();
	}

	private final Map<String, String> config = new HashMap<String, String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<String[]> banks = new ArrayList<String[]>();
	private final List<Point> points = new ArrayList<Point>();
	private final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	private final List<String[]> papers = new ArrayList<String[]>();
	private final List<String[]> prices = new ArrayList<String[]>();
	private final List<String[]> banners = new ArrayList<String[]>();
	private final List<String[]> hotVideos = new ArrayList<String[]>();
	private final List<String[]> courses = new ArrayList<String[]>();
	private final List<String> shortLinks = new ArrayList<String>();
	private int version;

	/**
	 * Starts the service once per JVM (data file from -Dquestionbank.data, default
	 * stubs/service/data/questionbank.txt under the working directory) and returns it.
	 */
	public static synchronized QuestionBankServer start() {
		if (instance != null) {
			return instance;
		}
		try {
			final QuestionBankServer s = new QuestionBankServer();
			s.load(System.getProperty("questionbank.data", "stubs/service/data/questionbank.txt"));
			System.setProperty("java.awt.headless", "true");
			final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "question-bank");
					t.setDaemon(true);
					return t;
				}
			});
			final IOException[] failure = new IOException[1];
			// 在守护线程里启动，服务的分发线程随之为守护线程，不拦住 JVM 退出
			Thread starter = new Thread(new Runnable() {
				public void run() {
					try {
						HttpHandler handler = new HttpHandler() {
							public void handle(HttpExchange ex) throws IOException {
								s.handle(ex);
							}
						};
						for (int port : PORTS) {
							HttpServer server = HttpServer.create(
									new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
							server.createContext("/", handler);
							server.setExecutor(pool);
							server.start();
						}
					} catch (IOException e) {
						failure[0] = e;
					}
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			if (failure[0] != null) {
				throw failure[0];
			}
			instance = s;
			return s;
		} catch (Exception e) {
			throw new RuntimeException("question-bank stand-in failed to start: " + e, e);
		}
	}

	public synchronized int getVersion() {
		return version;
	}

	/** The version that /download/version.xml reports (the app's versionCode is 1). */
	public synchronized void setVersion(int version) {
		this.version = version;
	}

	/** The user as the service holds it (fields may be changed, e.g. validate). */
	public synchronized User getUser(String userid) {
		return users.get(userid);
	}

	public synchronized Question getQuestion(String qno) {
		return questions.get(qno);
	}

	public String getQuePath() {
		return config.get("que_path");
	}

	// ---------------------------------------------------------------- data file

	private void load(String file) throws IOException {
		String section = "";
		Map<String, Point[]> lastParents = new HashMap<String, Point[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1);
				continue;
			}
			if ("config".equals(section)) {
				int eq = line.indexOf('=');
				config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				continue;
			}
			String[] f = line.split("\\|", -1);
			if ("users".equals(section)) {
				User u = new User();
				u.userid = f[0];
				u.password = f[1];
				u.truename = f[2];
				u.tel = f[3];
				u.email = f[4];
				u.intime = f[5];
				u.validate = f[6];
				users.put(u.userid, u);
			} else if ("banks".equals(section)) {
				banks.add(f);
			} else if ("points".equals(section)) {
				Point p = new Point();
				p.bank = f[0];
				p.id = f[1];
				p.title = f[2];
				Point[] last = lastParents.get(p.bank);
				if (last == null) {
					last = new Point[2];
					lastParents.put(p.bank, last);
				}
				if (p.id.endsWith("00")) {
					p.level = 0;
					last[0] = p;
				} else if (p.id.endsWith("0")) {
					p.level = 1;
					p.parent = last[0] == null ? null : last[0].id;
					last[1] = p;
				} else {
					p.level = 2;
					p.parent = last[1] == null ? null : last[1].id;
				}
				points.add(p);
			} else if ("questions".equals(section)) {
				Question q = new Question();
				q.qno = f[0];
				q.type = f[1];
				for (String place : f[2].trim().split("\\s+")) {
					q.places.add(place.split(":"));
				}
				q.video = f[3];
				q.text = f[4];
				q.answer = f[5];
				q.analysis = f[6];
				questions.put(q.qno, q);
			} else if ("papers".equals(section)) {
				papers.add(f);
			} else if ("prices".equals(section)) {
				prices.add(f);
			} else if ("banners".equals(section)) {
				banners.add(f);
			} else if ("hotvideos".equals(section)) {
				hotVideos.add(f);
			} else if ("courses".equals(section)) {
				courses.add(f);
			}
		}
		version = Integer.parseInt(config.get("version"));
	}

	private Point point(String bank, String id) {
		for (Point p : points) {
			if (p.bank.equals(bank) && p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** Whether point id of bank is ancestor itself or lies under it. */
	private boolean isUnder(String bank, String id, String ancestor) {
		while (id != null) {
			if (id.equals(ancestor)) {
				return true;
			}
			Point p = point(bank, id);
			id = p == null ? null : p.parent;
		}
		return false;
	}

	private boolean placedUnder(Question q, String bank, String ancestor) {
		for (String[] place : q.places) {
			if (place[0].equals(bank) && isUnder(bank, place[1], ancestor)) {
				return true;
			}
		}
		return false;
	}

	private List<String[]> coursesUnder(String bank, String ancestor) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] c : courses) {
			if (c[1].equals(bank) && isUnder(bank, c[2], ancestor)) {
				list.add(c);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod())
					&& (path.endsWith("/service1.asmx") || path.endsWith("/service.asmx"))) {
				soap(ex);
			} else if ("GET".equals(ex.getRequestMethod())) {
				get(ex, path, query(ex.getRequestURI().getRawQuery()));
			} else {
				send(ex, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", bytes(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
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
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host;
	}

	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int len;
		while ((len = in.read(b)) != -1) {
			buf.write(b, 0, len);
		}
		String method;
		String namespace;
		Map<String, String> params = new HashMap<String, String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray()));
			Element body = firstChild(doc.getDocumentElement(), "Body");
			Element call = firstChild(body, null);
			method = call.getLocalName();
			namespace = call.getNamespaceURI();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					params.put(n.getLocalName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			fault(ex, "soap:Client", "bad request: " + e.getMessage());
			return;
		}
		String result;
		synchronized (this) {
			result = call(method, params);
		}
		if (result == null) {
			fault(ex, "soap:Client", "Unknown method " + method);
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
				.append('<').append(method).append("Response xmlns=\"").append(esc(namespace)).append("\">")
				.append('<').append(method).append("Result>").append(esc(result))
				.append("</").append(method).append("Result>")
				.append("</").append(method).append("Response>")
				.append("</soap:Body></soap:Envelope>");
		send(ex, 200, "text/xml; charset=utf-8", bytes(sb.toString()));
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element " + (localName == null ? "in " + parent.getLocalName() : localName));
	}

	private void fault(HttpExchange ex, String code, String text) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(text)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		send(ex, 500, "text/xml; charset=utf-8", bytes(xml));
	}

	private static String p(Map<String, String> params, String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	private static int intParam(Map<String, String> params, String name, int def) {
		try {
			return Integer.parseInt(p(params, name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String field(String name, String value) {
		return "<field name=\"" + name + "\">" + esc(value) + "</field>";
	}

	/** The result text of a method, or null for an unknown method. */
	private String call(String method, Map<String, String> params) {
		if ("GetApkQuestionUrl".equals(method)) {
			return config.get("que_path");
		} else if ("GetAppHotPic".equals(method)) {
			StringBuilder sb = new StringBuilder("<records>");
			for (String[] b : banners) {
				sb.append("<record>").append(field("type", b[0])).append(field("knwpoint", b[1]))
						.append(field("describe", b[2])).append(field("picurl", b[3])).append("</record>");
			}
			return sb.append("</records>").toString();
		} else if ("AppUserLog1".equals(method)) {
			User u = users.get(p(params, "userid"));
			if (u == null || !u.password.equals(p(params, "password"))) {
				return "0";
			}
			return isValid(u) ? "1" : "2";
		} else if ("GetAppUserInfo".equals(method)) {
			User u = users.get(p(params, "userid"));
			if (u == null) {
				return "";
			}
			return "<records><record><truename>" + esc(u.truename) + "</truename><tel>" + esc(u.tel)
					+ "</tel><email>" + esc(u.email) + "</email><intime>" + esc(u.intime)
					+ "</intime><validate>" + esc(u.validate) + "</validate></record></records>";
		} else if ("UpdateAppUserInfo".equals(method)) {
			User u = users.get(p(params, "userid"));
			if (u == null) {
				return "0";
			}
			if (params.containsKey("truename")) {
				u.truename = params.get("truename");
			}
			if (params.containsKey("tel")) {
				u.tel = params.get("tel");
			}
			if (params.containsKey("email")) {
				u.email = params.get("email");
			}
			return "1";
		} else if ("AddAppUserValidate".equals(method)) {
			return addValidate(p(params, "subss"));
		} else if ("GetAppQbank".equals(method)) {
			StringBuilder sb = new StringBuilder();
			for (String[] b : banks) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(b[0]).append(':').append(b[1]);
			}
			return sb.toString();
		} else if ("GetAllKnownpoint1".equals(method)) {
			String bank = p(params, "type");
			StringBuilder sb = new StringBuilder("<records>");
			for (Point pt : points) {
				if (!pt.bank.equals(bank)) {
					continue;
				}
				int count = coursesUnder(bank, pt.id).size();
				for (Question q : questions.values()) {
					if (placedUnder(q, bank, pt.id)) {
						count++;
					}
				}
				sb.append("<record>").append(field("编号", pt.id)).append(field("内容", pt.title))
						.append(field("试题数量", String.valueOf(count))).append("</record>");
			}
			return sb.append("</records>").toString();
		} else if ("GetKnowpointByQno".equals(method)) {
			Question q = questions.get(p(params, "questionno"));
			StringBuilder sb = new StringBuilder();
			if (q != null) {
				for (String[] place : q.places) {
					if (sb.length() > 0) {
						sb.append(';');
					}
					sb.append(place[0]).append(':').append(place[1]);
				}
			}
			return sb.toString();
		} else if ("AppQuestionSearch".equals(method)) {
			String bank = p(params, "type");
			String kpoint = p(params, "kpoint");
			List<Question> list = new ArrayList<Question>();
			for (Question q : questions.values()) {
				if (placedUnder(q, bank, kpoint)) {
					list.add(q);
				}
			}
			return questionList(list, intParam(params, "iPage", 0), intParam(params, "pageSize", 20));
		} else if ("AppQuestionQuery".equals(method)) {
			String content = p(params, "searchContent").trim();
			if (content.length() == 0) {
				return "没有输入搜索内容";
			}
			String type = p(params, "questiontype").trim();
			List<Question> list = new ArrayList<Question>();
			for (Question q : questions.values()) {
				if (q.text.contains(content) && (type.length() == 0 || type.equals(q.type))) {
					list.add(q);
				}
			}
			return questionList(list, intParam(params, "iPage", 0), intParam(params, "pageSize", 20));
		} else if ("GetVideoUrlByQno".equals(method)) {
			Question q = questions.get(p(params, "qno"));
			return q == null ? "" : q.video;
		} else if ("GetHotVideo1".equals(method)) {
			String bank = p(params, "qbank").trim();
			List<String[]> list = new ArrayList<String[]>();
			for (String[] v : hotVideos) {
				if (bank.length() == 0 || bank.equals(v[1])) {
					list.add(v);
				}
			}
			// 点击次数多的在前
			Collections.sort(list, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.parseInt(b[7]) - Integer.parseInt(a[7]);
				}
			});
			StringBuilder sb = new StringBuilder("<records>");
			for (String[] v : list) {
				sb.append("<record>").append(field("questionno", v[0])).append(field("qname", v[2]))
						.append(field("maker", v[3])).append(field("purl", v[4])).append(field("describe", v[5]))
						.append(field("duration", v[6])).append(field("clickno", v[7]))
						.append(field("evaluationno", v[8])).append(field("evaluation", v[9])).append("</record>");
			}
			return sb.append("</records>").toString();
		} else if ("GetVideoByKnwpoint".equals(method)) {
			List<String[]> list = coursesUnder(p(params, "type"), p(params, "knwpoint"));
			StringBuilder sb = new StringBuilder("<records><total>").append(list.size()).append("</total>");
			for (String[] c : list) {
				// 字段顺序同 ZentavexManager.getExcellentCourses 上方的注释
				sb.append("<record>").append(field("制作人", c[3])).append(field("试题编号", c[0]))
						.append(field("缩略图链接", c[4])).append(field("视频时长", c[5]))
						.append(field("点击次数", c[6])).append(field("评价次数", c[7]))
						.append(field("评价总分", c[8]))
						.append(field("视频链接", "videos/" + c[0] + "_" + c[3] + ".mp4")).append("</record>");
			}
			return sb.append("</records>").toString();
		} else if ("GetAppPrice".equals(method)) {
			StringBuilder sb = new StringBuilder("<records><record>");
			for (int i = 0; i < prices.size(); i++) {
				sb.append(field("describe" + (i + 1), prices.get(i)[0])).append(field("price" + (i + 1), prices.get(i)[1]));
			}
			return sb.append("</record></records>").toString();
		} else if ("GetAllExam".equals(method)) {
			String province = p(params, "prv");
			StringBuilder sb = new StringBuilder("<records>");
			for (String[] paper : papers) {
				if (!paper[1].equals(province)) {
					continue;
				}
				sb.append("<record><field name='eid'>").append(esc(paper[0]))
						.append("</field><field name='examname'>").append(esc(paper[2])).append("</field>");
				for (String section : paper[3].split(";")) {
					int eq = section.indexOf('=');
					sb.append("<field name='").append(esc(section.substring(0, eq))).append("'>")
							.append(esc(section.substring(eq + 1))).append(",</field>");
				}
				sb.append("</record>");
			}
			return sb.append("</records>").toString();
		} else if ("GetExamProvince".equals(method)) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (String[] paper : papers) {
				Integer c = counts.get(paper[1]);
				counts.put(paper[1], c == null ? 1 : c + 1);
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(e.getValue()).append(',').append(e.getKey());
			}
			return sb.toString();
		}
		return null;
	}

	/** qno:questiontype:True|False;… (True = the question has a video), one page of the list. */
	private static String questionList(List<Question> list, int page, int size) {
		StringBuilder sb = new StringBuilder();
		int from = Math.max(0, page) * Math.max(1, size);
		for (int i = from; i < list.size() && i < from + size; i++) {
			Question q = list.get(i);
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(q.qno).append(':').append(q.type).append(':').append(q.video.length() > 0 ? "True" : "False");
		}
		return sb.toString();
	}

	private static boolean isValid(User u) {
		try {
			return !LocalDate.parse(u.validate).isBefore(LocalDate.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** subss = userid&classname&subjectname&months&price&orderid; "0" refused, else the new end date. */
	private String addValidate(String subss) {
		String[] f = subss.split("&", -1);
		if (f.length != 6 || f[5].trim().length() == 0) {
			return "0";
		}
		User u = users.get(f[0]);
		if (u == null || !f[1].equals(config.get("classname")) || !f[2].equals(config.get("subjectname"))) {
			return "0";
		}
		int months;
		double price;
		try {
			months = Integer.parseInt(f[3].trim());
			price = Double.parseDouble(f[4].trim());
		} catch (NumberFormatException e) {
			return "0";
		}
		boolean listed = false;
		for (String[] pr : prices) {
			if (Integer.parseInt(pr[0]) == months && Double.parseDouble(pr[1]) == price) {
				listed = true;
			}
		}
		if (!listed) {
			return "0";
		}
		LocalDate from = LocalDate.now();
		try {
			LocalDate end = LocalDate.parse(u.validate);
			if (end.isAfter(from)) {
				from = end;
			}
		} catch (RuntimeException e) {
			// 没有有效期时从今天算起
		}
		u.validate = from.plusMonths(months).toString();
		return u.validate;
	}

	// ---------------------------------------------------------------- pages and files

	private void get(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String quePath = URI.create(config.get("que_path")).getPath();
		String lower = path.toLowerCase();
		if (path.equals(quePath + "appquestion1.aspx")) {
			questionPage(ex, path, q);
		} else if (path.startsWith(quePath + "videos/") && lower.endsWith(".mp4")) {
			String name = path.substring((quePath + "videos/").length(), path.length() - 4);
			if (isVideo(name)) {
				// 占位的视频：只有一个 ftyp 盒
				byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
						'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
				send(ex, 200, "video/mp4", mp4);
			} else {
				send(ex, 404, "text/plain; charset=utf-8", bytes("no such video"));
			}
		} else if (path.endsWith("/allipay.aspx")) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>在线支付</title></head>"
					+ "<body><h3>在线支付</h3><p>应付金额：" + esc(q.get("je")) + " 元</p>"
					+ "<p>暂不支持在线支付，本次未付款。请点击返回。</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", bytes(html));
		} else if (path.equals("/download/version.xml")) {
			String xml = "<update><version>" + getVersion() + "</version><url>" + esc(config.get("apk_url"))
					+ "</url></update>";
			send(ex, 200, "text/xml; charset=utf-8", bytes(xml));
		} else if (path.endsWith("/short.aspx")) {
			String url = q.get("url");
			if (url == null || url.length() == 0) {
				send(ex, 400, "text/plain; charset=utf-8", bytes("no url"));
				return;
			}
			int n;
			synchronized (this) {
				n = shortLinks.indexOf(url);
				if (n < 0) {
					shortLinks.add(url);
					n = shortLinks.size() - 1;
				}
			}
			send(ex, 200, "text/plain; charset=utf-8", bytes("http://" + host(ex) + "/s/" + (n + 1)));
		} else if (path.startsWith("/s/")) {
			String url = null;
			try {
				int n = Integer.parseInt(path.substring(3));
				synchronized (this) {
					if (n >= 1 && n <= shortLinks.size()) {
						url = shortLinks.get(n - 1);
					}
				}
			} catch (NumberFormatException e) {
				// 不是短链接编号
			}
			if (url == null) {
				send(ex, 404, "text/plain; charset=utf-8", bytes("no such link"));
			} else {
				ex.getResponseHeaders().set("Location", url);
				send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
			}
		} else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			image(ex, path, lower.endsWith(".png"));
		} else {
			send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
		}
	}

	/** A question's video name, or <number>_<maker> of a hot video or topic course. */
	private synchronized boolean isVideo(String name) {
		for (Question q : questions.values()) {
			if (q.video.length() > 0 && q.video.equals(name)) {
				return true;
			}
		}
		for (String[] v : hotVideos) {
			if ((v[0] + "_" + v[3]).equals(name)) {
				return true;
			}
		}
		for (String[] c : courses) {
			if ((c[0] + "_" + c[3]).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The question as HTML; ifall=1 (or an answer given by action) adds answer and analysis. The two
	 * links end in action=right and action=error, which the app intercepts.
	 */
	private void questionPage(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		Question que = getQuestion(q.get("questionno"));
		if (que == null) {
			send(ex, 404, "text/html; charset=utf-8",
					bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>试题不存在</p></body></html>"));
			return;
		}
		String count = q.get("count");
		String action = q.get("action");
		boolean all = "1".equals(q.get("ifall")) || "right".equals(action) || "error".equals(action);
		String link = "http://" + host(ex) + path + "?questionno=" + que.qno
				+ (count == null ? "" : "&count=" + count) + "&ifall=1&action=";
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
				.append("<title>").append(count == null ? "试题" : "第" + esc(count) + "题").append("</title>")
				.append("<style>body{font-size:16px;margin:10px}.t{color:#3F8FD2}.a{color:#555}")
				.append(".b a{display:inline-block;margin:10px 20px 0 0;padding:6px 14px;border:1px solid #3F8FD2;")
				.append("color:#3F8FD2;text-decoration:none}</style></head><body>")
				.append("<p class=\"t\">").append(count == null ? "" : "第" + esc(count) + "题　")
				.append("【").append(esc(que.type)).append("】</p>")
				.append("<p class=\"q\">").append(esc(que.text)).append("</p>");
		if ("right".equals(action)) {
			sb.append("<p class=\"r\">已记为：做对了</p>");
		} else if ("error".equals(action)) {
			sb.append("<p class=\"r\">已记为：做错了</p>");
		}
		if (all) {
			sb.append("<div class=\"a\"><p>【答案】").append(esc(que.answer)).append("</p>")
					.append("<p>【解析】").append(esc(que.analysis)).append("</p></div>");
		}
		sb.append("<p class=\"b\"><a href=\"").append(esc(link + "right")).append("\">我做对了</a>")
				.append("<a href=\"").append(esc(link + "error")).append("\">我做错了</a></p>")
				.append("</body></html>");
		send(ex, 200, "text/html; charset=utf-8", bytes(sb.toString()));
	}

	/** A plain placeholder picture whose colour comes from its path; banners are wide. */
	private void image(HttpExchange ex, String path, boolean png) throws IOException {
		boolean banner = path.contains("/img/banner/");
		BufferedImage img = new BufferedImage(banner ? 640 : 320, banner ? 240 : 200, BufferedImage.TYPE_INT_RGB);
		int hash = path.hashCode() & 0x7fffffff;
		int rgb = Color.HSBtoRGB((hash % 360) / 360f, 0.45f, 0.85f);
		int band = Color.HSBtoRGB((hash % 360) / 360f, 0.45f, 0.65f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, y > img.getHeight() * 3 / 4 ? band : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, png ? "png" : "jpg", out);
		send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}
}
