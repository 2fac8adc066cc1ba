/*
 * Holds a cancelled waybill's details on top of BaseBean's shared fields: shop, price, creation
 * and cancellation times and reason, receiver phone, a cancellation description, and the courier's
 * name, phone and rank icon. It is a plain Serializable data holder. Every value is a String
 * passed through unchanged, with no parsing or validation.
 */
package com.brivorix.bean;

public class CancelWaybillDetailBean extends BaseBean {
	/**
	 * Each Serializable class in the hierarchy carries its own version id, and this one covers
	 * only the fields declared here.
	 */
	private static final long serialVersionUID = 1L;
	private String shopName; // 店铺名称
	private String brandIdUrl;// 品牌LOGOURL
	private String waybillPrice; // 订单金额
	private String createTime; // 创建时间
	private String killedTime;// 作废时间
	private String killedReason;// 作废原因
	/**
	 * This is the receiver's phone; courierTel below holds the courier's, and filling code must
	 * keep the two apart.
	 */
	private String consigneeTel;// 收货电话
	private String content;// 订单取消描述

	/**
	 * The courier group is name, phone and rank-icon URL, all Strings that stay null if never set.
	 */
	private String courierName;// 配送员名称
	private String courierTel;// 配送员电话
	private String courierRankIconUrl;// 配送员等级URL

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getBrandIdUrl() {
		return brandIdUrl;
	}

	public void setBrandIdUrl(String brandIdUrl) {
		this.brandIdUrl = brandIdUrl;
	}

	public String getWaybillPrice() {
		return waybillPrice;
	}

	public void setWaybillPrice(String waybillPrice) {
		this.waybillPrice = waybillPrice;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getKilledTime() {
		return killedTime;
	}

	public void setKilledTime(String killedTime) {
		this.killedTime = killedTime;
	}

	public String getKilledReason() {
		return killedReason;
	}

	public void setKilledReason(String killedReason) {
		this.killedReason = killedReason;
	}

	public String getConsigneeTel() {
		return consigneeTel;
	}

	public void setConsigneeTel(String consigneeTel) {
		this.consigneeTel = consigneeTel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCourierName() {
		return courierName;
	}

	public void setCourierName(String courierName) {
		this.courierName = courierName;
	}

	public String getCourierTel() {
		return courierTel;
	}

	public void setCourierTel(String courierTel) {
		this.courierTel = courierTel;
	}

	public String getCourierRankIconUrl() {
		return courierRankIconUrl;
	}

	public void setCourierRankIconUrl(String courierRankIconUrl) {
		this.courierRankIconUrl = courierRankIconUrl;
	}
}
