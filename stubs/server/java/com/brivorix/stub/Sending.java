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
		int paid = c.intParam("isPaidAdvance");
		if (name.isEmpty()) {
			throw c.refuse("请输入收货人姓名");
		}
		if (!tel.matches("1\\d{10}|\\d{3,4}-\\d{7,8}(-\\d{0,4})?")) {
			throw c.refuse("请输入正确的号码");
		}
		if (address.isEmpty()) {
			throw c.refuse("请输入详细收货地址");
		}
		if (paid != 1 && paid != 2) {
			throw c.refuse("参数错误");
		}
		Shop.Waybill w = Home.newWaybill(c);
		w.consigneeName = name;
		w.consigneeTel = tel;
		w.consigneeAddress = address;
		w.isPaidAdvance = paid;
		w.content = c.param("content").trim();
		return null;
	}
}
