/*
 * Holds one row of a waybill list on top of BaseBean's shared fields: shop, brand logo, courier,
 * times, order price, icon URLs, freight and receiver phone. Values arrive through setters and are
 * read back unchanged.
 */
package com.brivorix.bean;

public class DealWaybillBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private String shopName; // 店铺名称
	private String brandIdUrl;// 品牌LOGOURL
	private String courierName;// 配送员姓名
	private String courierTel;// 配送员电话
	/**
	 * An unset bean reads 0 here, which is not among the listed types.
	 */
	private int killedStatusId; // 作废类型 1拒单
	private String createTime;// 创建时间
	private String killedTime;// 作废时间
	private String waybillPrice; // 订单金额
	private String quickTypeIconUrl;// 快配类型图标
	private String courierRankIconUrl;// 配送员等级图标
	/**
	 * Redeclares BaseBean's freight. Because the accessors below are overridden, reads and writes
	 * through a BaseBean reference also reach this field, and BaseBean's own freight stays null.
	 */
	private String freight;
	private String consigneeTel;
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
	public int getKilledStatusId() {
		return killedStatusId;
	}
	public void setKilledStatusId(int killedStatusId) {
		this.killedStatusId = killedStatusId;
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
	public String getWaybillPrice() {
		return waybillPrice;
	}
	public void setWaybillPrice(String waybillPrice) {
		this.waybillPrice = waybillPrice;
	}
	public String getQuickTypeIconUrl() {
		return quickTypeIconUrl;
	}
	public void setQuickTypeIconUrl(String quickTypeIconUrl) {
		this.quickTypeIconUrl = quickTypeIconUrl;
	}
	public String getCourierRankIconUrl() {
		return courierRankIconUrl;
	}
	public void setCourierRankIconUrl(String courierRankIconUrl) {
		this.courierRankIconUrl = courierRankIconUrl;
	}
	@Override
	public String getFreight() {
		return freight;
	}
	@Override
	public void setFreight(String freight) {
		this.freight = freight;
	}
	/**
	 * This is the receiver's phone, separate from courierTel, which holds the courier's.
	 */
	public String getConsigneeTel() {
		return consigneeTel;
	}
	public void setConsigneeTel(String consigneeTel) {
		this.consigneeTel = consigneeTel;
	}
}
