/*
 * Sends a URL-encoded form POST on its own thread and hands the reply text, or null on any
 * failure, to its CallBack. run joins params as name=value pairs separated by '&', encoding each
 * name and value as UTF-8, and passes the bytes to HttpGetData.requestText, which adds the session
 * cookie.
 */
package com.brivorix.net;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.net.URLEncoder;
import java.util.List;

/**
 * 表单 POST 请求线程：参数按 UTF-8 表单编码，应答正文交给 CallBack（失败时为 null），只回调一次。
 */
public class HttpPostData extends Thread {
	private Context ctx;
	private CallBack callBack;
	private String url;
	private List<NameValuePair> params;

	public HttpPostData(Context ctx, CallBack callBack, String url, List<NameValuePair> params) {
		this.ctx = ctx;
		this.callBack = callBack;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		String result = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			result = HttpGetData.requestText(ctx, url, form.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached after an exception while encoding, with result still null.
		callBack.handlerData(result);
	}

	public interface CallBack {
		void handlerData(String result);
	}
}
