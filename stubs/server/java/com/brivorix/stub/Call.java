/*
 * One request to the courier back-end stand-in (CourierBackend): its parameters (query and form),
 * its session, and the refusals an endpoint answers with.
 */
package com.brivorix.stub;

import java.util.Map;

public class Call {
	/** 拒绝：BACKFLAG（"2" 拒绝、"3" 登录失效、"4" 校验失败）和 BACKMESSAGE */
	static class Refusal extends Exception {
		final String flag;

		Refusal(String flag, String message) {
			super(message);
			this.flag = flag;
		}
	}

	final CourierBackend backend;
	final Shop shop;
	final CourierBackend.Session session;
	private final Map<String, String> params, form;

	Call(CourierBackend backend, CourierBackend.Session session, Map<String, String> params, Map<String, String> form) {
		this.backend = backend;
		this.shop = backend.shop;
		this.session = session;
		this.params = params;
		this.form = form;
	}

	/** 参数值，没有则为 "" */
	String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** 只从 POST 表单读的参数值（不进地址的，如密码），没有则为 "" */
	String formParam(String name) {
		String v = form.get(name);
		return v == null ? "" : v;
	}

	int intParam(String name) throws Refusal {
		try {
			return Integer.parseInt(param(name));
		} catch (NumberFormatException e) {
			throw refuse("参数错误");
		}
	}

	/** 会话里已登录的店员；没有则回 "3" */
	Shop.Clerk clerk() throws Refusal {
		if (session.clerk == null) {
			throw new Refusal("3", "登录已失效，请重新登录");
		}
		return session.clerk;
	}

	/** 用法：throw c.refuse("原因") */
	Refusal refuse(String message) {
		return new Refusal("2", message);
	}

	/** 本服务器上的路径 → 绝对地址（空路径仍为空） */
	String abs(String path) {
		return path.isEmpty() ? "" : backend.url() + path;
	}
}
