/*
 * Adds a status string to the fields inherited from DealWaybillBean, with a plain getter and
 * setter.
 */
package com.brivorix.bean;

/**
 * 待揽收列表的一行：DealWaybillBean的字段加上状态（"待接单"或"待揽收"）
 */
public class HandoverWaybillBean extends DealWaybillBean {
	private static final long serialVersionUID = 1L;
	private String status;// 运单状态

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
