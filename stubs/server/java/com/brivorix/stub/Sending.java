/*
 * Endpoints of the courier back-end stand-in (CourierBackend) for sending a waybill (sendWaybillJsonPhone).
 */
package com.brivorix.stub;

final class Sending {

	static void register(CourierBackend b) {
		b.route("sendWaybillJsonPhone", Sending::send);
	}

	/** 普通发单：收货人、电话（手机或 区号-座机[-分机]）、地址、价格（分）、是否垫付、备注和店员的位置；运单待接单 */
	private static Object send(Call c) throws Call.Refusal {
		c.clerk();
		String name = c.param("consigneeName").trim(), tel = c.param("consigneeTel").trim();
		String address = c.param("address").trim();
		int price = c.intParam("waybillPrice"), paid = c.intParam("isPaidAdvance");
		double lat, lon;
		try {
			lat = Double.parseDouble(c.param("sendWaybillClerkLatitude"));
			lon = Double.parseDouble(c.param("sendWaybillClerkLongitude"));
		} catch (NumberFormatException e) {
			throw c.refuse("参数错误");
		}
		if (name.isEmpty()) {
			throw c.refuse("请输入收货人姓名");
		}
		if (!tel.matches("1\\d{10}|\\d{3,4}-\\d{7,8}(-\\d{0,4})?")) {
			throw c.refuse("请输入正确的号码");
		}
		if (address.isEmpty()) {
			throw c.refuse("请输入详细收货地址");
		}
		if (price <= 0) {
			throw c.refuse("订单金额不能为0");
		}
		if (paid != 1 && paid != 2) {
			throw c.refuse("参数错误");
		}
		Shop s = c.shop;
		Shop.Waybill w = new Shop.Waybill();
		w.waybillId = s.nextId();
		w.waybillCode = String.valueOf(80000000 + w.waybillId);
		w.state = Shop.Waybill.WAIT_GRAB;
		w.consigneeName = name;
		w.consigneeTel = tel;
		w.consigneeAddress = address;
		w.waybillPrice = price;
		w.isPaidAdvance = paid;
		w.content = c.param("content").trim();
		w.sendLat = lat;
		w.sendLon = lon;
		w.createTime = c.backend.now();
		s.waybills.add(w);
		return null;
	}
}
