/*
 * Sign-in endpoints of the courier back-end stand-in (CourierBackend): login and re-login, SMS codes,
 * password reset by code, the clerk's push target, and the files the sign-in answer points at
 * (brand logo, icons, the app's download).
 */
package com.brivorix.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.util.Random;

final class SignIn {
	private static final Random RANDOM = new Random();

	static void register(CourierBackend b) {
		b.route("loginJsonPhone", SignIn::login);
		b.route("reLoginJsonPhone", SignIn::login);
		b.route("needPasswordJsonPhone", SignIn::sendCode);
		b.route("findPasswordIdentifyingJsonPhone", SignIn::sendCode);
		b.route("validPasswordIdentifyingJsonPhone", SignIn::checkCode);
		b.route("setPasswordWithOutOldJsonPhone", SignIn::setPassword);
		b.route("pushPhoneParamJsonPhone", SignIn::pushTarget);
		b.route("downloadBrandLogo", SignIn::brandLogo);
		b.route("icon", SignIn::icon);
		b.route("downloadApk", c -> c.shop.apk == null
				? new CourierBackend.Raw(404, "text/html;charset=UTF-8", "<html><body>404 Not Found</body></html>".getBytes("UTF-8"))
				: new CourierBackend.Raw("application/vnd.android.package-archive", c.shop.apk));
	}

	/** 参数 name 是否为 getMixedSendPWD(getMD5(stored + visitTime)) */
	private static boolean proves(Call c, String stored, String name) {
		return CourierBackend.md5(CourierBackend.md5(stored + c.param("visitTime")) + CourierBackend.SOFT_KEY2)
				.equals(c.param(name));
	}

	/** 密码或最后一条短信验证码都可登录；登录后会话绑定店员，回店铺资料 */
	private static Object login(Call c) throws Call.Refusal, JSONException {
		String tel = c.param("clerkTel");
		Shop.Clerk clerk = c.shop.clerk(tel);
		String code = c.backend.sms.get(tel);
		if (clerk == null || !(proves(c, clerk.stored, "passwd")
				|| code != null && proves(c, CourierBackend.stored(code), "passwd"))) {
			throw c.refuse("用户名或密码错误");
		}
		c.session.clerk = clerk;
		clerk.phoneId = c.param("phoneId");
		Shop s = c.shop;
		JSONObject b = new JSONObject();
		b.put("clerkType", clerk.clerkType);
		b.put("brandIdUrl", s.brandIdUrl);
		b.put("shopName", s.shopName);
		b.put("shopTel", s.shopTel);
		b.put("shopAddress", s.shopAddress);
		b.put("telCode", s.telCode);
		b.put("cityName", s.cityName);
		b.put("countyName", s.countyName);
		Settings.updateFlags(c, b);
		b.put("shopGroupIconUrl", c.abs(s.shopGroupIconUrl));
		b.put("downloadUrl", c.abs(s.downloadUrl));
		return b;
	}

	/** 给店员的手机发一条 6 位验证码 */
	private static Object sendCode(Call c) throws Call.Refusal {
		String tel = c.param("clerkTel");
		if (c.shop.clerk(tel) == null) {
			throw c.refuse("该手机号未注册");
		}
		c.backend.sms.put(tel, String.format("%06d", RANDOM.nextInt(1000000)));
		return null;
	}

	/** identifyingCode = getMixedSendPWD(getMD5(getMixedStoredPWD(getMD5(code)) + visitTime)) */
	private static Object checkCode(Call c) throws Call.Refusal {
		String tel = c.param("clerkTel");
		String code = c.backend.sms.get(tel);
		if (code == null || !proves(c, CourierBackend.stored(code), "identifyingCode")) {
			throw c.refuse("验证码错误");
		}
		c.session.verifiedPhone = tel;
		return null;
	}

	/** newPassword 是保存形式；只对本会话验证过的手机号 */
	private static Object setPassword(Call c) throws Call.Refusal {
		if (c.session.verifiedPhone == null) {
			throw c.refuse("请先验证手机号");
		}
		c.shop.clerk(c.session.verifiedPhone).stored = c.param("newPassword");
		c.session.verifiedPhone = null;
		return null;
	}

	private static Object pushTarget(Call c) throws Call.Refusal {
		c.clerk().pushTarget = c.param("pushPhoneParam");
		return null;
	}

	private static Object brandLogo(Call c) throws Call.Refusal {
		if (!c.param("brandId").equals(c.shop.brandIdUrl)) {
			throw c.refuse("没有该商标");
		}
		return new CourierBackend.Raw("image/png", CourierBackend.png(0xff8c1a, 96));
	}

	/** 图标替身：每个名字一种颜色 */
	private static Object icon(Call c) {
		float hue = (c.param("name").hashCode() & 0xffff) / 65536f;
		return new CourierBackend.Raw("image/png", CourierBackend.png(Color.HSBtoRGB(hue, 0.7f, 0.9f), 48));
	}
}
