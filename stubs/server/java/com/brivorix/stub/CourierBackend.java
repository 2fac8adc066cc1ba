/*
 * Stand-in for the shop courier back end, for the tests and the start: a small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) that checks each request's signature and session as
 * the back end does, keeps the shop's data (Shop, from courier-seed.json) in memory and answers in
 * the envelope the app's Utils reads. Endpoint groups (SignIn, ...) register their routes here.
 */
package com.brivorix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class CourierBackend {
	/** 后台自己的一份软件密钥（与 App 的 Constant.SOFT_KEY1/SOFT_KEY2 相同） */
	public static final String SOFT_KEY1 = "YOUR_SOFT_KEY1";
	public static final String SOFT_KEY2 = "YOUR_SOFT_KEY2";
	static final String PREFIX = "/phone/mddy/";

	/** 一个接口：返回 JSONObject（BACKBODY）、null（空 BACKBODY）或 Raw（文件） */
	public interface Route {
		Object handle(Call c) throws Exception;
	}

	/** 文件应答（图片、安装包）；status 为 HTTP 状态，默认 200 */
	public static class Raw {
		final int status;
		final String type;
		final byte[] bytes;

		public Raw(String type, byte[] bytes) {
			this(200, type, bytes);
		}

		public Raw(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	static class Session {
		final String id = UUID.randomUUID().toString().replace("-", "");
		Shop.Clerk clerk;
		/** 找回密码时验证过的手机号 */
		String verifiedPhone;
	}

	public final Shop shop;
	final Map<String, Route> routes = new HashMap<String, Route>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	/** 每个手机号最后收到的短信（验证码，或新店员的登录密码） */
	final Map<String, String> sms = new HashMap<String, String>();
	private long clockShift;
	private HttpServer server;

	public CourierBackend() {
		try {
			InputStream in = CourierBackend.class.getResourceAsStream("/courier-seed.json");
			shop = Shop.load(new String(in.readAllBytes(), "UTF-8"), now());
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("courier-seed.json", e);
		}
		SignIn.register(this);
		Home.register(this);
		Sending.register(this);
		Waybills.register(this);
		Messages.register(this);
		Clerks.register(this);
		Account.register(this);
		Settings.register(this);
	}

	/** name 为 /phone/mddy/ 下的接口名，不带 .htm；以 JsonPhone 结尾的接口要校验签名 */
	void route(String name, Route r) {
		routes.put(name, r);
	}

	public CourierBackend start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				serve(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", new byte[0]);
			}
		});
		server.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** 后台时钟（秒） */
	public long now() {
		return System.currentTimeMillis() / 1000 + clockShift;
	}

	// ---- 测试用的替身方法 ----

	/** 最后一条发给该手机号的短信（验证码或新店员的登录密码），没有则为 null */
	public synchronized String lastSms(String phone) {
		return sms.get(phone);
	}

	/** 忘掉所有会话（登录失效） */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** 银行（建行）付清了充值订单：余额和明细记账一次；没有、已付或已失效的订单返回 false */
	public synchronized boolean payOrder(String orderNumber) {
		return Account.pay(this, orderNumber);
	}

	/** 拨动后台时钟 */
	public synchronized void shiftClock(long seconds) {
		clockShift += seconds;
	}

	// ---- 请求处理 ----

	private synchronized void serve(HttpExchange ex) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		Map<String, String> form = new HashMap<String, String>();
		if ("POST".equals(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), form);
			p.putAll(form);
		}
		Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
		if (s == null) {
			s = new Session();
			sessions.put(s.id, s);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
		}
		String path = ex.getRequestURI().getPath();
		Route r = path.startsWith(PREFIX) && path.endsWith(".htm")
				? routes.get(path.substring(PREFIX.length(), path.length() - 4)) : null;
		if (r == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Call c = new Call(this, s, p, form);
		String cmd = c.param("cmdCode"), time = c.param("visitTime"), phoneId = c.param("phoneId");
		JSONObject env = new JSONObject();
		env.put("BACKFLAG", "1");
		env.put("BACKMESSAGE", "");
		try {
			if (path.endsWith("JsonPhone.htm") && !signed(cmd, time, phoneId, c.param("key"))) {
				throw new Call.Refusal("4", "请求校验失败");
			}
			Object body = r.handle(c);
			if (body instanceof Raw) {
				send(ex, ((Raw) body).status, ((Raw) body).type, ((Raw) body).bytes);
				return;
			}
			env.put("BACKBODY", body == null ? new JSONObject() : body);
		} catch (Call.Refusal e) {
			env.put("BACKFLAG", e.flag);
			env.put("BACKMESSAGE", e.getMessage());
		}
		env.put("resultKey", md5(cmd + time + phoneId + SOFT_KEY2));
		send(ex, 200, "application/json;charset=UTF-8", env.toString().getBytes("UTF-8"));
	}

	private boolean signed(String cmd, String time, String phoneId, String key) {
		return !cmd.isEmpty() && !phoneId.isEmpty() && time.matches("\\d{1,18}")
				&& Math.abs(now() - Long.parseLong(time)) <= 300
				&& md5(cmd + time + phoneId + SOFT_KEY1).equals(key);
	}

	private Session session(String cookie) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
				return sessions.get(kv[1]);
			}
		}
		return null;
	}

	private static void parse(String query, Map<String, String> p) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// ---- 后台与 App 共用的算法 ----

	/** 小写十六进制 MD5（UTF-8） */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 明文密码（或验证码）的保存形式 md5(SOFT_KEY1 + md5(plain)) */
	public static String stored(String plain) {
		return md5(SOFT_KEY1 + md5(plain));
	}

	/** 一张纯色方形 PNG（logo、图标、照片的替身） */
	public static byte[] png(int rgb, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
