/*
 * Adds a walking distance and two coordinate pairs, one for the consignee and one for the shop, to
 * the fields inherited from RejectedWaybillDetailBean. Each field has only a plain getter and
 * setter, with no checking or conversion.
 */
package com.brivorix.bean;

/**
 * 待签收运单详情：RejectedWaybillDetailBean的字段（店铺、金额、内容、配送员、揽件时间）加上步行距离和两端坐标
 */
public class ReceiveWaybillDetailBean extends RejectedWaybillDetailBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as text, so callers must parse it before doing any arithmetic.
	 */
	private String walkingDistance;// 步行距离（公里）
	/**
	 * These double fields read 0.0 if they are never set, which a caller cannot tell apart from a
	 * real zero coordinate.
	 */
	private double consigneeLatitude;// 收货地纬度
	private double consigneeLongitude;// 收货地经度
	private double shopLatitude;// 店铺纬度
	private double shopLongitude;// 店铺经度

	public String getWalkingDistance() {
		return walkingDistance;
	}

	public void setWalkingDistance(String walkingDistance) {
		this.walkingDistance = walkingDistance;
	}

	public double getConsigneeLatitude() {
		return consigneeLatitude;
	}

	public void setConsigneeLatitude(double consigneeLatitude) {
		this.consigneeLatitude = consigneeLatitude;
	}

	public double getConsigneeLongitude() {
		return consigneeLongitude;
	}

	public void setConsigneeLongitude(double consigneeLongitude) {
		this.consigneeLongitude = consigneeLongitude;
	}

	public double getShopLatitude() {
		return shopLatitude;
	}

	public void setShopLatitude(double shopLatitude) {
		this.shopLatitude = shopLatitude;
	}

	public double getShopLongitude() {
		return shopLongitude;
	}

	public void setShopLongitude(double shopLongitude) {
		this.shopLongitude = shopLongitude;
	}
}
