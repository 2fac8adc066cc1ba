/*
 * Performs the app's HTTP requests and carries a session cookie from one request to the next.
 * request does the real work: it opens a connection, attaches the cookie stored in shared
 * preferences, optionally writes a form body, saves any new cookie from the reply, and returns the
 * body bytes or null. requestText decodes those bytes as UTF-8, and a started instance calls it
 * with its URL and passes the text to its CallBack. HttpPostData and Utils call request and
 * requestText directly, on whatever thread they are already running on.
 */
package com.brivorix.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivorix.utils.Constant;
import com.brivorix.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET 请求线程：在自己的线程里请求 url，把应答正文交给 CallBack（失败时为 null），只回调一次。
 */
public class HttpGetData extends Thread {
	private static HttpGetData instance;
	private Context ctx;
	private CallBack callBack;
	private String url;

	public HttpGetData(Context ctx, CallBack callBack, String url) {
		this.ctx = ctx;
		this.callBack = callBack;
		this.url = url;
	}

	public static synchronized HttpGetData getInstance() {
		if (instance == null) {
			// The singleton holds no context, callback or URL; setCallBack ignores its fields and
			// starts a new thread with the values it is given.
			instance = new HttpGetData(null, null, null);
		}
		return instance;
	}

	/** 设置回调并立即发出请求（每次一个新线程） */
	public void setCallBack(Context ctx, CallBack callBack, String url) {
		new HttpGetData(ctx, callBack, url).start();
	}

	@Override
	public void run() {
		// Runs on this background thread, so the callback must post to the main thread before
		// touching views; it is called even when the request fails, with null.
		callBack.handlerData(requestText(ctx, url, null));
	}

	/** 发一次请求，返回 UTF-8 正文；失败返回 null */
	public static String requestText(Context ctx, String url, byte[] form) {
		byte[] body = request(ctx, url, form);
		return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * 发一次请求：form 为 null 时 GET，否则以表单 POST。带上保存的会话 cookie，并保存服务器新发的
	 * cookie。返回正文字节；IO 错误或非 200 返回 null。
	 */
	public static byte[] request(Context ctx, String url, byte[] form) {
		HttpURLConnection conn = null;
		try {
			SharedPreferences sp = ctx.getSharedPreferences(Constant.SP, Context.MODE_PRIVATE);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constant.HTTP_CONNECTION_TIME_OUT);
			conn.setReadTimeout(Constant.HTTP_CONNECTION_TIME_OUT);
			// The empty default means no Cookie header is sent until a cookie has been saved.
			String cookie = sp.getString(Constant.COOKIE, "");
			if (!TextUtils.isEmpty(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			int code = conn.getResponseCode();
			// The cookie header is read before the status check, so a cookie from a non-200 reply
			// is still saved.
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Keeps only the name=value part before the first ';', dropping attributes:
				// "SID=ab12; Path=/" is stored as "SID=ab12".
				sp.edit().putString(Constant.COOKIE, setCookie.split(";")[0].trim()).commit();
			}
			if (code != HttpURLConnection.HTTP_OK) {
				Utils.println("HttpGetData----" + code + "----" + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads 4 KB chunks until end of stream, so the whole body is held in memory before it
			// is returned.
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toByteArray();
		} catch (Exception e) {
			Utils.println("HttpGetData----" + e + "----" + url);
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the connection is always
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public interface CallBack {
		void handlerData(String result);
	}
}
