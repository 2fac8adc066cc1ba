/*
 * Holds a waybill's detail data on top of BaseBean's shared fields: shop, brand logo URL, order
 * price, creation and cancellation times, cancellation reason and receiver phone. These are the
 * first seven fields of CancelWaybillDetailBean without its description and courier fields. None
 * of BaseBean's accessors is overridden, so its fields are used directly.
 */
package com.brivorix.bean;

public class DealWaybillDetailBean extends BaseBean {
	/**
	 * This version id covers only the fields declared here; BaseBean's fields keep BaseBean's own
	 * id.
	 */
	private static final long serialVersionUID = 1L;
	private String shopName; // 店铺名称
	private String brandIdUrl;// 品牌LOGOURL
	private String waybillPrice; // 订单金额
	private String createTime; // 创建时间
	private String killedTime;// 作废时间
	private String killedReason;// 作废原因
	private String consigneeTel;// 收货电话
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
}
