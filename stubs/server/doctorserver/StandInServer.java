/*
 * STAND-IN for the app's backend (the maker's socket server and HTTP server), which can't be had.
 * This is a small working replacement that does the real work in memory: accounts (guests by
 * TERMINALID, phone + MD5 password), SMS codes, profile and settings, feedback, orders and their
 * payment data, the agents' chat (inbox, offline messages), history, lottery activities, wisdom
 * records and the update answer. The virtual doctor (an AI service) is VirtualDoctor, a plain rule
 * table. The SMS gateway and the agents' desk are the admin/ paths. Plain JDK + org.json only.
 *
 * Ports (127.0.0.1 only): socket 18501 (frames: JSON + "-@#$@#%0___4@$!!$#", UTF-8), HTTP 18500.
 * Start: StandInServer.start() (idempotent; when the ports are taken by a running stand-in, that
 * one is used), or `main` from a console.
 *
 * Admin paths (replies JSON):
 *   GET  admin/sms?phone=P                 {code:1, phone, result:"<6-digit code>"} | {code:0, message}
 *   POST admin/push?customerId=C  body=frame  {code:1, delivered:bool, offline:bool, frame} | {code:0, message}
 *        (9019 agent message: serverId, customerId (agent, default 20001), sms_target_id, timeStamp,
 *         SERVICE_TYPE are filled when missing; kept offline when C is not connected. 10004: missing
 *         REGISTER_* filled from C's profile. 10009: ACTIVITIES_ID/NAME/url filled, activity kept for
 *         the lottery.)
 *   GET  admin/order?customerId=C&name=N&price=P[&desc=&agentId=&timeout=]  creates, pushes 10021
 *   GET  admin/order?orderId=O&status=S     S = new STATUS_TITLE (pushes 10023) or "cancel" (10025)
 *        both: {code:1, delivered:bool, result:<order row>}
 *   GET  admin/inbox?agentId=A             {code:1, result:[frames customers sent to A (9018, hand-overs)]}
 *   GET  admin/version?name=V&must=0|1     {code:1, result:{server_version, MUST_FLAG}} (empty name: none)
 *   GET  admin/ping                        {code:1, server:"doctorserver"}
 */
package doctorserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18500, SOCKET_PORT = 18501;
	public static final String BASE = "http://127.0.0.1:18500/";
	static final String DELIM = "-@#$@#%0___4@$!!$#";
	/** Agent session timeout in minutes, sent as INTERVAL_TIME and as order "timeout". */
	static final String INTERVAL_TIME = "10";
	/** Everything below is guarded by this lock. */
	static final Object LOCK = new Object();

	static final Map<String, Customer> customers = new LinkedHashMap<>();
	static final Map<String, String> codes = new HashMap<>();           // phone -> last code
	static final Map<String, Conn> online = new HashMap<>();            // customer id -> newest connection
	static final Map<String, List<JSONObject>> inbox = new HashMap<>();   // agent id -> frames
	static final Map<String, List<JSONObject>> offline = new HashMap<>(); // customer id -> 9019 rows
	static final Map<String, Order> orders = new LinkedHashMap<>();
	static final Map<String, JSONObject> activities = new LinkedHashMap<>();
	static final List<JSONObject> feedback = new ArrayList<>();
	static String newestVersion = "";
	static int newestMust = 0;
	static long seq = 100000;
	static final SecureRandom RND = new SecureRandom();

	private static boolean started;

	private StandInServer() {
	}

	// ------------------------------------------------------------------ start

	public static synchronized void start() {
		if (started) return;
		final Exception[] err = new Exception[1];
		// Started from a daemon thread, so the server's own threads are daemons and never keep a test JVM alive.
		Thread t = new Thread(() -> {
			try {
				ServerSocket ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), SOCKET_PORT));
				HttpServer hs;
				try {
					hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 50);
				} catch (IOException e) {
					ss.close();
					throw e;
				}
				hs.createContext("/", StandInServer::handle);
				hs.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread d = new Thread(r, "stand-in-http");
					d.setDaemon(true);
					return d;
				}));
				hs.start();
				Thread acc = new Thread(() -> accept(ss), "stand-in-socket");
				acc.setDaemon(true);
				acc.start();
			} catch (Exception e) {
				err[0] = e;
			}
		}, "stand-in-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (err[0] != null && !runningElsewhere()) {
			throw new IllegalStateException("stand-in server cannot bind 127.0.0.1:" + HTTP_PORT + "/" + SOCKET_PORT, err[0]);
		}
		started = true;
	}

	/** True when a stand-in (another class loader or process) already answers on the HTTP port. */
	static boolean runningElsewhere() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + "admin/ping").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("doctorserver");
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server: http " + BASE + "  socket " + HOST + ":" + SOCKET_PORT);
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ model

	static final class Customer {
		final String id;
		boolean guest;
		String terminal = "", phone = "", pwd = "", name = "", age = "", sex = "", idNumber = "", lng = "", lat = "";
		int push = 1, location = 1, healthy = 1, sport = 1;
		boolean oldPhoneChecked;
		/** Message history rows (MESGHISTORY): bot turns, agent chat, order cards. */
		final List<JSONObject> log = new ArrayList<>();

		Customer(String id) {
			this.id = id;
		}

		JSONObject params() {
			return o("CUSTOMER_ID", id, "PHONE_NUMBER", phone, "CUSTOMER_PASSWORD", pwd, "CUSTOMER_NAME", name,
					"CUSTOMER_AGE", age, "CUSTOMER_SEX", sex, "CUSTOMER_ID_NUMBER", idNumber, "INTERVAL_TIME", INTERVAL_TIME,
					"PUSH_FLAG", push, "LOCATION_FLAG", location, "HEALTHY_FLAG", healthy, "SPORT_FLAG", sport);
		}

		JSONObject registerInfo() {
			return o("REGISTER_NAME", name, "REGISTER_AGE", age, "REGISTER_PHONE", phone,
					"REGISTER_NUMBER", idNumber, "REGISTER_SEX", sex);
		}

		/** Appends a history row; VALID_FLAG 1 = the customer's own text, else retlist is a bot/agent object's text. */
		JSONObject addLog(int validFlag, String retlist, String cardtype, String consult) {
			long n = next();
			JSONObject row = o("offline_id", "H" + n, "vSendCode", String.valueOf(n), "VALID_FLAG", validFlag,
					"retlist", retlist, "cardtype", cardtype, "PARA_NOTE_TIME", String.valueOf(System.currentTimeMillis()),
					"zjbb_jump", consult);
			log.add(row);
			return row;
		}
	}

	static final class Order {
		String id, customerId, agentId, name, desc, price, status = "待支付", created, timeout;
		boolean cancelled;

		JSONObject row() {
			return o("ORDER_ID", id, "ORDER_NAME", name, "ORDER_DESC", desc, "CREATE_TIME", created,
					"STATUS_TITLE", status, "PAY_PRICE", price);
		}

		JSONObject params() {
			return o("timeout", timeout, "customerId", agentId, "SERVICE_TYPE", "1", "ORDER_ID", id, "ORDER_NAME", name,
					"ORDER_DESC", desc, "PAY_PRICE", price, "STATUS_TITLE", status);
		}
	}

	static long next() {
		synchronized (LOCK) {
			return ++seq;
		}
	}

	static Customer newCustomer() {
		Customer c = new Customer(String.valueOf(next()));
		customers.put(c.id, c);
		return c;
	}

	static Customer byId(String id) {
		return id == null ? null : customers.get(id);
	}

	static Customer byPhone(String phone) {
		if (phone == null || phone.isEmpty()) return null;
		for (Customer c : customers.values()) {
			if (phone.equals(c.phone)) return c;
		}
		return null;
	}

	/** The guest account of a device, made on first use. */
	static Customer guest(String terminal) {
		for (Customer c : customers.values()) {
			if (c.guest && c.terminal.equals(terminal)) return c;
		}
		Customer c = newCustomer();
		c.guest = true;
		c.terminal = terminal == null ? "" : terminal;
		return c;
	}

	/** The caller of an HTTP request: an id field, else the username header (phone), else the device. */
	static Customer caller(Map<String, String> p, Headers h, String... idKeys) {
		for (String k : idKeys) {
			Customer c = byId(p.get(k));
			if (c != null) return c;
		}
		Customer c = byPhone(h.getFirst("username"));
		if (c != null) return c;
		String t = p.containsKey("terminalId") ? p.get("terminalId") : p.get("terminalid");
		if (t == null || t.isEmpty()) t = h.getFirst("terminalId");
		return t == null || t.isEmpty() ? null : guest(t);
	}

	// ------------------------------------------------------------------ socket side

	static final class Conn {
		final Socket s;
		final OutputStream out;
		String customerId, terminal = "";

		Conn(Socket s) throws IOException {
			this.s = s;
			this.out = s.getOutputStream();
		}

		/** One frame per write; a short pause keeps frames apart for a reader that takes one per callback. */
		synchronized boolean send(JSONObject frame) {
			try {
				out.write((frame.toString() + DELIM).getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(40);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	static void accept(ServerSocket ss) {
		while (true) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread(() -> serve(s), "stand-in-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static void serve(Socket s) {
		Conn c = null;
		try (Socket sock = s) {
			c = new Conn(sock);
			InputStream in = sock.getInputStream();
			byte[] d = DELIM.getBytes(StandardCharsets.UTF_8), b = new byte[8192];
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
				byte[] all = buf.toByteArray();
				int start = 0, i;
				while ((i = indexOf(all, d, start)) >= 0) {
					String text = new String(all, start, i - start, StandardCharsets.UTF_8).trim();
					start = i + d.length;
					JSONObject frame = parse(text);
					if (frame != null) {
						JSONObject reply;
						synchronized (LOCK) {
							reply = onFrame(c, frame);
						}
						if (reply != null) c.send(reply);
					}
				}
				buf.reset();
				buf.write(all, start, all.length - start);
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			synchronized (LOCK) {
				if (c != null && c.customerId != null && online.get(c.customerId) == c) online.remove(c.customerId);
			}
		}
	}

	static int indexOf(byte[] a, byte[] d, int from) {
		outer:
		for (int i = from; i <= a.length - d.length; i++) {
			for (int j = 0; j < d.length; j++) {
				if (a[i + j] != d[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static JSONObject onFrame(Conn c, JSONObject f) {
		switch (f.optInt("server_code")) {
		case 10001:
			return login(c, f);
		case 10002:
			return o("response_type", 1);
		case 9018: {
			String agent = f.optString("sms_target_id");
			JSONObject kept = copy(f);
			kept.remove("tag");
			kept.remove("system_version");
			put(kept, "received", String.valueOf(System.currentTimeMillis()));
			list(inbox, agent).add(kept);
			Customer cu = byId(f.optString("customerId"));
			if (cu != null) cu.addLog(1, f.optString("sms_req_content"), "", "");
			return o("response_type", 1, "serverId", f.optString("serverId"));
		}
		default:
			return o("response_type", 1);
		}
	}

	static JSONObject login(Conn c, JSONObject f) {
		String phone = f.optString("phone"), pwd = f.optString("customerPassword"), term = f.optString("TERMINALID");
		Customer cu;
		if (phone.isEmpty() && pwd.isEmpty()) {
			cu = guest(term);
		} else {
			cu = byPhone(phone);
			if (cu == null) return o("server_code", 10001, "code", 0, "message", "该手机号尚未注册");
			if (!cu.pwd.equalsIgnoreCase(pwd)) return o("server_code", 10001, "code", 0, "message", "密码错误，请重新输入");
		}
		Conn old = online.get(cu.id);
		if (old != null && old != c) {
			final Conn kicked = old;
			final JSONObject bye = o("server_code", 10001, "code", 0, "message", "您的账号已在其他设备登录");
			Thread t = new Thread(() -> kicked.send(bye));
			t.setDaemon(true);
			t.start();
		}
		if (c.customerId != null && online.get(c.customerId) == c) online.remove(c.customerId);
		c.customerId = cu.id;
		c.terminal = term;
		online.put(cu.id, c);
		return o("server_code", 10001, "code", 1, "message", "登录成功", "server_params", cu.params());
	}

	/** Sends a frame to a customer's live connection (outside the lock). */
	static boolean deliver(String customerId, JSONObject frame) {
		Conn c;
		synchronized (LOCK) {
			c = online.get(customerId);
		}
		return c != null && c.send(frame);
	}

	// ------------------------------------------------------------------ HTTP side

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(JSONObject j) {
		return new Reply(200, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply ok(String message, Object result) {
		JSONObject j = o("code", 1, "message", message);
		if (result != null) put(j, "result", result);
		return json(j);
	}

	static Reply fail(String message) {
		return json(o("code", 0, "message", message, "result", ""));
	}

	static Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
		return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (!ct.contains("json") && !body.isEmpty() && !path.startsWith("admin/")) p.putAll(form(body));
			if (path.equals("admin/push")) {
				r = adminPush(p.get("customerId"), parse(body));
			} else if (path.equals("admin/order")) {
				r = adminOrder(p);
			} else {
				synchronized (LOCK) {
					r = route(path, p, body, ex.getRequestHeaders());
				}
			}
		} catch (Exception e) {
			r = new Reply(500, "application/json; charset=utf-8",
					o("code", 0, "message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
	}

	static Reply route(String path, Map<String, String> p, String body, Headers h) {
		switch (path) {
		case "SENDCODE":
			if (!mobile(p.get("phone"))) return fail("请输入正确的手机号码");
			if (byPhone(p.get("phone")) != null) return fail("该手机号已注册");
			return sendCode(p.get("phone"));
		case "REGIST":
			return regist(p);
		case "FOGETPSW":
			return forget(p);
		case "UPDATEPHONENUM":
			return changePhone(p);
		case "UPDATEPSW": {
			Customer c = byId(p.get("CUSTOMER_ID"));
			if (c == null || c.phone.isEmpty()) return fail("请先登录");
			if (!c.pwd.equalsIgnoreCase(md5(p.get("oldCustomerPassword")))) return fail("旧密码输入错误");
			if (!goodPassword(p.get("customerPassword"))) return fail("密码长度必须是6到12位");
			c.pwd = md5(p.get("customerPassword"));
			return ok("密码修改成功", null);
		}
		case "UPDATECUSMESG": {
			Customer c = byId(p.get("customerId"));
			if (c == null) return fail("用户不存在");
			if (empty(p.get("customerName"))) return fail("请输入姓名");
			c.name = p.get("customerName");
			c.age = val(p.get("customerAge"), c.age);
			c.sex = val(p.get("customerSex"), c.sex);
			c.idNumber = val(p.get("customerIdNumber"), c.idNumber);
			return ok("保存成功", c.params());
		}
		case "SYSSETTING": {
			Customer c = byId(p.get("CUSTOMER_ID"));
			if (c == null) return fail("用户不存在");
			c.push = flag(p.get("PUSH_FLAG"), c.push);
			c.location = flag(p.get("LOCATION_FLAG"), c.location);
			c.healthy = flag(p.get("HEALTHY_FLAG"), c.healthy);
			c.sport = flag(p.get("SPORT_FLAG"), c.sport);
			return ok("设置成功", c.params());
		}
		case "cusSuggestion": {
			String text = p.get("SUGGESTION_CONTENT");
			if (text == null || text.trim().isEmpty()) return fail("内容不能为空");
			feedback.add(o("CUSTOMER_ID", val(p.get("CUSTOMER_ID"), ""), "SUGGESTION_CONTENT", text, "time", now14()));
			return ok("感谢您的反馈，我们会尽快处理", null);
		}
		case "createOrder":
			return orderEndpoint(p);
		case "PAYMENTMESG":
			return payment(p);
		case "LOADEDOFFLINEMESSAGE":
			return offlineEndpoint(p);
		case "VirtualDoctor": {
			JSONObject q = parse(body);
			if (q == null) return fail("请求格式错误");
			Customer c = byId(q.optString("Customerid"));
			if (c == null) c = caller(new HashMap<>(), h);
			if (c == null) c = guest(q.optString("terminalid"));
			return json(VirtualDoctor.answer(c, q));
		}
		case "MESGHISTORY":
			return history(caller(p, h, "customerId"), p.get("V_send_code"));
		case "XYWENZHENHIS":
			return VirtualDoctor.consultations(caller(p, h, "customerId"), val(p.get("zjbbjumprecord"), ""));
		case "INICHOUJIANG": {
			JSONObject a = activities.get(val(p.get("ACTIVITIES_ID"), ""));
			if (a == null) return fail("活动不存在或已结束");
			String pre = "lottery_" + a.optString("ACTIVITIES_ID") + "_";
			JSONObject res = o("ACTIVITIES_ID", a.optString("ACTIVITIES_ID"), "ACTIVITIES_NAME", a.optString("ACTIVITIES_NAME"),
					"BGPIC_ANDROID_2X", pre + "bg_2x.png", "BGPIC_ANDROID_3X", pre + "bg_3x.png",
					"TURNTABLE_ANDROID_2X", pre + "turntable_2x.png", "TURNTABLE_ANDROID_3X", pre + "turntable_3x.png",
					"POINTER_ANDROID_2X", pre + "pointer_2x.png", "POINTER_ANDROID_3X", pre + "pointer_3x.png",
					"content", new JSONArray().put(o("ACTIVITIES_DESC", "活动名称：" + a.optString("ACTIVITIES_NAME")))
							.put(o("ACTIVITIES_DESC", "活动时间：" + a.optString("created") + " 起"))
							.put(o("ACTIVITIES_DESC", "点击转盘即可参与抽奖，每人每天一次")));
			return ok("", res);
		}
		case "INTELLIGENCEBALL":
			return VirtualDoctor.wisdom(caller(p, h));
		case "Update": {
			String v = val(p.get("version"), "");
			if (newestVersion.isEmpty() || compareVersions(v, newestVersion) >= 0) {
				return new Reply(200, "text/plain; charset=utf-8", new byte[0]);
			}
			return json(o("server_version", newestVersion, "MUST_FLAG", newestMust,
					"update_message", "发现新版本 " + newestVersion + "（当前 " + v + "）" + (newestMust == 1 ? "，需要更新后才能使用" : "，是否现在更新？"),
					"DOWNLOAD_URL", BASE + "download/app.apk"));
		}
		case "page/about":
			return html("关于多美小壹", "<p>多美小壹是您的私人健康助理：症状咨询、挂号、送药、陪诊。</p><p>已服务用户 "
					+ customers.size() + " 位。</p>");
		case "page/contact":
			return html("联系我们", "<p>客服电话：400-000-0000</p><p>工作时间：每天 9:00-21:00</p>");
		case "page/terms":
			return html("用户协议", "<p>1. 小壹的回答仅供参考，不能代替医生的诊断。</p><p>2. 您的个人信息只用于为您提供服务。</p>");
		case "page/article":
			return VirtualDoctor.article(val(p.get("q"), ""));
		case "page/activity": {
			JSONObject a = activities.get(val(p.get("id"), ""));
			return a == null ? html("活动", "<p>活动不存在或已结束</p>")
					: html(a.optString("ACTIVITIES_NAME"), "<p>活动编号 " + esc(a.optString("ACTIVITIES_ID")) + "，开始于 "
							+ esc(a.optString("created")) + "</p>");
		}
		case "download/app.apk":
			return new Reply(200, "application/vnd.android.package-archive", apk());
		case "admin/ping":
			return json(o("code", 1, "server", "doctorserver"));
		case "admin/sms": {
			String code = codes.get(val(p.get("phone"), ""));
			return code == null ? fail("没有发给该手机号的验证码") : json(o("code", 1, "phone", p.get("phone"), "result", code));
		}
		case "admin/inbox": {
			JSONArray a = new JSONArray();
			for (JSONObject j : list(inbox, val(p.get("agentId"), ""))) a.put(j);
			return ok("", a);
		}
		case "admin/version":
			newestVersion = val(p.get("name"), "");
			newestMust = "1".equals(p.get("must")) ? 1 : 0;
			return ok("", o("server_version", newestVersion, "MUST_FLAG", newestMust));
		default:
			if (path.startsWith("pic/") && path.endsWith(".png")) return new Reply(200, "image/png", png(path.substring(4)));
			return new Reply(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ accounts

	static Reply sendCode(String phone) {
		String code = String.format("%06d", RND.nextInt(1000000));
		codes.put(phone, code);
		return ok("验证码已发送", null);
	}

	static boolean useCode(String phone, String code) {
		if (phone == null || code == null || !code.equals(codes.get(phone))) return false;
		codes.remove(phone);
		return true;
	}

	static Reply regist(Map<String, String> p) {
		String phone = p.get("phone");
		if (!mobile(phone)) return fail("请输入正确的手机号码");
		if (byPhone(phone) != null) return fail("该手机号已注册");
		if (!goodPassword(p.get("customerPassword"))) return fail("密码长度必须是6到12位");
		if (!useCode(phone, p.get("code"))) return fail("验证码错误");
		Customer c = newCustomer();
		c.phone = phone;
		c.pwd = md5(p.get("customerPassword"));
		c.terminal = val(p.get("TERMINALID"), "");
		return ok("注册成功", o("CUSTOMER_ID", c.id));
	}

	static Reply forget(Map<String, String> p) {
		String phone = p.get("phone");
		Customer c = byPhone(phone);
		if (c == null) return fail("该手机号尚未注册");
		if ("sendCode".equals(p.get("Type"))) return sendCode(phone);
		if (!"updatePsw".equals(p.get("Type"))) return fail("未知操作");
		if (!goodPassword(p.get("customerPassword"))) return fail("密码长度必须是6到12位");
		if (!useCode(phone, p.get("code"))) return fail("验证码错误");
		c.pwd = md5(p.get("customerPassword"));
		return ok("密码已重置，请用新密码登录", null);
	}

	static Reply changePhone(Map<String, String> p) {
		Customer c = byId(p.get("CUSTOMER_ID"));
		if (c == null || c.phone.isEmpty()) return fail("请先登录");
		String type = val(p.get("Type"), "");
		switch (type) {
		case "sendoldCode":
			if (!c.phone.equals(p.get("oldPhone"))) return fail("该手机号不是您当前绑定的手机号");
			return sendCode(c.phone);
		case "isOldphone":
			if (!c.phone.equals(p.get("oldPhone")) || !useCode(c.phone, p.get("code"))) return fail("验证码错误");
			c.oldPhoneChecked = true;
			return ok("验证成功，请绑定新手机号", null);
		case "sendnewCode":
		case "updatePhone": {
			String np = p.get("newPhone");
			if (!mobile(np)) return fail("请输入正确的手机号码");
			Customer other = byPhone(np);
			if (other != null && other != c) return fail("该手机号已被其他账号使用");
			if (!c.oldPhoneChecked) return fail("请先验证原手机号");
			if (type.equals("sendnewCode")) return sendCode(np);
			if (!useCode(np, p.get("code"))) return fail("验证码错误");
			c.phone = np;
			c.oldPhoneChecked = false;
			return ok("手机号修改成功", null);
		}
		default:
			return fail("未知操作");
		}
	}

	// ------------------------------------------------------------------ orders and payment

	static Reply orderEndpoint(Map<String, String> p) {
		String type = val(p.get("Type"), "");
		if (type.equals("returnOrderMesg")) {
			Order o = orders.get(val(p.get("ORDER_ID"), ""));
			if (o == null) return html("订单详情", "<p>订单不存在</p>");
			String link = o.cancelled ? "<p>订单已取消</p>"
					: "<p><a id=\"pay\" href=\"pay://pay?orderid=" + esc(o.id) + "\">去支付 ￥" + esc(o.price) + "</a></p>";
			return html("订单详情", "<p>订单号：" + esc(o.id) + "</p><p>名称：" + esc(o.name) + "</p><p>说明：" + esc(o.desc)
					+ "</p><p>金额：￥" + esc(o.price) + "</p><p>状态：" + esc(o.status) + "</p><p>下单时间：" + esc(o.created) + "</p>" + link);
		}
		Customer c = byId(p.get("CUSTOMER_ID"));
		if (c == null) return fail("用户不存在");
		if (type.equals("queryCusOrderList")) {
			JSONArray a = new JSONArray();
			List<Order> mine = new ArrayList<>();
			for (Order o : orders.values()) {
				if (o.customerId.equals(c.id)) mine.add(0, o);
			}
			for (Order o : mine) a.put(o.row());
			return ok("", a.toString());
		}
		if (type.equals("updateClientCode")) {
			double lng, lat;
			try {
				lng = Double.parseDouble(p.get("LNG"));
				lat = Double.parseDouble(p.get("LAT"));
			} catch (Exception e) {
				return fail("位置信息错误");
			}
			c.lng = p.get("LNG");
			c.lat = p.get("LAT");
			JSONArray a = new JSONArray();
			if (c.location == 1) {
				a.put(String.format("我现在的位置是%s%.2f度，%s%.2f度", lng >= 0 ? "东经" : "西经", Math.abs(lng),
						lat >= 0 ? "北纬" : "南纬", Math.abs(lat)));
			}
			return ok("", a.toString());
		}
		return fail("未知操作");
	}

	static Reply payment(Map<String, String> p) {
		Order o = orders.get(val(p.get("ORDER_ID"), ""));
		if (o == null) return fail("订单不存在");
		if (o.cancelled) return fail("订单已取消，无法支付");
		String type = val(p.get("Type"), "");
		if (type.equals("zfb")) {
			String source = "partner=\"2088000000000000\"&seller_id=\"pay@doctorchat.local\"&out_trade_no=\"" + o.id
					+ "\"&subject=\"" + o.name + "\"&body=\"" + o.desc + "\"&total_fee=\"" + o.price
					+ "\"&notify_url=\"" + BASE + "notify\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			return ok("", o("source", source, "sign", md5(source + "&key=stand-in")));
		}
		if (type.equals("wx")) {
			String appid = "YOUR_WECHAT_APP_ID", partner = "1900000000", prepay = "wx" + md5("prepay" + o.id + o.price).substring(0, 24);
			String nonce = md5(o.id + System.nanoTime()).substring(0, 16), ts = String.valueOf(System.currentTimeMillis() / 1000);
			String sign = md5("appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
					+ "&prepayid=" + prepay + "&timestamp=" + ts + "&key=stand-in").toUpperCase();
			return ok("", o("appid", appid, "partnerid", partner, "prepayid", prepay, "package", "Sign=WXPay",
					"noncestr", nonce, "timestamp", ts, "sign", sign));
		}
		return fail("不支持的支付方式");
	}

	static Reply adminOrder(Map<String, String> p) {
		Order o;
		int code;
		String cardtype;
		synchronized (LOCK) {
			if (p.containsKey("orderId")) {
				o = orders.get(p.get("orderId"));
				if (o == null) return fail("订单不存在");
				String status = val(p.get("status"), "");
				if (status.isEmpty()) return fail("缺少 status");
				if (status.equals("cancel")) {
					o.cancelled = true;
					o.status = "已取消";
					code = 10025;
					cardtype = "24";
				} else {
					o.status = status;
					code = 10023;
					cardtype = "23";
				}
			} else {
				Customer c = byId(p.get("customerId"));
				if (c == null) return fail("用户不存在");
				if (empty(p.get("name")) || empty(p.get("price"))) return fail("缺少 name 或 price");
				o = new Order();
				o.id = String.valueOf(next());
				o.customerId = c.id;
				o.agentId = val(p.get("agentId"), VirtualDoctor.AGENT_SERVICE);
				o.name = p.get("name");
				o.desc = val(p.get("desc"), o.name + "服务");
				o.price = p.get("price");
				o.timeout = val(p.get("timeout"), INTERVAL_TIME);
				o.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				orders.put(o.id, o);
				code = 10021;
				cardtype = "22";
			}
			byId(o.customerId).addLog(0, o.params().toString(), cardtype, "");
		}
		JSONObject frame = o("server_code", code, "serverId", String.valueOf(next()), "server_params", o.params());
		boolean delivered = deliver(o.customerId, frame);
		return json(o("code", 1, "message", "", "delivered", delivered, "result", o.row()));
	}

	// ------------------------------------------------------------------ agents' chat, offline, history

	static Reply adminPush(String customerId, JSONObject f) {
		if (f == null) return fail("body 必须是一帧 JSON");
		int code = f.optInt("server_code");
		synchronized (LOCK) {
			Customer c = byId(customerId);
			if (c == null) return fail("用户不存在");
			if (code == 9019) {
				putIfMissing(f, "serverId", String.valueOf(next()));
				putIfMissing(f, "customerId", VirtualDoctor.AGENT_SERVICE);
				put(f, "sms_target_id", c.id);
				putIfMissing(f, "timeStamp", String.valueOf(System.currentTimeMillis()));
				putIfMissing(f, "SERVICE_TYPE", "1");
				c.addLog(0, o("cont", f.optString("sms_req_content")).toString(), "", "");
			} else if (code == 10004) {
				put(f, "Customerid", c.id);
				putIfMissing(f, "ORDER_ID", "");
				JSONObject sp = f.optJSONObject("server_params") == null ? new JSONObject() : f.optJSONObject("server_params");
				JSONObject info = c.registerInfo();
				for (Iterator<String> it = info.keys(); it.hasNext(); ) {
					String k = it.next();
					putIfMissing(sp, k, info.optString(k));
				}
				put(f, "server_params", sp);
			} else if (code == 10009) {
				JSONObject sp = f.optJSONObject("server_params") == null ? new JSONObject() : f.optJSONObject("server_params");
				putIfMissing(sp, "type", 2);
				putIfMissing(sp, "ACTIVITIES_ID", String.valueOf(next()));
				putIfMissing(sp, "ACTIVITIES_NAME", "幸运大转盘");
				putIfMissing(sp, "url", BASE + "page/activity?id=" + sp.optString("ACTIVITIES_ID"));
				put(f, "server_params", sp);
				JSONObject a = copy(sp);
				put(a, "created", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				activities.put(sp.optString("ACTIVITIES_ID"), a);
			}
		}
		boolean delivered = deliver(customerId, f);
		boolean kept = false;
		if (!delivered && code == 9019) {
			synchronized (LOCK) {
				JSONObject row = copy(f);
				put(row, "offline_id", String.valueOf(next()));
				list(offline, customerId).add(row);
			}
			kept = true;
		}
		return json(o("code", delivered || kept ? 1 : 0, "message", delivered ? "已送达" : kept ? "用户不在线，已存为离线消息" : "用户不在线",
				"delivered", delivered, "offline", kept, "frame", f));
	}

	static Reply offlineEndpoint(Map<String, String> p) {
		String cid = val(p.get("CUSTOMER_ID"), "");
		if (byId(cid) == null) return fail("用户不存在");
		List<JSONObject> rows = list(offline, cid);
		String type = val(p.get("Type"), "");
		if (type.equals("queryLixianxiaoxi")) {
			String from = val(p.get("serverid"), "");
			JSONArray a = new JSONArray();
			for (JSONObject r : rows) {
				if (from.isEmpty() || from.equals(r.optString("customerId"))) a.put(r);
			}
			return ok("", a);
		}
		if (type.equals("deleteLixian")) {
			String from = val(p.get("sms_target_id"), "");
			long upTo;
			try {
				upTo = Long.parseLong(val(p.get("offid"), String.valueOf(Long.MAX_VALUE)));
			} catch (NumberFormatException e) {
				upTo = Long.MAX_VALUE;
			}
			int n = 0;
			for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) {
				JSONObject r = it.next();
				if (r.optString("customerId").equals(from) && Long.parseLong(r.optString("offline_id")) <= upTo) {
					it.remove();
					n++;
				}
			}
			return ok("已删除 " + n + " 条离线消息", String.valueOf(n));
		}
		return fail("未知操作");
	}

	/** Ten rows older than the cursor (vSendCode; "0" = newest), oldest first. */
	static Reply history(Customer c, String cursor) {
		if (c == null) return fail("用户不存在");
		long before;
		try {
			before = Long.parseLong(val(cursor, "0"));
		} catch (NumberFormatException e) {
			before = 0;
		}
		List<JSONObject> page = new ArrayList<>();
		for (int i = c.log.size() - 1; i >= 0 && page.size() < 10; i--) {
			JSONObject r = c.log.get(i);
			if (before <= 0 || Long.parseLong(r.optString("vSendCode")) < before) page.add(0, r);
		}
		JSONArray a = new JSONArray();
		for (JSONObject r : page) a.put(r);
		return ok("", o("c_main30", a));
	}

	// ------------------------------------------------------------------ files

	/** A small PNG: solid colour from the name, with a lighter checker so it shows; size by kind. */
	static byte[] png(String name) {
		int w = name.contains("bg") ? 180 : name.contains("turntable") ? 200 : name.contains("pointer") ? 40 : 64;
		int h = name.contains("bg") ? 320 : name.contains("pointer") ? 80 : w;
		if (name.contains("3x")) {
			w = w * 3 / 2;
			h = h * 3 / 2;
		}
		int rgb = name.hashCode() & 0x7f7f7f;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = ((x / 20 + y / 20) % 2 == 0) ? rgb : rgb + 0x404040;
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		while (!z.finished()) idat.write(b, 0, z.deflate(b));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(t);
		out.writeBytes(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** The "app package": a small zip naming the newest version. */
	static byte[] apk() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("stand-in package, version " + val(newestVersion, "none") + "\n").getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ helpers

	static JSONObject o(Object... kv) {
		return puts(new JSONObject(), kv);
	}

	static JSONObject puts(JSONObject j, Object... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	static JSONObject put(JSONObject j, String k, Object v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	static void putIfMissing(JSONObject j, String k, Object v) {
		if (!j.has(k) || j.optString(k).isEmpty()) put(j, k, v);
	}

	static JSONObject parse(String s) {
		try {
			return s == null || s.trim().isEmpty() ? null : new JSONObject(s.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	static JSONObject copy(JSONObject j) {
		return parse(j.toString());
	}

	static <T> List<T> list(Map<String, List<T>> m, String k) {
		return m.computeIfAbsent(k, x -> new ArrayList<>());
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return m;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String val(String s, String def) {
		return empty(s) ? def : s.trim();
	}

	static int flag(String s, int def) {
		return "1".equals(s) ? 1 : "0".equals(s) ? 0 : def;
	}

	static boolean mobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static boolean goodPassword(String s) {
		return s != null && s.length() >= 6 && s.length() <= 12;
	}

	static String now14() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Dotted versions compared part by part as numbers ("1.10" > "1.9"); missing parts are 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}
}
