/*
 * Serializable holder of the waybill fields shared by the waybill bean subclasses, with plain
 * getters and setters and no logic. Several subclasses redeclare some of these fields and override
 * their accessors, so for those subclasses the matching fields here stay null.
 */
package com.brivorix.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable after compatible class changes,
	 * instead of relying on a computed id that changes whenever the class does.
	 */
	private static final long serialVersionUID = 1L;
	private String waybillId; // 运单ID
	private String waybillCode; // 运单码
	/**
	 * An unset instance reads 0 in each int flag here, which under the listed codings means not
	 * quick delivery, no advance payment and not cash on delivery.
	 */
	private int isGenerationOfOperating; // 是否快配运单 0否 1是
	private String consigneeAddress; // 收货地址
	private String needTimeRange; // 期望时间 10:00 - 11:00
	private int isPaidAdvance; // 垫付 0不垫付 1我司垫付 2品牌垫付
	private int isCod; // 代收 0非货到付款 1货到付款
	private String freight;// 运费
	private String mdActivityName;

	public String getMdActivityName() {
		return mdActivityName;
	}

	public void setMdActivityName(String mdActivityName) {
		this.mdActivityName = mdActivityName;
	}

	public String getWaybillId() {
		return waybillId;
	}

	public void setWaybillId(String waybillId) {
		this.waybillId = waybillId;
	}

	public String getWaybillCode() {
		return waybillCode;
	}

	public void setWaybillCode(String waybillCode) {
		this.waybillCode = waybillCode;
	}

	public int getIsGenerationOfOperating() {
		return isGenerationOfOperating;
	}

	public void setIsGenerationOfOperating(int isGenerationOfOperating) {
		this.isGenerationOfOperating = isGenerationOfOperating;
	}

	public String getConsigneeAddress() {
		return consigneeAddress;
	}

	public void setConsigneeAddress(String consigneeAddress) {
		this.consigneeAddress = consigneeAddress;
	}

	public String getNeedTimeRange() {
		return needTimeRange;
	}

	public void setNeedTimeRange(String needTimeRange) {
		this.needTimeRange = needTimeRange;
	}

	public int getIsPaidAdvance() {
		return isPaidAdvance;
	}

	public void setIsPaidAdvance(int isPaidAdvance) {
		this.isPaidAdvance = isPaidAdvance;
	}

	public int getIsCod() {
		return isCod;
	}

	public void setIsCod(int isCod) {
		this.isCod = isCod;
	}

	public String getFreight() {
		return freight;
	}

	public void setFreight(String freight) {
		this.freight = freight;
	}

	/**
	 * This static accessor returns only BaseBean's constant; each subclass declares its own
	 * serialVersionUID.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
