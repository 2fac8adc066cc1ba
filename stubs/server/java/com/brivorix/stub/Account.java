/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for the account balance, the promotion, top-up orders,
 * the recharge agreement and the payment page. The payment side is a billing stand-in: the page only shows the order,
 * an order stays unpaid (statusId "2") until a test calls CourierBackend.payOrder, which credits the balance once.
 */
package com.brivorix.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Account {
	/** 单笔充值金额（元）的下限和上限 */
	static final int MIN_SUM = 100, MAX_SUM = 50000;

	static void register(CourierBackend b) {
		b.route("shopAccountBlanceLogJsonPhone", Account::balanceLog);
		b.route("shopActionJsonPhone", Account::action);
		b.route("getShopRealRechageJsonPhone", Account::quote);
		b.route("shopRechageRequestPayJsonPhone", Account::requestPay);
		b.route("shopRechageCCBH5", Account::payPage);
		b.route("judgeAlipayResultJsonPhone", Account::payResult);
		b.route("shopRechargeAgreementAndroid", Account::agreementPage);
		b.route("shopAgreeRechargeAgreementJsonPhone", Account::agree);
	}

	/** 余额和收支明细（新的在前），按 page/rows 分页 */
	private static Object balanceLog(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		int page = c.intParam("page"), rows = c.intParam("rows");
		if (page < 1 || rows < 1) {
			throw c.refuse("参数错误");
		}
		List<Shop.LogEntry> log = new ArrayList<Shop.LogEntry>(c.shop.balanceLog);
		log.sort((x, y) -> Long.compare(y.operTime, x.operTime));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * rows; i < Math.min(log.size(), page * rows); i++) {
			Shop.LogEntry l = log.get(i);
			list.put(new JSONObject().put("operTypeName", l.operTypeName)
					.put("money", String.format(Locale.US, "%+.2f", l.money / 100.0))
					.put("orderNumber", l.orderNumber).put("operTime", l.operTime));
		}
		return new JSONObject().put("accountBlance", String.format(Locale.US, "%.2f", c.shop.balance / 100.0))
				.put("isHasRewordPower", live(c.shop))
				.put("accountBlanceLogList", new JSONObject().put("total", log.size()).put("rows", list));
	}

	private static Object action(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		Shop s = c.shop;
		return new JSONObject().put("actionDetail", s.actionDetail).put("actionTime", s.actionTime)
				.put("actionMemo", s.actionMemo);
	}

	/** 充值 money 元实际到账多少元 */
	private static Object quote(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		int money = sum(c);
		return new JSONObject().put("realMoney", String.valueOf(money + bonus(c.shop, money)));
	}

	/** 下一张待支付的充值订单；客户端以为有活动（isHasReword=1）而活动已结束时 isActionPassed 为 true */
	private static Object requestPay(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		Shop s = c.shop;
		Shop.TopUpOrder o = new Shop.TopUpOrder();
		o.money = sum(c);
		int bonus = bonus(s, o.money);
		o.realMoney = o.money + bonus;
		o.rewordDetail = bonus > 0 ? "赠送" + bonus + "元" : "";
		o.createTime = c.backend.now();
		o.disableTime = o.createTime + s.payLimit;
		o.orderNumber = "CZ" + new SimpleDateFormat("yyyyMMdd").format(new Date(o.createTime * 1000)) + s.nextId();
		s.orders.add(o);
		return new JSONObject().put("orderNumber", o.orderNumber).put("limitTime", (s.payLimit + 59) / 60)
				.put("disableTime", o.disableTime).put("rewordDetail", o.rewordDetail)
				.put("isActionPassed", "1".equals(c.param("isHasReword")) && !live(s))
				.put("realMoney", String.valueOf(o.realMoney));
	}

	/** 建行支付页的替身：只显示订单，在这里付不了款 */
	private static Object payPage(Call c) throws Exception {
		Shop.TopUpOrder o = order(c);
		String body = o == null ? "<p>订单不存在</p>"
				: "<p>订单号：" + o.orderNumber + "</p><p>支付金额：" + o.money + ".00元</p><p>"
						+ (o.paid ? "已支付" : "待支付") + "</p>";
		return html("建行支付", body);
	}

	/** statusId "1" 已支付，"2" 未支付 */
	private static Object payResult(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		Shop.TopUpOrder o = order(c);
		if (o == null) {
			throw c.refuse("订单不存在");
		}
		return new JSONObject().put("statusId", o.paid ? "1" : "2");
	}

	private static Object agreementPage(Call c) throws Exception {
		return html("充值协议", "<p>一、充值金额每笔" + MIN_SUM + "元至" + MAX_SUM + "元，以元为单位。</p>"
				+ "<p>二、账户余额只用于支付本店发单的运费，不能提现。</p>"
				+ "<p>三、充值活动的赠送金额在充值成功后到账，活动结束后下单的不再赠送。</p>"
				+ "<p>四、订单须在下单后的支付时限内付款，超时自动关闭。</p>");
	}

	private static Object agree(Call c) throws Call.Refusal {
		c.clerk().rechargeAgreed = true;
		return null;
	}

	/** 见 CourierBackend.payOrder；调用方持有 backend 的锁 */
	static boolean pay(CourierBackend b, String orderNumber) {
		Shop s = b.shop;
		for (Shop.TopUpOrder o : s.orders) {
			if (o.orderNumber.equals(orderNumber) && !o.paid && b.now() <= o.disableTime) {
				o.paid = true;
				s.balance += o.realMoney * 100L;
				log(s, "充值", o, o.money, b.now());
				if (o.realMoney > o.money) {
					log(s, "充值赠送", o, o.realMoney - o.money, b.now());
				}
				return true;
			}
		}
		return false;
	}

	private static void log(Shop s, String name, Shop.TopUpOrder o, int yuan, long now) {
		Shop.LogEntry l = new Shop.LogEntry();
		l.operTypeName = name;
		l.orderNumber = o.orderNumber;
		l.money = yuan * 100L;
		l.operTime = now;
		s.balanceLog.add(l);
	}

	/** 参数 money：整元，在上下限之内 */
	private static int sum(Call c) throws Call.Refusal {
		String m = c.param("money");
		if (!m.matches("\\d{1,9}")) {
			throw c.refuse("请输入正确的充值金额");
		}
		int money = Integer.parseInt(m);
		if (money < MIN_SUM) {
			throw c.refuse("充值金额不能低于" + MIN_SUM + "元");
		}
		if (money > MAX_SUM) {
			throw c.refuse("单笔充值不能超过" + MAX_SUM + "元");
		}
		return money;
	}

	/** 当前有充值活动 */
	private static boolean live(Shop s) {
		return !s.actionDetail.isEmpty();
	}

	private static int bonus(Shop s, int money) {
		return live(s) && money >= s.rewordMin ? s.reword : 0;
	}

	private static Shop.TopUpOrder order(Call c) {
		for (Shop.TopUpOrder o : c.shop.orders) {
			if (o.orderNumber.equals(c.param("orderNumber"))) {
				return o;
			}
		}
		return null;
	}

	private static CourierBackend.Raw html(String title, String body) throws Exception {
		return new CourierBackend.Raw("text/html;charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes("UTF-8"));
	}
}
