/*
 * Adds a status string to the fields inherited from ReceiveWaybillDetailBean, with a plain getter
 * and setter.
 */
package com.brivorix.bean;

/**
 * 待揽收运单详情：与待签收详情相同，另有状态（"待接单"或"待揽收"）
 */
public class HandoverWaybillDetailBean extends ReceiveWaybillDetailBean {
	private static final long serialVersionUID = 1L;
	private String status;// 运单状态

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
