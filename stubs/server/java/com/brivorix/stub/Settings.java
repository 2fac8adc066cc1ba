/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for logout, password change, feedback, the version check and the terms page.
 */
package com.brivorix.stub;

import org.json.JSONException;
import org.json.JSONObject;

final class Settings {

	static void register(CourierBackend b) {
		b.route("logoutJsonPhone", Settings::logout);
		b.route("resetPasswordJsonPhone", Settings::changePassword);
		b.route("feedBackJsonPhone", Settings::feedback);
		b.route("hasNewVersionJsonPhone", Settings::version);
		b.route("toBusinessPolicy", Settings::policy);
	}

	/** 结束会话，不再向该设备推送 */
	private static Object logout(Call c) throws Call.Refusal {
		c.clerk().pushTarget = "";
		c.backend.sessions.remove(c.session.id);
		return null;
	}

	/** oldPassword、newPassword 都是保存形式，在 POST 表单里 */
	private static Object changePassword(Call c) throws Call.Refusal {
		Shop.Clerk clerk = c.clerk();
		if (!clerk.stored.equals(c.formParam("oldPassword"))) {
			throw c.refuse("原密码错误");
		}
		clerk.stored = c.formParam("newPassword");
		return null;
	}

	private static Object feedback(Call c) throws Call.Refusal {
		c.clerk();
		String text = c.param("feedbackContent");
		if (text.trim().isEmpty()) {
			throw c.refuse("反馈内容不能为空");
		}
		c.shop.feedback.add(text);
		return null;
	}

	private static Object version(Call c) throws Call.Refusal, JSONException {
		JSONObject b = updateFlags(c, new JSONObject());
		if (c.shop.downloadUrl != null) { // 没有发布安装包时不答下载地址
			b.put("downloadUrl", c.abs(c.shop.downloadUrl));
		}
		return b;
	}

	/**
	 * 版本检查与登录共用：发来的版本比 Shop.version 旧时有新版本；Shop.needUpgrade 为 "1" 时新版本必须更新。
	 * 验证码登录不发版本，答没有新版本
	 */
	static JSONObject updateFlags(Call c, JSONObject b) throws Call.Refusal, JSONException {
		boolean newer = !c.param("version").isEmpty() && compare(c.shop.version, c.param("version")) > 0;
		b.put("hasNewVersion", newer ? "1" : "0");
		b.put("needUpgrade", newer && "1".equals(c.shop.needUpgrade) ? "1" : "0");
		return b;
	}

	/** 按段比较 "1.0.2" 这样的版本号 */
	private static int compare(String a, String b) throws Call.Refusal {
		String[] x = a.split("\\."), y = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
				if (d != 0) {
					return d;
				}
			}
		} catch (NumberFormatException e) {
			throw new Call.Refusal("2", "版本号错误");
		}
		return 0;
	}

	private static Object policy(Call c) throws java.io.UnsupportedEncodingException {
		String html = "<html><head><meta charset=\"UTF-8\"><title>服务条款与隐私政策</title></head><body>"
				+ "<h3>服务条款</h3><p>门店使用本应用向配送员发单，运费按单结算，从账户余额中扣除。</p>"
				+ "<h3>隐私政策</h3><p>收货人的姓名、电话和地址只用于配送，不作他用。</p></body></html>";
		return new CourierBackend.Raw("text/html;charset=UTF-8", html.getBytes("UTF-8"));
	}
}
