/*
 * Adds a collection-time string to the fields inherited from DealWaybillBean, with a plain getter
 * and setter.
 */
package com.brivorix.bean;

/**
 * 待签收列表的一行：DealWaybillBean的字段加上揽件时间
 */
public class ReceiveWaybillBean extends DealWaybillBean {
	private static final long serialVersionUID = 1L;
	private String collectionTime;// 揽件时间 HH:mm

	public String getCollectionTime() {
		return collectionTime;
	}

	public void setCollectionTime(String collectionTime) {
		this.collectionTime = collectionTime;
	}
}
