/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for my page, the finished waybills and the messages.
 */
package com.brivorix.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Messages {

	static void register(CourierBackend b) {
		b.route("hasEndWaybillListJsonPhone", Messages::finishedList);
		b.route("notifyListWithNotifyUnreadCountJsonPhone", Messages::noticeList);
		b.route("notifyDetailJsonPhone", Messages::noticeDetail);
		b.route("readNotifyJsonPhone", Messages::readNotice);
	}

	/** 已完结（已完成、已取消、已拒收、已关闭）的运单，新发的在前，分页 */
	private static Object finishedList(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		List<Shop.Waybill> ended = new ArrayList<Shop.Waybill>();
		for (Shop.Waybill w : c.shop.waybills) {
			if (w.state >= Shop.Waybill.SIGNED) {
				ended.add(w);
			}
		}
		ended.sort(Comparator.comparingLong((Shop.Waybill w) -> -w.createTime));
		JSONArray rows = new JSONArray();
		for (Shop.Waybill w : page(c, ended)) {
			JSONObject r = new JSONObject();
			r.put("waybillId", w.waybillId);
			r.put("waybillCode", w.waybillCode);
			r.put("waybillPrice", w.waybillPrice);
			r.put("createTime", w.createTime);
			if (w.receivingTime > 0) { // 没签收过的（已取消、已关闭）不带签收时间
				r.put("receivingTime", w.receivingTime);
			}
			r.put("consigneeAddress", w.consigneeAddress);
			r.put("status", w.state);
			rows.put(r);
		}
		return new JSONObject().put("hasEndWaybillList", new JSONObject().put("total", ended.size()).put("rows", rows));
	}

	/** type 1 系统消息、2 订单消息，新的在前，分页；count1/count2 为两种的未读数 */
	private static Object noticeList(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		int type = c.intParam("type");
		List<Shop.Notice> kind = new ArrayList<Shop.Notice>();
		int[] unread = new int[3];
		for (Shop.Notice m : c.shop.notices) {
			if (m.type == type) {
				kind.add(m);
			}
			if (!m.read && m.type >= 1 && m.type <= 2) {
				unread[m.type]++;
			}
		}
		kind.sort(Comparator.comparingLong((Shop.Notice m) -> -m.createTime));
		JSONArray rows = new JSONArray();
		for (Shop.Notice m : page(c, kind)) {
			rows.put(notice(m).put("id", m.id));
		}
		return new JSONObject().put("count1", unread[1]).put("count2", unread[2])
				.put("notifyList", new JSONObject().put("total", kind.size()).put("rows", rows));
	}

	private static Object noticeDetail(Call c) throws Call.Refusal, JSONException {
		c.clerk();
		return notice(notice(c));
	}

	/** 标为已读，未读数随之减少 */
	private static Object readNotice(Call c) throws Call.Refusal {
		c.clerk();
		notice(c).read = true;
		return null;
	}

	private static Shop.Notice notice(Call c) throws Call.Refusal {
		int id = c.intParam("notifyId");
		for (Shop.Notice m : c.shop.notices) {
			if (m.id == id) {
				return m;
			}
		}
		throw c.refuse("该消息不存在");
	}

	private static JSONObject notice(Shop.Notice m) throws JSONException {
		return new JSONObject().put("title", m.title).put("content", m.content).put("createTime", m.createTime)
				.put("isRead", m.read ? "1" : "0");
	}

	/** 第 page 页（从 1 起），每页 rows 条 */
	private static <T> List<T> page(Call c, List<T> all) throws Call.Refusal {
		int page = c.intParam("page"), rows = c.intParam("rows");
		if (page < 1 || rows < 1) {
			throw c.refuse("参数错误");
		}
		int from = (int) Math.min(all.size(), (long) (page - 1) * rows);
		return all.subList(from, Math.min(all.size(), from + rows));
	}
}
