/*
 * Simple four-String row model for a waybill list holding address, wished time range, courier and
 * state. Unlike the BaseBean family, it is not Serializable and has no no-argument constructor.
 */
package com.brivorix.bean;

public class WaybillListBean
{
	private String consigneeAddress;//收货地址
	
	private String wishTimeRange;//期望时间
	
	private String dispatchName;//配送员
	
	private String waybillState;//订单状态
	
	/**
	 * The argument order is address, time range, courier, state; all are Strings, so a swap
	 * compiles silently.
	 */
	public WaybillListBean(String consigneeAddress,String wishTimeRange,String dispatchName,String waybillState){
		this.consigneeAddress = consigneeAddress;
		this.wishTimeRange = wishTimeRange;
		this.dispatchName = dispatchName;
		this.waybillState = waybillState;
	}




	public String getConsigneeAddress() {
		return consigneeAddress;
	}




	public void setConsigneeAddress(String consigneeAddress) {
		this.consigneeAddress = consigneeAddress;
	}




	public String getWishTimeRange() {
		return wishTimeRange;
	}




	public void setWishTimeRange(String wishTimeRange) {
		this.wishTimeRange = wishTimeRange;
	}




	public String getDispatchName() {
		return dispatchName;
	}




	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}




	public String getWaybillState() {
		return waybillState;
	}




	public void setWaybillState(String waybillState) {
		this.waybillState = waybillState;
	}
	
	
}
