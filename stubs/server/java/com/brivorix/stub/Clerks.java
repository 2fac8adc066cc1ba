/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for the shop's clerks: list, detail, add, delete.
 * A new clerk gets a 6-digit login password by SMS (CourierBackend.lastSms shows it).
 */
package com.brivorix.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

final class Clerks {
	private static final Random RANDOM = new Random();

	static void register(CourierBackend b) {
		b.route("clerkListJsonPhone", Clerks::list);
		b.route("clerkDetailJsonPhone", Clerks::detail);
		b.route("clerkAddJsonPhone", Clerks::add);
		b.route("clerkDelJsonPhone", Clerks::delete);
	}

	private static Object list(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		JSONArray rows = new JSONArray();
		for (Shop.Clerk k : c.shop.clerks) {
			rows.put(new JSONObject().put("clerkId", k.clerkId).put("clerkName", k.clerkName)
					.put("clerkType", k.clerkType));
		}
		JSONObject list = new JSONObject().put("total", rows.length()).put("rows", rows);
		return new JSONObject().put("dispatchClerkList", list);
	}

	private static Object detail(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		Shop.Clerk k = byId(c);
		return new JSONObject().put("clerkName", k.clerkName).put("clerkTel", k.clerkTel)
				.put("clerkType", k.clerkType);
	}

	/** 店长新增店员：登录密码用短信发给新店员 */
	private static Object add(Call c) throws Call.Refusal {
		master(c);
		String name = c.param("clerkName").trim(), tel = c.param("clerkTel").trim();
		if (name.isEmpty()) {
			throw c.refuse("姓名不能为空");
		}
		if (!tel.matches("1\\d{10}")) {
			throw c.refuse("请输入正确的手机号码");
		}
		if (c.shop.clerk(tel) != null) {
			throw c.refuse("该手机号已被使用");
		}
		Shop.Clerk k = new Shop.Clerk();
		k.clerkId = c.shop.nextId();
		k.clerkName = name;
		k.clerkTel = tel;
		k.clerkType = 2;
		String password = String.format("%06d", RANDOM.nextInt(1000000));
		k.stored = CourierBackend.stored(password);
		c.shop.clerks.add(k);
		c.backend.sms.put(tel, password);
		return null;
	}

	/** 店长删除店员；店长本人不能删除 */
	private static Object delete(Call c) throws Call.Refusal {
		master(c);
		Shop.Clerk k = byId(c);
		if (k.clerkType == 1) {
			throw c.refuse("店长不能删除");
		}
		c.shop.clerks.remove(k);
		return null;
	}

	private static void master(Call c) throws Call.Refusal {
		if (c.clerk().clerkType != 1) {
			throw c.refuse("只有店长可以管理店员");
		}
	}

	private static Shop.Clerk byId(Call c) throws Call.Refusal {
		int id = c.intParam("clerkId");
		for (Shop.Clerk k : c.shop.clerks) {
			if (k.clerkId == id) {
				return k;
			}
		}
		throw c.refuse("该店员不存在");
	}
}
