/*
 * A plain stand-in for the company's dispatch server, which cannot be had.
 *
 * It lets the driver app's code run on this machine: it answers the paths the app posts to
 * (under all three of its server prefixes) with the JSON each caller parses, keeps its state in
 * memory only, and prints one line per request (method, path and decoded form fields).
 * The dispatch centre's console is played through an operator interface:
 *   POST /Operator/Push?driverId=N           body: one message object, returned by N's next /DriverApp
 *   POST /Operator/Set?path=/X[&driverId=N][&status=S]  body: a raw reply served verbatim for /X
 *                                            (GET or POST), with HTTP status S (200 by default)
 *   POST /Operator/AddChukouRecord           form: driverId, operateType, operateMoney, leftMoney,
 *                                            operateTime, recordNote, arguFeedback
 * A driver counts as seen once it has sent any request naming its id. Unknown paths answer [].
 *
 * Start: java stubs/server/DispatchServer.java [port]   (port 80 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

public class DispatchServer {

	private HttpServer server;

	// state, guarded by this
	private final Random random = new Random();
	private final Map<String, String> verifyCodes = new HashMap<>();
	private final Set<String> seenDrivers = new LinkedHashSet<>();
	private final Map<String, String[]> positions = new HashMap<>();		// driverId -> {lat, lng}
	private final Map<String, List<String>> queues = new HashMap<>();		// driverId -> raw messages
	private final Map<String, Integer> busy = new HashMap<>();
	private final Map<String, Integer> leave = new HashMap<>();
	private final Map<String, String> hallMsgMaxDis = new HashMap<>();
	private final Map<String, Long> latestMsgTime = new HashMap<>();
	private final Map<String, Long> latestOrderTime = new HashMap<>();
	private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();	// orderId -> fields
	private final Set<String> budianDone = new HashSet<>();					// driverId + "|" + phone
	private final List<Map<String, String>> hall = new ArrayList<>();			// forwarded messages
	private final List<Map<String, String>> chukou = new ArrayList<>();
	private final Map<String, byte[]> setReplies = new HashMap<>();			// path[#driverId] -> reply
	private final Map<String, Integer> setStatuses = new HashMap<>();		// path[#driverId] -> status
	private int replyStatus;
	private final List<String> kept = new ArrayList<>();						// confirmations, feedback, records

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		DispatchServer s = start(port);
		System.out.println("dispatch stand-in listening on port " + s.port());
	}

	private static DispatchServer start(int port) throws IOException {
		DispatchServer s = new DispatchServer();
		s.server = HttpServer.create(new InetSocketAddress(port), 0);
		s.server.setExecutor(Executors.newCachedThreadPool());
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	private int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.UTF_8);
			boolean raw = path.equals("/Operator/Push") || path.equals("/Operator/Set");
			Map<String, String> f = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), f);
			if (!raw)
				parseForm(text, f);
			String line = ex.getRequestMethod() + " " + path + " " + f;
			if (path.equals("/Operator/Push"))
				line += " " + text;
			else if (path.equals("/Operator/Set"))
				line += " (" + body.length + " bytes)";
			line = line.replace("\r", "").replace("\n", "\\n");
			System.out.println(line);
			synchronized (this) {
				replyStatus = 200;
				reply = reply(path, f, body, text);
				status = replyStatus;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		try {
			boolean json = reply.length > 0 && (reply[0] == '[' || reply[0] == '{');
			ex.getResponseHeaders().set("Content-Type",
					json ? "application/json; charset=utf-8" : "application/octet-stream");
			ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> f) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			f.put(decode(k), decode(v));
		}
	}

	// ConnectServer posts its values unencoded, so a value that is no valid encoding stays as it is.
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private byte[] reply(String path, Map<String, String> f, byte[] body, String text) {
		if (path.startsWith("/Operator/"))
			return utf8(operator(path, f, body, text));
		String drv = f.containsKey("driverId") ? f.get("driverId") : f.get("id");
		if (path.equals("/SelSpecDriver"))
			drv = f.get("fromDriverId");
		if (drv != null)
			seenDrivers.add(drv);
		String key = setReplies.containsKey(path + "#" + drv) ? path + "#" + drv : path;
		byte[] set = setReplies.get(key);
		if (set != null) {
			replyStatus = setStatuses.get(key);
			return set;
		}
		return utf8(app(path, f, drv));
	}

	private String operator(String path, Map<String, String> f, byte[] body, String text) {
		switch (path) {
		case "/Operator/Push": {
			String drv = f.get("driverId");
			Object msg = new Json(text).value();
			if (!(msg instanceof Map))
				return arr(obj("success", 0, "msg", "消息须为一个JSON对象"));
			Map<?, ?> m = (Map<?, ?>) msg;
			int type = m.get("msgType") instanceof Number ? ((Number) m.get("msgType")).intValue() : -1;
			if (type == 6 && m.get("msgContent") instanceof Map)
				budianDone.add(drv + "|" + ((Map<?, ?>) m.get("msgContent")).get("clientPhone"));
			queue(drv, text.trim(), type == 1);
			return arr(obj("success", 1));
		}
		case "/Operator/Set": {
			String key = f.get("path") + (f.containsKey("driverId") ? "#" + f.get("driverId") : "");
			setReplies.put(key, body);
			setStatuses.put(key, Integer.valueOf(f.getOrDefault("status", "200")));
			return arr(obj("success", 1));
		}
		case "/Operator/AddChukouRecord": {
			Map<String, String> r = new LinkedHashMap<>();
			for (String k : new String[] { "driverId", "operateType", "operateMoney", "leftMoney",
					"operateTime", "recordNote", "arguFeedback" })
				r.put(k, f.getOrDefault(k, ""));
			r.put("arguContent", "");
			chukou.add(r);
			return arr(obj("success", 1));
		}
		default:
			return "[]";
		}
	}

	private void queue(String drv, String rawMsg, boolean order) {
		queues.computeIfAbsent(drv, k -> new ArrayList<>()).add(rawMsg);
		if (order) {
			busy.put(drv, 1);
			latestMsgTime.put(drv, System.currentTimeMillis());
		}
	}

	private String app(String path, Map<String, String> f, String drv) {
		switch (path) {
		case "/RequestVerifyCode": {
			String code = String.format("%04d", random.nextInt(10000));
			verifyCodes.put(drv, code);
			System.out.println("verify code for driver " + drv + ": " + code);
			return arr(obj("success", 1, "msg", "验证码已发送"));
		}
		case "/VerifyIdAndCode":
			if (f.get("verifyCode") != null && f.get("verifyCode").equals(verifyCodes.get(drv)))
				return arr(obj("success", 1));
			return arr(obj("success", 0, "msg", "验证码错误"));
		case "/DriverApp": {
			positions.put(drv, new String[] { f.getOrDefault("latitude", ""), f.getOrDefault("longtitude", "") });
			List<String> q = queues.remove(drv);
			return q == null ? "[]" : "[" + String.join(",", q) + "]";
		}
		case "/GetInitData":
			return arr(obj("areaAllowLeave", 1, "driverSetBusy", busy.getOrDefault(drv, 0),
					"inLeaveState", leave.getOrDefault(drv, 0)));
		case "/FreeRed":
			busy.put(drv, 0);
			return arr(obj("state", 0));
		case "/Leave": {
			boolean on = "1".equals(f.get("operate"));
			leave.put(drv, on ? 1 : 0);
			return arr(obj("success", 1, "msg", on ? "请假成功" : "已结束休假"));
		}
		case "/SetHallMsgMaxDis":
			hallMsgMaxDis.put(drv, f.get("hallMsgMaxDis"));
			return arr(obj("success", 1));
		case "/StartOrder": {
			String phone = f.getOrDefault("clientPhone", "");
			int exist = phone.matches("\\d{11}") ? 1 : 0;
			return arr(obj("clientPhoneExist", exist, "orderId", drv + "_" + System.currentTimeMillis(),
					"sale", 0, "allDeduction9", 0));
		}
		case "/FinishOrder": {
			orders.put(f.get("orderId"), new LinkedHashMap<>(f));
			long t = System.currentTimeMillis();
			try {
				t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.get("end_time")).getTime();
			} catch (Exception e) {
			}
			latestOrderTime.put(drv, t);
			return arr(obj("success", 1));
		}
		case "/GetDaijiaRecord":
			return daijiaRecords(drv, f.getOrDefault("time", ""));
		case "/LatestMsgOrder":
			return json(obj("latestMsgTime", latestMsgTime.getOrDefault(drv, 0L),
					"latestOrderTime", latestOrderTime.getOrDefault(drv, 0L)));
		case "/DriverAddReassignMsg": {
			for (Map<String, String> m : hall)
				if (Objects.equals(m.get("clientPhone"), f.get("clientPhone")) && Objects.equals(m.get("time"), f.get("time")))
					return arr(obj("success", "0"));
			Map<String, String> m = new LinkedHashMap<>(f);
			m.put("toDriverInfo", "");
			hall.add(m);
			for (String other : seenDrivers)
				if (!other.equals(drv))
					queue(other, json(obj("msgType", 4, "result", 1)), false);
			return arr(obj("success", "1"));
		}
		case "/DriverGetReassignMsgList":
			return json(hallFor(drv));
		case "/DriverRequestReassignMsg": {
			String code = "2";
			for (Map<String, String> m : hall) {
				if (Objects.equals(m.get("clientPhone"), f.get("clientPhone")) && Objects.equals(m.get("time"), f.get("time"))
						&& m.get("toDriverInfo").isEmpty()) {
					m.put("toDriverInfo", drv);
					queue(drv, orderMsg(m.get("clientPhone"), m.get("clientWeixinId"), m.get("clientFromArea"), 2,
							m.get("senderType"), m.get("clientAddress"), m.get("postwords"), m.get("time"),
							m.get("clientLatitude"), m.get("clientLongtitude")), true);
					code = "3";
				}
			}
			return arr(obj("success", code, "reassignMsgs", hallFor(drv)));
		}
		case "/DriverGetAssignOutMsgReceiver": {
			List<Object> out = new ArrayList<>();
			for (Map<String, String> m : hall)
				if (Objects.equals(m.get("driverId"), drv))
					out.add(obj("time", m.get("time"), "clientPhone", m.get("clientPhone"),
							"clientLatitude", m.get("clientLatitude"), "clientLongtitude", m.get("clientLongtitude"),
							"toDriverInfo", m.get("toDriverInfo")));
			return json(out);
		}
		case "/SelSpecDriver": {
			String to = f.get("driverId");
			if (!seenDrivers.contains(to))
				return arr(obj("success", 0, "msg", "该司机不在线"));
			String postwords = f.getOrDefault("postwords", "");
			String[] pos = positions.getOrDefault(drv, new String[] { "", "" });
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			queue(to, orderMsg(postwords.split("\n", 2)[0], "", "10000", 1, "司机",
					f.getOrDefault("clientAddress", ""), postwords, now, pos[0], pos[1]), true);
			return arr(obj("success", 1));
		}
		case "/GetChukouRecord": {
			List<Object> out = new ArrayList<>();
			for (Map<String, String> r : chukou)
				if (Objects.equals(r.get("driverId"), drv))
					out.add(obj("operateType", r.get("operateType"), "operateMoney", r.get("operateMoney"),
							"operateTime", r.get("operateTime"), "leftMoney", r.get("leftMoney"),
							"recordNote", r.get("recordNote"), "arguContent", r.get("arguContent"),
							"arguFeedback", r.get("arguFeedback")));
			return json(out);
		}
		case "/UploadChukouArgu":
			for (Map<String, String> r : chukou) {
				if (Objects.equals(r.get("driverId"), drv) && Objects.equals(r.get("operateTime"), f.get("operateTime"))
						&& Objects.equals(r.get("operateType"), f.get("operateType"))
						&& sameNumber(r.get("leftMoney"), f.get("leftMoney"))) {
					r.put("arguContent", f.getOrDefault("arguContent", ""));
					return arr(obj("success", 1));
				}
			}
			return arr(obj("success", 0));
		case "/DriverConfirmClientMsg":
		case "/DriverConfirmBudian":
		case "/RefuseClientMsg":
		case "/DriverQuestionFeedback":
		case "/UploadOperateRecord":
		case "/AddAppException":
			kept.add(path + " " + f);
			return arr(obj("success", 1));
		default:
			return "[]";
		}
	}

	private String daijiaRecords(String drv, String date) {
		List<Object> records = new ArrayList<>();
		for (Map<String, String> o : orders.values()) {
			String start = o.getOrDefault("start_time", "");
			if (!Objects.equals(drv, o.get("driverId")) || date.isEmpty() || !start.startsWith(date))
				continue;
			String phone = o.getOrDefault("clientPhone", "");
			String budianPhone = o.getOrDefault("budianPhone", "");
			boolean is10000 = phone.startsWith("10000");
			boolean budian = !budianPhone.isEmpty() && budianDone.contains(drv + "|" + budianPhone);
			long waiting = 0;
			try {
				waiting = Math.max(0, (long) Math.ceil(Double.parseDouble(o.get("waiting_time")) / 60));
			} catch (Exception e) {
			}
			String volume = o.getOrDefault("volume", "");
			records.add(obj("startTime", start, "endTime", o.getOrDefault("end_time", ""),
					"waitingMin", String.valueOf(waiting), "routeDis", o.getOrDefault("routeTotalDis", ""),
					"volume", volume, "chargedVolume", volume,
					"budianInfo", !is10000 ? "非10000订单" : budian ? "已补点" : "未补点",
					"voucher", "", "commentStr", "", "clientPhone", phone,
					"commission", 0, "legal", 1, "charge9Order", is10000 && !budian ? 1 : 0));
		}
		return json(obj("onlineStr", "", "daijiaRecords", records));
	}

	// untaken hall messages forwarded by drivers other than drv
	private List<Object> hallFor(String drv) {
		List<Object> out = new ArrayList<>();
		for (Map<String, String> m : hall)
			if (m.get("toDriverInfo").isEmpty() && !Objects.equals(m.get("driverId"), drv))
				out.add(obj("clientPhone", m.get("clientPhone"), "time", m.get("time"), "postwords",
						m.get("postwords"), "clientLatitude", m.get("clientLatitude"),
						"clientLongtitude", m.get("clientLongtitude")));
		return out;
	}

	private static String orderMsg(String clientPhone, String weixinId, String fromArea, int clientMsgType,
			String senderType, String clientAddress, String postwords, String time, String lat, String lng) {
		int area = 10000;
		try {
			area = Integer.parseInt(fromArea);
		} catch (Exception e) {
		}
		Map<String, Object> content = obj("clientPhone", clientPhone, "clientWeixinId", nz(weixinId),
				"clientFromArea", area, "msgType", clientMsgType, "senderType", nz(senderType),
				"clientAddress", nz(clientAddress), "postwords", nz(postwords), "time", time,
				"clientLatitude", nz(lat), "clientLongtitude", nz(lng));
		return json(obj("msgType", 1, "msgContent", Collections.singletonList(content)));
	}

	private static boolean sameNumber(String a, String b) {
		try {
			return Double.parseDouble(a) == Double.parseDouble(b);
		} catch (Exception e) {
			return String.valueOf(a).equals(b);
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// ---- minimal JSON ----

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String arr(Object... items) {
		List<Object> l = new ArrayList<>();
		Collections.addAll(l, items);
		return json(l);
	}

	private static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	// reads a JSON text into Map, List, String, Double, Boolean or null
	private static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					skip();
					String k = string();
					skip();
					expect(':');
					m.put(k, value());
					skip();
					if (s.charAt(i++) == '}')
						return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					skip();
					if (s.charAt(i++) == ']')
						return l;
				}
			}
			if (c == '"')
				return string();
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String w = s.substring(start, i);
			if (w.equals("true") || w.equals("false"))
				return Boolean.valueOf(w);
			if (w.equals("null"))
				return null;
			return Double.valueOf(w);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"')
					return sb.toString();
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c)
				throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
