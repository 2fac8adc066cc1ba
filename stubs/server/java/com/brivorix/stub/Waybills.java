/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for waybill details, cancel, confirm a rejection, the rejection photos, the courier's position and profile, and the couriers' side (grab, collect, deliver, reject, move).
 */
package com.brivorix.stub;

import static com.brivorix.stub.Shop.Waybill.CANCELED;
import static com.brivorix.stub.Shop.Waybill.CANCELLING;
import static com.brivorix.stub.Shop.Waybill.REJECTED;
import static com.brivorix.stub.Shop.Waybill.REJECTING;
import static com.brivorix.stub.Shop.Waybill.SIGNED;
import static com.brivorix.stub.Shop.Waybill.WAIT_COLLECT;
import static com.brivorix.stub.Shop.Waybill.WAIT_GRAB;
import static com.brivorix.stub.Shop.Waybill.WAIT_SIGN;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Serves the shop-side waybill requests that register maps to action names, and lets tests act as
 * the courier on the same shop data. Waybill handlers start with find, which calls c.clerk() and
 * looks the waybillId up in c.shop.waybills, refusing when it is absent; detail also refuses
 * unless the waybill is in a state its route lists. The courier-side methods hold the
 * CourierBackend's lock and move a waybill through step, which throws IllegalStateException unless
 * it is in the expected state, so they must run in order: grab, collect, then deliver or reject.
 * Cancelling before a grab refunds the freight into the shop's balance and balance log; while the
 * waybill awaits collection it only becomes cancelling, and any later state is refused.
 */
public final class Waybills {
	/** killedReasonId 1..3 的取消原因（与取消对话框的三项相同） */
	private static final String[] CANCEL_REASONS = { "买家不要了", "订单信息填写错误", "配送员迟迟未到" };

	static void register(CourierBackend b) {
		b.route("toHandoverWaybillDetailJsonPhone", c -> detail(c, WAIT_GRAB, WAIT_COLLECT));
		b.route("toReceiveWaybillDetailJsonPhone", c -> detail(c, WAIT_SIGN));
		b.route("toCancelWaybillDetailJsonPhone", c -> detail(c, CANCELLING));
		b.route("toDealWaybillDetailJsonPhone", c -> detail(c, REJECTING));
		// 推送打开的“已拒收”详情也用它查拒收中的订单，所以不限状态
		b.route("hasEndWaybillDetailJsonPhone", c -> detail(c));
		b.route("cancelWaybillDetailJsonPhone", Waybills::cancel);
		b.route("confirmRejectedWaybillDetailJsonPhone", Waybills::confirmRejected);
		b.route("downloadrejectedPhotoJsonPhone", Waybills::photo);
		b.route("getCourierPositionWaybillJsonPhone", Waybills::position);
		b.route("getCourierDateilJsonPhone", Waybills::courier);
	}

	private static Shop.Waybill find(Call c) throws Call.Refusal {
		c.clerk();
		int id = c.intParam("waybillId");
		for (Shop.Waybill w : c.shop.waybills) {
			if (w.waybillId == id) {
				return w;
			}
		}
		throw c.refuse("没有该订单");
	}

	/** 状态的中文名 */
	static String statusName(int state) {
		switch (state) {
		case WAIT_GRAB:
			return "待接单";
		case WAIT_COLLECT:
			return "待揽收";
		case WAIT_SIGN:
			return "待签收";
		case CANCELLING:
			return "取消中";
		case REJECTING:
			return "拒收中";
		case SIGNED:
			return "已完成";
		case CANCELED:
			return "已取消";
		case REJECTED:
			return "已拒收";
		default:
			return "已关闭";
		}
	}

	/** 订单详情（各详情接口字段的并集）；states 为空时不限状态 */
	private static JSONObject detail(Call c, int... states) throws Call.Refusal, JSONException {
		Shop.Waybill w = find(c);
		if (states.length > 0 && IntStream.of(states).noneMatch(st -> st == w.state)) {
			throw c.refuse("订单状态已变化，请刷新");
		}
		Shop s = c.shop;
		JSONObject b = new JSONObject();
		b.put("waybillId", w.waybillId);
		b.put("waybillCode", w.waybillCode);
		b.put("shopName", s.shopName);
		b.put("brandIdUrl", s.brandIdUrl);
		b.put("status", statusName(w.state));
		b.put("waybillPrice", w.waybillPrice);
		b.put("freight", w.freight);
		b.put("isPaidAdvance", w.isPaidAdvance);
		b.put("isCod", w.isCod);
		b.put("isGenerationOfOperating", w.isGenerationOfOperating);
		b.put("consigneeTel", w.consigneeTel);
		b.put("consigneeAddress", w.consigneeAddress);
		b.put("consigneeLatitude", w.consigneeLat);
		b.put("consigneeLongitude", w.consigneeLon);
		b.put("shopLatitude", s.lat);
		b.put("shopLongitude", s.lon);
		b.put("walkingDistance", w.consigneeLat == 0 ? 0 : Math.round(metres(s.lat, s.lon, w.consigneeLat, w.consigneeLon)));
		b.put("needTimeRange", w.needTimeRange);
		b.put("content", w.content);
		b.put("mdActivityName", w.mdActivityName);
		b.put("createTime", w.createTime);
		b.put("collectionTime", w.collectionTime);
		b.put("receivingTime", w.receivingTime);
		b.put("killedTime", w.killedTime);
		b.put("killedReason", w.killedReason);
		b.put("killedMemo", w.killedMemo);
		b.put("killedPhoto", w.killedPhoto);
		b.put("courierName", w.courier == null ? "" : w.courier.name);
		b.put("courierTel", w.courier == null ? "" : w.courier.tel);
		b.put("courierRankIconUrl", w.courier == null ? "" : c.abs(w.courier.rankIconUrl));
		return b;
	}

