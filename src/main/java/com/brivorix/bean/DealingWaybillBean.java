/*
 * Carries one waybill's money, times, address, freight, state, ids, reasons, photo flag and
 * courier data. It redeclares consigneeAddress, freight, waybillId and waybillCode and overrides
 * their BaseBean accessors, so every get and set of those four uses the fields declared here, even
 * through a BaseBean reference. Instances come either from the empty constructor plus setters or
 * from the seven-argument constructor.
 */
package com.brivorix.bean;

public class DealingWaybillBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	private String shopName; // 店铺名称
	private String brandId;// 品牌ID
	private String waybillMoney;// 订单金额
	private String killedReason;// 作废理由
	private String killedMemo;// 拒单理由
	private String collectionTime;// 揽件时间
	private String sendBillTime;// 发单时间
	private String finishedTime;// 完成时间
	private String consigneeAddress;// 收货地址
	private String freight;// 运费
	private String dealState;// 败单状态
	private String waybillId;// 运单ID
	private String waybillCode;// 运单号
	private String content;// 订单取消描述
	private int rejectedPhoto;// 是否上传照片 0无 1有
	private String courierName;// 配送员
	private String killedTime;// 作废时间
	private String consigneeTel;// 收货电话
	private String courierRankIconUrl;// 骑士图标等级
	private String courierTel;// 骑士电话
	
	/**
	 * Needed because declaring the seven-argument constructor removes Java's implicit no-argument
	 * one; it leaves every field null or 0.
	 */
	public DealingWaybillBean(){
		
	}
	/**
	 * All seven parameters are Strings, so swapped arguments still compile; the order is money,
	 * send time, finish time, address, state, id, code. Only fields declared here are set, so
	 * BaseBean's private address, id and code stay null.
	 */
	public DealingWaybillBean(String waybillMoney, String sendBillTime,
			String finishedTime, String consigneeAddress,String dealState,String waybillId,
			String waybillCode) {
		super();
		this.waybillMoney = waybillMoney;
		this.sendBillTime = sendBillTime;
		this.finishedTime = finishedTime;
		this.consigneeAddress = consigneeAddress;
		this.dealState=dealState;
		this.waybillId=waybillId;
		this.waybillCode=waybillCode;
	}
	
	
	/**
	 * Here the order amount is named waybillMoney, while the other waybill beans call it
	 * waybillPrice.
	 */
	public String getWaybillMoney() {
		return waybillMoney;
	}
	public void setWaybillMoney(String waybillMoney) {
		this.waybillMoney = waybillMoney;
	}
	public String getSendBillTime() {
		return sendBillTime;
	}
	public void setSendBillTime(String sendBillTime) {
		this.sendBillTime = sendBillTime;
	}
	public String getFinishedTime() {
		return finishedTime;
	}
	public void setFinishedTime(String finishedTime) {
		this.finishedTime = finishedTime;
	}
	@Override
	public String getConsigneeAddress() {
		return consigneeAddress;
	}
	@Override
	public void setConsigneeAddress(String consigneeAddress) {
		this.consigneeAddress = consigneeAddress;
	}
	/**
	 * dealState is a free String, and no value is checked here.
	 */
	public String getDealState() {
		return dealState;
	}
	public void setDealState(String dealState) {
		this.dealState = dealState;
	}
	
	
	@Override
	public String getWaybillId() {
		return waybillId;
	}
	@Override
	public void setWaybillId(String waybillId) {
		this.waybillId = waybillId;
	}
	@Override
	public String getWaybillCode() {
		return waybillCode;
	}
	@Override
	public void setWaybillCode(String waybillCode) {
		this.waybillCode = waybillCode;
	}

	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
	
	@Override
	public String getFreight() {
		return freight;
	}
	@Override
	public void setFreight(String freight) {
		this.freight = freight;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getKilledTime() {
		return killedTime;
	}
	public void setKilledTime(String killedTime) {
		this.killedTime = killedTime;
	}
	public String getConsigneeTel() {
		return consigneeTel;
	}
	public void setConsigneeTel(String consigneeTel) {
		this.consigneeTel = consigneeTel;
	}
	public String getKilledReason() {
		return killedReason;
	}
	public void setKilledReason(String killedReason) {
		this.killedReason = killedReason;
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
	/**
	 * An unset bean reads 0, which is the no-photo value under the field's coding.
	 */
	public int getRejectedPhoto() {
		return rejectedPhoto;
	}
	public void setRejectedPhoto(int rejectedPhoto) {
		this.rejectedPhoto = rejectedPhoto;
	}
	public String getKilledMemo() {
		return killedMemo;
	}
	public void setKilledMemo(String killedMemo) {
		this.killedMemo = killedMemo;
	}
	public String getCollectionTime() {
		return collectionTime;
	}
	public void setCollectionTime(String collectionTime) {
		this.collectionTime = collectionTime;
	}
	public String getCourierRankIconUrl() {
		return courierRankIconUrl;
	}
	public void setCourierRankIconUrl(String courierRankIconUrl) {
		this.courierRankIconUrl = courierRankIconUrl;
	}
	
	
}
