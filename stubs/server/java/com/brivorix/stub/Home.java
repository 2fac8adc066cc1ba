/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for home screen: the three waybill lists with the counters, quick send, the unread count.
 */
package com.brivorix.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Home {
	/** 发单时无从定位收货地址，运费按起步价（分） */
	static final int BASE_FREIGHT = 500;

	static void register(CourierBackend b) {
		b.route("homePageWithToHandoverWaybillListJsonPhone", c -> list(c, "toHandoverWaybillList",
				Shop.Waybill.WAIT_GRAB, Shop.Waybill.WAIT_COLLECT));
		b.route("homePageWithToReceiveWaybillListJsonPhone", c -> list(c, "toReceiveWaybillList",
				Shop.Waybill.WAIT_SIGN, Shop.Waybill.WAIT_SIGN));
		b.route("homePageWithToCancelAndRejectedWaybillListJsonPhone", c -> list(c, "toCancelAndRejectedWaybillList",
				Shop.Waybill.CANCELLING, Shop.Waybill.REJECTING));
		b.route("sendWaybillTopspeedJsonPhone", Home::quickSend);
		b.route("notifyUnreadCountWithoutTypeJsonPhone", Home::unreadCount);
	}

	/** 处于状态 a 或 b 的运单，新发的在前 */
	private static List<Shop.Waybill> waybills(Shop s, int a, int b) {
		List<Shop.Waybill> l = new ArrayList<Shop.Waybill>();
		for (Shop.Waybill w : s.waybills) {
			if (w.state == a || w.state == b) {
				l.add(w);
			}
		}
		l.sort((x, y) -> Long.compare(y.createTime, x.createTime));
		return l;
	}

	/** 三个计数（字符串）、店名、未读数，和第 page 页（每页 rows 行，从 1 开始）的运单 */
	private static Object list(Call c, String name, int a, int b) throws Call.Refusal, JSONException {
		c.clerk();
		int page = c.intParam("page"), rows = c.intParam("rows");
		if (page < 1 || rows < 1) {
			throw c.refuse("参数错误");
		}
		Shop s = c.shop;
		List<Shop.Waybill> all = waybills(s, a, b);
		JSONArray arr = new JSONArray();
		for (int i = (page - 1) * rows; i < Math.min(all.size(), page * rows); i++) {
			arr.put(row(c, all.get(i)));
		}
		JSONObject body = new JSONObject();
		body.put("toHandoverWaybillCount", String.valueOf(waybills(s, Shop.Waybill.WAIT_GRAB, Shop.Waybill.WAIT_COLLECT).size()));
		body.put("toReceiveWaybillCount", String.valueOf(waybills(s, Shop.Waybill.WAIT_SIGN, Shop.Waybill.WAIT_SIGN).size()));
		body.put("toCancelAndRejectedWaybillCount",
				String.valueOf(waybills(s, Shop.Waybill.CANCELLING, Shop.Waybill.REJECTING).size()));
		body.put("notifyUnreadCount", String.valueOf(s.unreadCount()));
		body.put("shopName", s.shopName);
		body.put(name, new JSONObject().put("total", String.valueOf(all.size())).put("rows", arr));
		return body;
	}

	/** 三个列表共用的一行；各列表只读其中自己的字段 */
	private static JSONObject row(Call c, Shop.Waybill w) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("waybillId", String.valueOf(w.waybillId));
		r.put("waybillCode", w.waybillCode);
		r.put("isGenerationOfOperating", w.isGenerationOfOperating);
		r.put("consigneeAddress", w.consigneeAddress);
		r.put("consigneeTel", w.consigneeTel);
		r.put("needTimeRange", w.needTimeRange);
		r.put("freight", w.freight);
		r.put("waybillPrice", w.waybillPrice);
		r.put("isPaidAdvance", w.isPaidAdvance);
		r.put("isCod", w.isCod);
		r.put("status", w.state == Shop.Waybill.WAIT_GRAB ? "待接单" : w.state == Shop.Waybill.WAIT_COLLECT ? "待揽收" : "");
		r.put("createTime", w.createTime);
		r.put("collectionTime", String.valueOf(w.collectionTime));
		r.put("killedTime", w.killedTime == 0 ? "" : String.valueOf(w.killedTime)); // 没有时为空
		r.put("killedStatusId", w.state == Shop.Waybill.CANCELLING ? 1 : w.state == Shop.Waybill.REJECTING ? 2 : 0);
		r.put("quickTypeIconUrl", w.quick ? c.abs(c.shop.quickTypeIconUrl) : "");
		r.put("courierName", w.courier == null ? "" : w.courier.name);
		r.put("courierTel", w.courier == null ? "" : w.courier.tel);
		r.put("courierRankIconUrl", w.courier == null ? "" : c.abs(w.courier.rankIconUrl));
		return r;
	}

	/** 极速发单：只有价格（分）和店员的位置，运单待接单 */
	private static Object quickSend(Call c) throws Call.Refusal {
		newWaybill(c).quick = true;
		return null;
	}

	/**
	 * 按价格（分）和店员的位置新建待接单的运单（极速发单和普通发单共用）；收货地址无从定位，
	 * 运费按起步价从余额扣
	 */
	static Shop.Waybill newWaybill(Call c) throws Call.Refusal {
		c.clerk();
		int price = c.intParam("waybillPrice");
		double lat, lon;
		try {
			lat = Double.parseDouble(c.param("sendWaybillClerkLatitude"));
			lon = Double.parseDouble(c.param("sendWaybillClerkLongitude"));
		} catch (NumberFormatException e) {
			throw c.refuse("参数错误");
		}
		Shop s = c.shop;
		if (price <= 0) {
			throw c.refuse("订单金额不能为0");
		}
		if (s.balance < BASE_FREIGHT) {
			throw c.refuse("账户余额不足，请先充值");
		}
		Shop.Waybill w = new Shop.Waybill();
		w.waybillId = s.nextId();
		w.waybillCode = String.valueOf(80000000 + w.waybillId);
		w.state = Shop.Waybill.WAIT_GRAB;
		w.waybillPrice = price;
		w.freight = BASE_FREIGHT;
		w.sendLat = lat;
		w.sendLon = lon;
		w.createTime = c.backend.now();
		s.waybills.add(w);
		s.balance -= w.freight;
		Shop.LogEntry l = new Shop.LogEntry();
		l.operTypeName = "运费支付";
		l.orderNumber = w.waybillCode;
		l.money = -w.freight;
		l.operTime = w.createTime;
		s.balanceLog.add(l);
		return w;
	}

	/** 未读的系统消息数 count1 和订单消息数 count2 */
	private static Object unreadCount(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		int[] n = new int[3];
		for (Shop.Notice m : c.shop.notices) {
			if (!m.read) {
				n[m.type]++;
			}
		}
		return new JSONObject().put("count1", n[1]).put("count2", n[2]);
	}
}