	/** 两点间的大圆距离（米），作步行距离 */
	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1) / 2, dLon = Math.toRadians(lon2 - lon1) / 2;
		double h = Math.sin(dLat) * Math.sin(dLat)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon) * Math.sin(dLon);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
	}

	/** 未接单的立即取消并退还运费；配送员已接的转为“取消中”，等配送员处理；已揽收的不能取消 */
	private static Object cancel(Call c) throws Call.Refusal {
		Shop.Waybill w = find(c);
		int reason = c.intParam("killedReasonId");
		if (reason < 1 || reason > CANCEL_REASONS.length) {
			throw c.refuse("请选择取消原因");
		}
		if (w.state == WAIT_GRAB) {
			w.state = CANCELED;
		} else if (w.state == WAIT_COLLECT) {
			w.state = CANCELLING;
		} else {
			throw c.refuse("该订单" + statusName(w.state) + "，不能取消");
		}
		w.killedTime = c.backend.now();
		w.killedReason = CANCEL_REASONS[reason - 1];
		if (w.state == CANCELED) {
			Shop.LogEntry l = new Shop.LogEntry();
			l.operTypeName = "退还运费";
			l.orderNumber = w.waybillCode;
			l.money = w.freight;
			l.operTime = w.killedTime;
			c.shop.balance += w.freight;
			c.shop.balanceLog.add(l);
		}
		return null;
	}

	/** 拒收中 → 已拒收 */
	private static Object confirmRejected(Call c) throws Call.Refusal {
		Shop.Waybill w = find(c);
		if (w.state != REJECTING) {
			throw c.refuse("该订单" + statusName(w.state) + "，无需确认拒收");
		}
		w.state = REJECTED;
		return null;
	}

	/** 配送员拍的第 index 张拒收照片（种子数据里的照片没有内容，给一张灰色的） */
	private static Object photo(Call c) throws Call.Refusal {
		Shop.Waybill w = find(c);
		int index = c.intParam("index");
		if (index < 1 || index > w.killedPhoto) {
			throw c.refuse("没有该照片");
		}
		return new CourierBackend.Raw("image/png",
				index <= w.photos.size() ? w.photos.get(index - 1) : CourierBackend.png(0x9e9e9e, 240));
	}

	/** 坐标，未知为 "0"；配送员没有定位（NaN）时为 "" */
	private static String point(double v) {
		return Double.isNaN(v) ? "" : v == 0 ? "0" : String.valueOf(v);
	}

	private static Object position(Call c) throws Call.Refusal, JSONException {
		Shop.Waybill w = find(c);
		JSONObject b = new JSONObject();
		b.put("courierLatitude", point(w.courier == null ? 0 : w.courier.lat));
		b.put("courierLongitude", point(w.courier == null ? 0 : w.courier.lon));
		b.put("consigneeLatitude", point(w.consigneeLat));
		b.put("consigneeLongitude", point(w.consigneeLon));
		b.put("shopLatitude", point(c.shop.lat));
		b.put("shopLongitude", point(c.shop.lon));
		return b;
	}

	private static Object courier(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		Shop.Courier p = c.shop.courier(c.param("courierTel"));
		if (p == null) {
			throw c.refuse("没有该配送员");
		}
		JSONObject b = new JSONObject();
		b.put("courierName", p.name);
		b.put("courierTel", p.tel);
		b.put("courierLevel", p.rank);
		b.put("courierRankIconUrl", c.abs(p.rankIconUrl));
		b.put("waybillCount", String.valueOf(p.delivered));
		return b;
	}

	// ---- 配送员一方（测试调用）；与请求一样在后台上同步 ----

	private static Shop.Waybill step(CourierBackend b, int waybillId, int from, int to) {
		for (Shop.Waybill w : b.shop.waybills) {
			if (w.waybillId == waybillId && w.state == from) {
				w.state = to;
				return w;
			}
		}
		throw new IllegalStateException("no waybill " + waybillId + " in state " + from);
	}

	/** 配送员抢单：待接单 → 待揽收 */
	public static void grab(CourierBackend b, int waybillId, String courierTel) {
		synchronized (b) {
			step(b, waybillId, WAIT_GRAB, WAIT_COLLECT).courier = b.shop.courier(courierTel);
		}
	}

	/** 配送员揽收：待揽收 → 待签收 */
	public static void collect(CourierBackend b, int waybillId) {
		synchronized (b) {
			step(b, waybillId, WAIT_COLLECT, WAIT_SIGN).collectionTime = b.now();
		}
	}

	/** 买家签收：待签收 → 已完成 */
	public static void deliver(CourierBackend b, int waybillId) {
		synchronized (b) {
			Shop.Waybill w = step(b, waybillId, WAIT_SIGN, SIGNED);
			w.receivingTime = b.now();
			w.courier.delivered++;
		}
	}

	/** 配送员报买家拒收，附备注和至多两张照片（PNG）：待签收 → 拒收中 */
	public static void reject(CourierBackend b, int waybillId, String reason, String memo, byte[]... photos) {
		synchronized (b) {
			Shop.Waybill w = step(b, waybillId, WAIT_SIGN, REJECTING);
			w.killedTime = b.now();
			w.killedReason = reason;
			w.killedMemo = memo;
			w.killedPhoto = photos.length;
			w.photos.addAll(Arrays.asList(photos));
		}
	}

	/** 配送员走到新的位置（NaN：没有定位） */
	public static void move(CourierBackend b, String courierTel, double lat, double lon) {
		synchronized (b) {
			Shop.Courier p = b.shop.courier(courierTel);
			p.lat = lat;
			p.lon = lon;
		}
	}
}
